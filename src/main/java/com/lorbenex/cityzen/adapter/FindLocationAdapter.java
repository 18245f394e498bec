/*
 * Supplies place-name suggestions to an autocomplete field from a network lookup rather than from
 * items added locally. The filter fetches names for the typed text on the filter's worker thread
 * and records the keyword. publishResults then swaps the names into mListNameLocation on the UI
 * thread. That list, not the empty one handed to super, is what getCount, getItem, getPosition and
 * getView read, which is why add and remove are overridden to act on it as well.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

public class FindLocationAdapter extends ArrayAdapter<String> implements ICityzenConstants {

	protected static final String		TAG					= FindLocationAdapter.class.getSimpleName();

	private DBFragmentActivity			mContext;

	/**
	 * Current suggestions, replaced as a whole by setListNameLocations on every published filter
	 * result.
	 */
	private ArrayList<String>			mListNameLocation	= new ArrayList<String>();

	/**
	 * Last text whose lookup returned at least one name; a query that finds nothing leaves the
	 * previous keyword in place.
	 */
	private String						keyword				= "";

	private ArrayList<String>			resultList;

	public FindLocationAdapter(DBFragmentActivity context, int textViewResourceId) {
		super(context, textViewResourceId, new ArrayList<String>());
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocationHolder mHolder;
		if (convertView == null) {
			mHolder = new LocationHolder();
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_location, null);
			convertView.setTag(mHolder);
		} else {
			mHolder = (LocationHolder) convertView.getTag();
		}
		// The holder is stored without its view, so the text view is looked up on every call,
		// recycled or not.
		mHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_name_location);
		mHolder.mTextView.setTypeface(mContext.mTypeFaceLight);
		String nameLocation = mListNameLocation.get(position);
		mHolder.mTextView.setText(nameLocation);

		return convertView;
	}

	private static class LocationHolder {
		public TextView	mTextView;
	}

	@Override
	public void add(String object) {
		mListNameLocation.add(object);
	}

	@Override
	public void remove(String object) {
		mListNameLocation.remove(object);
	}

	public ArrayList<String> getListNameLocations() {
		return mListNameLocation;
	}

	/**
	 * A null argument is ignored. Otherwise the old list is emptied and the given list is kept by
	 * reference, not copied, so later changes the caller makes to it show up here.
	 */
	public void setListNameLocations(ArrayList<String> listNameLocations) {
		if (listNameLocations != null) {
			mListNameLocation.clear();
			mListNameLocation = null;
			mListNameLocation = listNameLocations;
			notifyDataSetChanged();
		}
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					String data = constraint.toString();
					// An empty query returns a result with count 0 and makes no network call;
					// publishResults turns that into an empty list.
					if (StringUtils.isEmptyString(data)) {
						return filterResults;
					}
					resultList = CityzenNetUtils.getListLocation(mContext, constraint.toString(), "YOUR_GOOGLE_API_KEY");
					if (resultList != null && resultList.size() > 0) {
						filterResults.values = resultList;
						filterResults.count = resultList.size();
						setKeyword(data);
					}
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					// Publishes this run's own results.values, not the shared resultList field that a
					// newer run may have overwritten.
					setListNameLocations((ArrayList<String>) results.values);
				} else {
					// No results, or a null or empty query, leave an empty list; invalidating also
					// tells the dropdown its old rows are gone.
					setListNameLocations(new ArrayList<String>());
					notifyDataSetInvalidated();
				}
			}
		};
	}

	@Override
	public int getCount() {
		return mListNameLocation.size();
	}

	@Override
	public String getItem(int position) {
		if (position < mListNameLocation.size()) {
			return mListNameLocation.get(position);
		}
		return null;
	}

	@Override
	public int getPosition(String item) {
		return mListNameLocation.indexOf(item);
	}
}
