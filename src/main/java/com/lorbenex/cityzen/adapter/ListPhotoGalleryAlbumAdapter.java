/*
 * Feeds a list of local photo albums, one row per album with its thumbnail, name and image count
 * in brackets. Rows are recycled through a tag-held ViewHolder, and onDestroy empties the album
 * list the adapter was given, which is the caller's own list.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.mediaMng.PhotoAlbumObject;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ListPhotoGalleryAlbumAdapter extends BaseAdapter implements ICityzenConstants{
	
	public static final String TAG = ListPhotoGalleryAlbumAdapter.class.getSimpleName();
	
	private DBFragmentActivity mContext;
	private ArrayList<PhotoAlbumObject> listAlbumObjects;
	private DisplayImageOptions mImgFetcher;
	
	public ListPhotoGalleryAlbumAdapter(DBFragmentActivity context, ArrayList<PhotoAlbumObject> listAlbumObjects, DisplayImageOptions imgFetcher){
		this.mContext = context;
		this.listAlbumObjects = listAlbumObjects;
		this.mImgFetcher = imgFetcher;
	}
	
	@Override
	public int getCount() {
		return listAlbumObjects != null ? listAlbumObjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listAlbumObjects != null ? listAlbumObjects.get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift if albums are added or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder mHolder;
		// Inflation happens only without a recycled view; the holder is kept in the view's tag for
		// reuse.
		if(convertView == null) {
			mHolder = new ViewHolder();
			
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_album, null);
			convertView.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// Child views are looked up on every call, not only when the row is inflated; item_album
		// is also the layout the video album adapter uses.
		mHolder.mTvName = (TextView) convertView.findViewById(R.id.tv_name_album);
		mHolder.mImgIcon = (ImageView) convertView.findViewById(R.id.img_thumb);
		mHolder.mTvCount = (TextView) convertView.findViewById(R.id.tv_count);
		
		mHolder.mTvName.setTypeface(mContext.mTypeFaceRegular);
		mHolder.mTvCount.setTypeface(mContext.mTypeFaceRegular);
		
		PhotoAlbumObject mAlbumObject = listAlbumObjects.get(position);
		// With no thumbnail the image view is reset, so a recycled row does not show another
		// album's picture.
		if(!StringUtils.isEmptyString(mAlbumObject.getThumbUri())){
			ImageLoader.getInstance().displayImage("file://" + mAlbumObject.getThumbUri(), mHolder.mImgIcon, mImgFetcher);
		}else{
			ImageLoader.getInstance().displayImage(null, mHolder.mImgIcon, mImgFetcher);
		}
		mHolder.mTvName.setText(mAlbumObject.getName());
		// The count is the size of the album's image list at bind time; an album of 12 images
		// shows "(12)".
		String number = "(" + mAlbumObject.getListImageObjects().size() + ")";
		mHolder.mTvCount.setText(number);
		return convertView;
	}
	
	private static class ViewHolder {
		
		 public TextView mTvName;
		 public ImageView mImgIcon;
		 public TextView mTvCount;
     }
	
	/**
	 * Clears the list in place and nulls it, so getCount returns 0 and getItem returns null;
	 * getView reads the list directly, so the list view should not be redrawn afterwards.
	 */
	public void onDestroy(){
		if(listAlbumObjects != null){
			listAlbumObjects.clear();
			listAlbumObjects = null;
		}
	}
}
