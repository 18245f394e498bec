/*
 * Shows device photos in a grid, with a checkbox overlay on selected items, and reports taps on
 * either the image or the checkbox to a listener. The adapter never sets the tapped item's own
 * selected flag; it only sends the listener the flipped value. In single mode it first clears
 * every other item's flag. Single mode takes precedence over the multi-select flag, and when
 * neither is on, a tap is only reported if it deselects an already selected photo.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.view.DBSquareImageView;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridGalleryPhotoAdapter extends BaseAdapter implements ICityzenConstants {

	public static final String				TAG						= GridGalleryPhotoAdapter.class.getSimpleName();
	private Context							mContext;
	private DisplayImageOptions				mImgFetcher;
	public OnGridGalleryListener			mOnGridGalleryListener;
	private ArrayList<MediaObject>		listImageObjects;
	/**
	 * Honoured only outside single mode, because setAllowMultiSelect ignores changes while single
	 * mode is on.
	 */
	private boolean							isAllowMultiSelect;

	private boolean							isSingleMode;

	public GridGalleryPhotoAdapter(Context context, ArrayList<MediaObject> listImageObjects, DisplayImageOptions imgFetcher) {
		mContext = context;
		this.listImageObjects = listImageObjects;
		mImgFetcher = imgFetcher;
	}

	public interface OnGridGalleryListener {
		public void onSelect(MediaObject imgObject, boolean isSelected);
	}

	@Override
	public int getCount() {
		return listImageObjects != null ? listImageObjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listImageObjects != null ? listImageObjects.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item when the list is replaced
		// or reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_photo_gallery, null);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.mImgIcon = (DBSquareImageView) convertView.findViewById(R.id.img_upload);
		mHolder.mCbBox = (CheckBox) convertView.findViewById(R.id.cb_selected);
		final MediaObject mImgObject = listImageObjects.get(position);
		// An unselected item hides its checkbox without unchecking it, so a recycled cell can hold
		// a hidden box that is still checked.
		if (mImgObject.isSelected()) {
			mHolder.mCbBox.setChecked(true);
			mHolder.mCbBox.setVisibility(View.VISIBLE);
		} else {
			mHolder.mCbBox.setVisibility(View.GONE);
		}

		mHolder.mImgIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(isSingleMode){
					// Remove other select
					for (MediaObject mMediaObject : listImageObjects) {
						// Each item whose first index in the list differs from the tapped position
						// is deselected; no redraw is requested here.
						if(listImageObjects.indexOf(mMediaObject)!=position){
							mMediaObject.setSelected(false);
						}
					}

					if (mOnGridGalleryListener != null) {
						// The value sent is the opposite of the current flag, e.g. a selected
						// photo reports false and an unselected one reports true.
						mOnGridGalleryListener.onSelect(mImgObject, !mImgObject.isSelected() ? true : false);
					}
					
					// Returning here skips the mode checks below, so single mode wins even if
					// multi-select was switched on earlier.
					return;
				}
				
				if (isAllowMultiSelect) {
					if (mOnGridGalleryListener != null) {
						mOnGridGalleryListener.onSelect(mImgObject, !mImgObject.isSelected() ? true : false);
					}

				} else {
					// With both modes off, a tap on an unselected photo does nothing, and a tap on
					// a selected one reports false.
					if (mImgObject.isSelected()) {
						if (mOnGridGalleryListener != null) {
							mOnGridGalleryListener.onSelect(mImgObject, !mImgObject.isSelected() ? true : false);
						}
					}
				}
			}
		});
		// Follows the same rules as the image tap, so the image and the checkbox give the same
		// outcome.
		mHolder.mCbBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isSingleMode){
					// Remove other select
					for (MediaObject mMediaObject : listImageObjects) {
						if(listImageObjects.indexOf(mMediaObject)!=position){
							mMediaObject.setSelected(false);
						}
					}

					if (mOnGridGalleryListener != null) {
						mOnGridGalleryListener.onSelect(mImgObject, !mImgObject.isSelected() ? true : false);
					}
					
					return;
				}
				
				if (isAllowMultiSelect) {

					if (mOnGridGalleryListener != null) {
						mOnGridGalleryListener.onSelect(mImgObject, !mImgObject.isSelected() ? true : false);
					}

				} else {
					if (mImgObject.isSelected()) {
						if (mOnGridGalleryListener != null) {
							mOnGridGalleryListener.onSelect(mImgObject, !mImgObject.isSelected() ? true : false);
						}

					}
				}
			}
		});
		if (!StringUtils.isEmptyString(mImgObject.getUri())) {
			ImageLoader.getInstance().displayImage("file://" + mImgObject.getUri(), mHolder.mImgIcon, mImgFetcher);
		}
		return convertView;
	}

	public void setListImageObjects(ArrayList<MediaObject> listImageObjects) {
		if (listImageObjects != null) {
			this.listImageObjects = listImageObjects;
			notifyDataSetChanged();
		}
	}

	/**
	 * Clears the flags in place without notifyDataSetChanged, so visible cells keep their
	 * checkboxes until the next redraw.
	 */
	public void onResetData() {
		if (listImageObjects != null) {
			for (MediaObject mMediaObject : listImageObjects) {
				mMediaObject.setSelected(false);
			}
		}
	}

	public boolean isAllowSelect() {
		return isAllowMultiSelect;
	}

	public void setAllowMultiSelect(boolean isAllowSelect) {
		if (!isSingleMode) {
			this.isAllowMultiSelect = isAllowSelect;
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		public DBSquareImageView	mImgIcon;
		public CheckBox			mCbBox;
	}

	public void setOnGridGalleryListener(OnGridGalleryListener onGridGalleryListener) {
		mOnGridGalleryListener = onGridGalleryListener;
	}

	public boolean isSingleMode() {
		return isSingleMode;
	}

	/**
	 * Does not reset isAllowMultiSelect, so turning single mode off restores the multi-select
	 * value set before single mode began.
	 */
	public void setSingleMode(boolean isSingleMode) {
		this.isSingleMode = isSingleMode;
		notifyDataSetChanged();
	}

}
