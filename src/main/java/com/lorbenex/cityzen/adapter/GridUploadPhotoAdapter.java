/*
 * Shows the photos chosen for upload in a grid, each with a delete button, and passes taps on the
 * image or the button to a listener as the item's position. The adapter removes nothing itself: a
 * delete tap only reports the position, so any change to the list and the redraw that follows are
 * up to the caller. onDestroy empties the list and drops the reference, after which getCount
 * returns 0.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridUploadPhotoAdapter extends BaseAdapter implements ICityzenConstants {

	public static final String TAG = GridUploadPhotoAdapter.class.getSimpleName();

	private Context mContext;

	private DisplayImageOptions mImgFetcher;

	private OnGridUploadListener onGridUploadListener;

	/**
	 * The same list object the caller passed in, so the clear in onDestroy also empties the
	 * caller's list.
	 */
	private ArrayList<MediaObject> listImageObjects;

	public GridUploadPhotoAdapter(Context context, ArrayList<MediaObject> listImageObjects, DisplayImageOptions imgFetcher) {
		mContext = context;
		this.listImageObjects = listImageObjects;
		mImgFetcher = imgFetcher;
	}

	public interface OnGridUploadListener {

		public void onViewPhoto(int position);
		
		public void onDelete(int position);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_photo, null);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.mImgIcon = (ImageView) convertView.findViewById(R.id.img_upload);
		mHolder.mImageButton = (ImageButton) convertView.findViewById(R.id.img_delete);
		MediaObject mImgObject = listImageObjects.get(position);
		if (!StringUtils.isEmptyString(mImgObject.getUri())) {
			ImageLoader.getInstance().displayImage("file://" + mImgObject.getUri(), mHolder.mImgIcon);
		} else {
			// An empty URI still goes through the loader, with null, which cancels any pending
			// load for this view and clears its image or shows the default empty-URI image, so a
			// recycled cell does not keep an earlier photo.
			ImageLoader.getInstance().displayImage(null, mHolder.mImgIcon);
		}
		// Both callbacks get the position captured at bind time, so they refer to whatever item
		// was at that index when the cell was last drawn.
		mHolder.mImgIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onGridUploadListener != null) {
					onGridUploadListener.onViewPhoto(position);
				}
			}
		});
		mHolder.mImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onGridUploadListener != null) {
					onGridUploadListener.onDelete(position);
				}
			}
		});
		return convertView;
	}

	public void onDestroy() {
		if (listImageObjects != null) {
			listImageObjects.clear();
			listImageObjects = null;
		}

	}

	private static class ViewHolder {

		public ImageView	mImgIcon;

		public ImageButton	mImageButton;
	}

	public void setOnGridUploadListener(OnGridUploadListener onGridUploadListener) {
		this.onGridUploadListener = onGridUploadListener;
	}

}
