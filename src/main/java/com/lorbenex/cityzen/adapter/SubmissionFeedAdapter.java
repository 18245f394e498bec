/*
 * Feeds the submission feed list: each row shows how long ago an item was created, its
 * description, a status badge, a media-type icon and a preview image. The constructor takes one
 * "now" reading in GMT+7, parses it into mConvertCurrentDate, and every row's age is measured
 * against that value. Child views are found and fonts set only when a row is inflated; later binds
 * reuse them from the tag. setListFeedObjects and onDestroy share the clearing step, which also
 * drops anything queued on the handler.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.object.FeedObject;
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

public class SubmissionFeedAdapter extends BaseAdapter implements ICityzenConstants {

	public static final String TAG = SubmissionFeedAdapter.class.getSimpleName();
	
	/**
	 * onDestroy removes its pending posts.
	 */
	private Handler mHandler = new Handler();
	
	private DBFragmentActivity mContext;
	/**
	 * Held by reference, so clearing it in onDestroy also empties the list the caller passed in.
	 */
	private ArrayList<FeedObject> listFeedObjects;
	private DisplayImageOptions mImgFetcher;
	private String mStrCurrentTime;
	
	public SubmissionFeedAdapter(DBFragmentActivity context, ArrayList<FeedObject> listFeeObjects, DisplayImageOptions imgFetcher){
		this.mContext = context;
		this.listFeedObjects = listFeeObjects;
		this.mImgFetcher = imgFetcher;
		
		Date mCurrentDate = new Date();
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		mStrCurrentTime = formatter.format(mCurrentDate);
		// The GMT+7 text is parsed back with the same yyyy-MM-dd HH:mm:ss pattern, so "now" is
		// read the same way as other strings in that format.
		mConvertCurrentDate = DateTimeUtils.getDateFromString(mStrCurrentTime, "yyyy-MM-dd HH:mm:ss");
	}
	
	@Override
	public int getCount() {
		return listFeedObjects != null ? listFeedObjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listFeedObjects != null ? listFeedObjects.get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fixed at construction; ages never advance while the adapter lives, because no code here
	 * refreshes this value.
	 */
	private Date mConvertCurrentDate;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder mHolder;
		if(convertView == null) {
			mHolder = new ViewHolder();
			
			convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_submission, null);
			convertView.setTag(mHolder);
			
			// Lookups and typefaces happen only here, once per inflated row; recycled rows keep
			// both, so every later bind must overwrite each view's content.
			mHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
			mHolder.mTvDescription = (TextView) convertView.findViewById(R.id.tv_desc);
			mHolder.mTvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			mHolder.mImgIssue = (ImageView) convertView.findViewById(R.id.img_feed);
			mHolder.mImgPlay = (ImageView) convertView.findViewById(R.id.img_play);
			
			mHolder.mTvTime.setTypeface(mContext.mTypeFaceRegular);
			mHolder.mTvDescription.setTypeface(mContext.mTypeFaceRegular);
			mHolder.mTvStatus.setTypeface(mContext.mTypeFaceRegular);
			
			
		}else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		FeedObject mFeedObject = listFeedObjects.get(position);
		Date mCreatedDate = mFeedObject.getDate();
		if(mCreatedDate != null && mConvertCurrentDate != null) {
			// Example: an item created two hours before the adapter was built gives 7200 seconds;
			// if either date is missing the text is cleared so a recycled row shows no stale age.
			long deltaSecond = (mConvertCurrentDate.getTime() - mCreatedDate.getTime()) / 1000;
			String timeAgo = DateTimeUtils.getStringTimeAgo(deltaSecond);
			mHolder.mTvTime.setText(timeAgo);
		} else {
			mHolder.mTvTime.setText("");
		}
		
		mHolder.mTvDescription.setText(mFeedObject.getDescription());
		
		//Set play button image
		mHolder.mImgPlay.setImageResource(mFeedObject.getTypeMedia().equalsIgnoreCase("movie") ? R.drawable.icon_video_black : R.drawable.big_camera_black);
		
		String status = mFeedObject.getStatus();
		// Codes "0" to "4" map to new, open, pending, resolved and closed, each with its own
		// background colour; an empty status hides the badge altogether.
		if (!StringUtils.isEmptyString(status)) {
			mHolder.mTvStatus.setVisibility(View.VISIBLE);
			if(status.equals("0")) {
				mHolder.mTvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.violet_new));
				mHolder.mTvStatus.setText(R.string.title_new);
				
			} else if (status.equals("1")) {
				mHolder.mTvStatus.setText(R.string.title_open);
				mHolder.mTvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.orange_open));
				
			} else if (status.equals("2")) {
				mHolder.mTvStatus.setText(R.string.title_pending);
				mHolder.mTvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.grey_pending));
				
			} else if (status.equals("3")) {
				mHolder.mTvStatus.setText(R.string.title_resolve);
				mHolder.mTvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.blue_resolve));
				
			} else if (status.equals("4")) {
				mHolder.mTvStatus.setText(R.string.title_closed);
				mHolder.mTvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.red_close));
				
			}
		} else {
			mHolder.mTvStatus.setVisibility(View.GONE);
		}
		
		ArrayList<String> listMediaUrls = mFeedObject.getListMedias();
		// With no media the image is reset, so a recycled row does not show another item's preview.
		if(listMediaUrls != null && listMediaUrls.size() > 0){
			//only the first item is shown
			if (mFeedObject.getTypeMedia().equalsIgnoreCase("movie")) {
				// Movies show their separate thumb URL, while other types show the first media URL
				// itself as the preview.
				ImageLoader.getInstance().displayImage(mFeedObject.getThumb(), mHolder.mImgIssue, mImgFetcher);
				
			} else {
				ImageLoader.getInstance().displayImage(listMediaUrls.get(0), mHolder.mImgIssue, mImgFetcher);
			}
		} else {
			ImageLoader.getInstance().displayImage(null, mHolder.mImgIssue, mImgFetcher);
		}
		return convertView;
	}
	
	private static class ViewHolder {
		
		 public TextView mTvTime;
		 public TextView mTvDescription;
		 public TextView mTvStatus;
		 public ImageView mImgIssue;
		 public ImageView mImgPlay;
     }
	
	/**
	 * After the list is cleared and dropped, every callback and message queued on mHandler is
	 * removed, since a null token matches all of them.
	 */
	public void onDestroy(){
		if(listFeedObjects != null){
			listFeedObjects.clear();
			listFeedObjects = null;
		}
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * A null argument is ignored and the current list kept; because the check is on the argument,
	 * not the held list, this also refills the adapter after onDestroy.
	 */
	public void setListFeedObjects(ArrayList<FeedObject> listFeedObjects){
		if(listFeedObjects != null){
			// This clears an old list other than the given one in place before the new list is
			// taken.
			if(listFeedObjects != this.listFeedObjects){
				onDestroy();
			}
			this.listFeedObjects = listFeedObjects;
			
			// The view is refreshed at once, so its count never differs from getCount.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Null items are skipped, and the view is not notified, so the caller must call
	 * notifyDataSetChanged for the row to appear.
	 */
	public void addFeedObject(FeedObject mFeedObject){
		if(mFeedObject != null){
			listFeedObjects.add(mFeedObject);
		}
	}
	
	/**
	 * Returns the live list the adapter draws from, so changes made through it show after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<FeedObject> getListFeedObjects() {
		return listFeedObjects;
	}

}
