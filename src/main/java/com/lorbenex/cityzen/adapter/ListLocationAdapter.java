/*
 * Supplies location-name suggestions to a list view through a Filter. While filtering it calls
 * CityzenNetUtils.getListLocation with the typed text, and publishResults swaps the returned names
 * in through setListNameLocations, which refreshes the view. Text that yields no names leaves an
 * empty list. The last text that produced names is kept as keyword.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

public class ListLocationAdapter extends BaseAdapter implements Filterable,
		ICityzenConstants {

	private DBFragmentActivity mContext;
	private ArrayList<String> listNameLocations;
	private ArrayList<String> resultList;
	private String keyword = "";

	public ListLocationAdapter(DBFragmentActivity mContext) {
		super();
		this.mContext = mContext;
		listNameLocations = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return listNameLocations.size();
	}

	@Override
	public Object getItem(int position) {
		return listNameLocations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LocationHolder mHolder = null;
		if (convertView == null) {
			mHolder = new LocationHolder();
			convertView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.item_location, null);
			convertView.setTag(mHolder);
		} else {
			mHolder = (LocationHolder) convertView.getTag();
		}

		// The lookup and the typeface are repeated on every call, recycled rows included, so the
		// holder only carries the view between these lines.
		mHolder.mTextView = (TextView) convertView
				.findViewById(R.id.tv_name_location);
		mHolder.mTextView.setTypeface(mContext.mTypeFaceLight);

		String nameLocation = listNameLocations.get(position);

		mHolder.mTextView.setText(nameLocation);

		return convertView;
	}

	public ArrayList<String> getListNameLocations() {
		return listNameLocations;
	}

	/**
	 * A null list is ignored. The old list is cleared in place first, so a list obtained earlier
	 * through getListNameLocations ends up empty.
	 */
	public void setListNameLocations(ArrayList<String> listNameLocations) {
		if (listNameLocations != null) {
			this.listNameLocations.clear();
			this.listNameLocations = null;
			this.listNameLocations = listNameLocations;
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
					
					if (!StringUtils.isEmptyString(data)) {

						// performFiltering runs off the main thread and writes resultList here;
						// publishResults takes its list from results.values, which a newer
						// filter run cannot overwrite.
						resultList = CityzenNetUtils.getListLocation(mContext,
								constraint.toString(), "YOUR_GOOGLE_API_KEY");
						if (resultList != null && resultList.size() > 0) {
							filterResults.values = resultList;
							filterResults.count = resultList.size();

							// keyword is updated only when the query returned names, and the
							// update runs on the filtering thread.
							setKeyword(data);
						}
					} 
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// No results, or a null or empty constraint, arrive here with count 0. The list is
				// then replaced with an empty one, and notifyDataSetInvalidated follows.
				if (results != null && results.count > 0) {

					setListNameLocations((ArrayList<String>) results.values);

				} else {

					setListNameLocations(new ArrayList<String>());
					notifyDataSetInvalidated();
				}
			}
		};
	}

	private static class LocationHolder {
		public TextView mTextView;
	}
}
