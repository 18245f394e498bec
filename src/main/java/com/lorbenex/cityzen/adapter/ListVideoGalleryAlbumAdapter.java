/*
 * Feeds a list of local video albums, one row per album: the first video's file is handed to
 * ImageLoader as the thumbnail, beside the album name and its video count. It shares the
 * item_album layout and the recycling pattern with the photo album adapter, and onDestroy likewise
 * empties the caller's list and drops it.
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
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.mediaMng.VideoAlbumObject;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ListVideoGalleryAlbumAdapter extends BaseAdapter implements ICityzenConstants{
	
	public static final String TAG = ListVideoGalleryAlbumAdapter.class.getSimpleName();
	
	private DBFragmentActivity mContext;
	private ArrayList<VideoAlbumObject> listAlbumObjects;
	private DisplayImageOptions mImgFetcher;
	
	public ListVideoGalleryAlbumAdapter(DBFragmentActivity context, ArrayList<VideoAlbumObject> listVideoAlbumObjects, DisplayImageOptions imgFetcher){
		this.mContext = context;
		this.listAlbumObjects = listVideoAlbumObjects;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder mHolder;
		// A new row is inflated only when no recycled view is given; the holder goes in the view's
		// tag so later calls reuse it.
		if(convertView == null) {
			mHolder = new ViewHolder();
			
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_album, null);
			convertView.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// Lookups repeat on every bind, so the holder fields are refreshed from the current
		// convertView each time.
		mHolder.mTvName = (TextView) convertView.findViewById(R.id.tv_name_album);
		mHolder.mImgIcon = (ImageView) convertView.findViewById(R.id.img_thumb);
		mHolder.mTvCount = (TextView) convertView.findViewById(R.id.tv_count);
		
		mHolder.mTvName.setTypeface(mContext.mTypeFaceRegular);
		mHolder.mTvCount.setTypeface(mContext.mTypeFaceRegular);
		
		VideoAlbumObject mAlbumObject = listAlbumObjects.get(position);
		ArrayList<MediaObject> listVideoObjects = mAlbumObject.getListVideoObjects();
		// Empty or null video lists, or an empty first path, reset the image, so a recycled row
		// does not keep another album's picture.
		if(listVideoObjects != null && listVideoObjects.size() > 0){
			MediaObject mMediaObject = listVideoObjects.get(0);
			if(!StringUtils.isEmptyString(mMediaObject.getUri())){
				ImageLoader.getInstance().displayImage("file://" + mMediaObject.getUri(), mHolder.mImgIcon, mImgFetcher);
			}else{
				ImageLoader.getInstance().displayImage(null, mHolder.mImgIcon, mImgFetcher);
			}
		}else{
			ImageLoader.getInstance().displayImage(null, mHolder.mImgIcon, mImgFetcher);
		}
		
		mHolder.mTvName.setText(mAlbumObject.getName());
		// As in the check above, an album with no video list counts as empty.
		String number = "(" + (listVideoObjects != null ? listVideoObjects.size() : 0) + ")";
		// Example: an album of three videos shows "(3)" and an album whose video list is null
		// shows "(0)".
		mHolder.mTvCount.setText(number);
		return convertView;
	}
	
	private static class ViewHolder {
		
		 public TextView mTvName;
		 public ImageView mImgIcon;
		 public TextView mTvCount;
     }
	
	/**
	 * Empties the list in place, which is the caller's list, then nulls it so getCount reports 0
	 * and getItem returns null.
	 */
	public void onDestroy(){
		if(listAlbumObjects != null){
			listAlbumObjects.clear();
			listAlbumObjects = null;
		}
	}
}
