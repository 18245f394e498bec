/*
 * Shows video thumbnails in a grid, with a checkbox overlay on selected videos, and forwards taps
 * to a listener. Unlike the photo gallery there are no selection modes here. A tap on the video
 * layout or on the checkbox always reports the video with its selected flag flipped, and the
 * adapter itself never changes that flag.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.view.DBSquareImageView;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridGalleryVideoAdapter extends BaseAdapter implements ICityzenConstants {

	public static final String					TAG						= GridGalleryVideoAdapter.class.getSimpleName();
	private Context								mContext;
	private DisplayImageOptions					mImgFetcher;
	public OnGridGalleryVideoListener			mOnGridGalleryListener;
	/**
	 * Held by reference from the caller; setListVideoObjects swaps in a non-null list, while a
	 * null argument keeps the current one.
	 */
	private ArrayList<MediaObject>		listVideoObjects;
	private boolean								isAllowSelect;

	public GridGalleryVideoAdapter(Context context, ArrayList<MediaObject> listVideoObjects, DisplayImageOptions imgFetcher) {
		mContext = context;
		this.listVideoObjects = listVideoObjects;
		mImgFetcher = imgFetcher;
	}

	public interface OnGridGalleryVideoListener {
		public void onSelect(MediaObject videoObject, boolean isSelected);
	}

	@Override
	public int getCount() {
		return listVideoObjects != null ? listVideoObjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With no list, getItem returns null, which matches the count of 0 that getCount reports.
		return listVideoObjects != null ? listVideoObjects.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_video_gallery, null);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.mImgIcon = (DBSquareImageView) convertView.findViewById(R.id.img_upload);
		mHolder.mCbBox = (CheckBox) convertView.findViewById(R.id.cb_selected);
		// The holder is created empty, so all three views are looked up again on every bind.
		mHolder.mLayoutVideo = (RelativeLayout) convertView.findViewById(R.id.layout_video);
		final MediaObject mVideoObject = listVideoObjects.get(position);
		if (!StringUtils.isEmptyString(mVideoObject.getThumbUri())) {
			ImageLoader.getInstance().displayImage("file://" + mVideoObject.getThumbUri(), mHolder.mImgIcon, mImgFetcher);
		}
		// Only selected videos show the checkbox; unselected ones hide it but keep whatever
		// checked state the recycled view had.
		if (mVideoObject.isSelected()) {
			mHolder.mCbBox.setChecked(true);
			mHolder.mCbBox.setVisibility(View.VISIBLE);
		} else {
			mHolder.mCbBox.setVisibility(View.GONE);
		}

		// This listener and the checkbox listener send the same toggle, e.g. a selected video
		// reports false.
		mHolder.mLayoutVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mOnGridGalleryListener != null) {
					mOnGridGalleryListener.onSelect(mVideoObject, !mVideoObject.isSelected());
				}
			}
		});
		mHolder.mCbBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnGridGalleryListener != null) {
					mOnGridGalleryListener.onSelect(mVideoObject, !mVideoObject.isSelected());
				}
			}
		});
		return convertView;
	}

	public void setListVideoObjects(ArrayList<MediaObject> listVideoObjects) {
		if (listVideoObjects != null) {
			this.listVideoObjects = listVideoObjects;
			notifyDataSetChanged();
		}
	}

	public boolean isAllowSelect() {
		return isAllowSelect;
	}

	public void setAllowSelect(boolean isAllowSelect) {
		this.isAllowSelect = isAllowSelect;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public DBSquareImageView	mImgIcon;
		public CheckBox			mCbBox;
		public RelativeLayout	mLayoutVideo;
	}

	public void setOnGridGalleryVideoListener(OnGridGalleryVideoListener onGridGalleryListener) {
		mOnGridGalleryListener = onGridGalleryListener;
	}

}
