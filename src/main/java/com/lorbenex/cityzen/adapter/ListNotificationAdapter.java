/*
 * Feeds a list view with notification rows: each row shows an avatar, the decoded message and how
 * long ago the notification was created, coloured by whether it is a contractor notice and whether
 * it has been viewed. The constructor fixes one "now" string that every getView call compares
 * against, so ages are measured from when the adapter was built. The adapter holds the caller's
 * list by reference; onDestroy empties and drops it, and setListNotificationObjects swaps it and
 * asks the view to redraw.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.object.NotificationObject;
import com.lorbenex.utils.DateTimeUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ListNotificationAdapter extends BaseAdapter implements ICityzenConstants{

	public static final String TAG = ListNotificationAdapter.class.getSimpleName();
	
	private DBFragmentActivity mContext;
	private ArrayList<NotificationObject> listNotificationObjects;
	private DisplayImageOptions mImgFetcher;
	/**
	 * Current time as GMT+7 wall-clock text, taken once at construction; getView parses it back
	 * for each row.
	 */
	private String mStrCurrentTime;
	
	public ListNotificationAdapter(DBFragmentActivity context, ArrayList<NotificationObject> listNotiObjects, DisplayImageOptions imgFetcher){
		this.mContext = context;
		this.listNotificationObjects = listNotiObjects;
		this.mImgFetcher = imgFetcher;
		
		Date mCurrentDate = new Date();
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The string holds no zone, so this offset decides which wall-clock time it records;
		// getView parses it and each dateCreated string with the same pattern before subtracting
		// them.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		mStrCurrentTime = formatter.format(mCurrentDate);
	}
	
	@Override
	public int getCount() {
		return listNotificationObjects != null ? listNotificationObjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listNotificationObjects != null ? listNotificationObjects.get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed ahead
		// of a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder mHolder;
		// A new row is inflated only when no recycled view is given; the holder goes in the view's
		// tag so later calls reuse it.
		if(convertView == null) {
			mHolder = new ViewHolder();
			
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_notification, null);
			convertView.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// Lookups and typefaces run on every call, not only after inflation, so each binding
		// re-reads the child views from convertView.
		mHolder.mRootLayot = (RelativeLayout) convertView.findViewById(R.id.layout_root);
		mHolder.mTvComment = (TextView) convertView.findViewById(R.id.tv_comment);
		mHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
		mHolder.mImgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
		
		mHolder.mTvComment.setTypeface(mContext.mTypeFaceRegular);
		mHolder.mTvTime.setTypeface(mContext.mTypeFaceLight);
		
		NotificationObject mNotiObject = listNotificationObjects.get(position);
		if(!StringUtils.isEmptyString(mNotiObject.getAvatar())){
			ImageLoader.getInstance().displayImage(mNotiObject.getAvatar(), mHolder.mImgAvatar, mImgFetcher);
		}else{
			mHolder.mImgAvatar.setImageResource(R.drawable.user_default);
		}
		String data = StringUtils.urlDecodeString(mNotiObject.getMessage());
		mHolder.mTvComment.setText(data);
		
		Date mCreatedDate = DateTimeUtils.getDateFromString(mNotiObject.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
		Date mCurrentDate = DateTimeUtils.getDateFromString(mStrCurrentTime, "yyyy-MM-dd HH:mm:ss");
		
		// Example: a notification created at 10:00:00 and a stored current time of 10:05:30 on the
		// same day give 330 seconds, which getStringTimeAgo turns into the label.
		long deltaSecond = (mCurrentDate.getTime() - mCreatedDate.getTime()) / 1000;
		String timeAgo = DateTimeUtils.getStringTimeAgo(deltaSecond);
		mHolder.mTvTime.setText(timeAgo);
		// Non-contractor rows keep their text colours whatever the viewed flag; only the
		// background follows it.
		if(!mNotiObject.isContractor()){
			mHolder.mTvComment.setTextColor(mContext.getResources().getColor(R.color.profile_color));
			mHolder.mTvTime.setTextColor(mContext.getResources().getColor(R.color.grey_text));
			
			// A null viewed flag shows the row as read, so a recycled row never keeps the
			// previous item's colours.
			if("0".equals(mNotiObject.getViewed())){
				mHolder.mRootLayot.setBackgroundColor(Color.parseColor("#e4e9f2"));
			}else{
				mHolder.mRootLayot.setBackgroundColor(Color.WHITE);
			}
		}else{
			// Unviewed contractor rows switch to white text on the red_close background; the else
			// branch restores the normal colours so a recycled row does not keep them.
			if("0".equals(mNotiObject.getViewed())){
				mHolder.mRootLayot.setBackgroundColor(mContext.getResources().getColor(R.color.red_close));
				mHolder.mTvComment.setTextColor(Color.WHITE);
				mHolder.mTvTime.setTextColor(Color.WHITE);
			}else{
				mHolder.mRootLayot.setBackgroundColor(Color.WHITE);
				mHolder.mTvComment.setTextColor(mContext.getResources().getColor(R.color.profile_color));
				mHolder.mTvTime.setTextColor(mContext.getResources().getColor(R.color.grey_text));
			}
		}
		return convertView;
	}
	
	private static class ViewHolder {
		
		public RelativeLayout mRootLayot;
		public TextView mTvComment;
		public TextView mTvTime;
		public ImageView mImgAvatar;
     }
	
	/**
	 * The list is cleared in place before being dropped, and since it is the caller's own list,
	 * the caller's copy is emptied too; getCount then returns 0.
	 */
	public void onDestroy(){
		if(listNotificationObjects != null){
			listNotificationObjects.clear();
			listNotificationObjects = null;
		}
	}
	
	/**
	 * Appends without notifyDataSetChanged, so the new row shows only after the next refresh; once
	 * onDestroy has run the item is silently dropped.
	 */
	public void addNotiObject(NotificationObject mNotificationObject){
		if(listNotificationObjects != null){
			listNotificationObjects.add(mNotificationObject);
		}
	}
	
	public ArrayList<NotificationObject> getListNotificationObjects() {
		return listNotificationObjects;
	}

	/**
	 * Acts only while a list is held, so after onDestroy this call is ignored and the adapter
	 * stays empty; passing the held list again only triggers a redraw.
	 */
	public void setListNotificationObjects(ArrayList<NotificationObject> listNotificationObjects) {
		if(this.listNotificationObjects != null){
			// The held list is cleared only when another one replaces it.
			if(this.listNotificationObjects != listNotificationObjects){
				onDestroy();
			}
			this.listNotificationObjects = listNotificationObjects;
			notifyDataSetChanged();
		}
	}
}
