/*
 * Turns a list of CommentObject into item_comment rows. Rows are recycled through a ViewHolder
 * stored in the view tag, so findViewById and the typeface setup run only when a row is first
 * inflated. Images load through Universal Image Loader using the activity's shared display
 * options. Elapsed time is worked out from two strings parsed with the same pattern: a fixed "now"
 * and the comment's creation time.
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
import com.lorbenex.cityzen.object.CommentObject;
import com.lorbenex.utils.DateTimeUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Backs the comment list of a post; each row shows avatar, name, text, elapsed time and the
 * comment's photo, if any.
 */
public class ListCommentAdapter extends BaseAdapter implements ICityzenConstants {

	public static final String TAG = ListCommentAdapter.class.getSimpleName();

	private DBFragmentActivity mContext;
	private ArrayList<CommentObject> listCommentObjects;
	/**
	 * Fixed when the adapter is built, so the shown times do not advance while this adapter lives.
	 */
	private String mStrCurrentTime;

	public ListCommentAdapter(DBFragmentActivity context, ArrayList<CommentObject> listCommentObjects) {
		this.mContext = context;
		this.listCommentObjects = listCommentObjects;

		// "now" in GMT+7, the zone of the server's dates, taken once when the adapter is built
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		mStrCurrentTime = formatter.format(new Date());
	}

	@Override
	public int getCount() {
		return listCommentObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return listCommentObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		// Only a fresh row is inflated and bound; a recycled row brings its holder back through
		// getTag.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_comment, null);
			mHolder.mImgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			mHolder.mTvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			mHolder.mTvContent = (TextView) convertView.findViewById(R.id.tv_content);
			mHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
			mHolder.mImgMedia = (ImageView) convertView.findViewById(R.id.img_media);
			mHolder.mTvUserName.setTypeface(mContext.mTypeFaceBold);
			mHolder.mTvContent.setTypeface(mContext.mTypeFaceRegular);
			mHolder.mTvTime.setTypeface(mContext.mTypeFaceLight);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		CommentObject mCommentObject = listCommentObjects.get(position);
		// The default avatar is set explicitly, so a recycled row does not keep the previous
		// commenter's picture.
		if (!StringUtils.isEmptyString(mCommentObject.getAvatar())) {
			ImageLoader.getInstance().displayImage(mCommentObject.getAvatar(), mHolder.mImgAvatar, mContext.mAvatarOptions);
		} else {
			mHolder.mImgAvatar.setImageResource(R.drawable.user_default);
		}
		mHolder.mTvUserName.setText(StringUtils.urlDecodeString(mCommentObject.getUserName()));
		mHolder.mTvContent.setText(mCommentObject.getContent());

		Date mCreatedDate = DateTimeUtils.getDateFromString(mCommentObject.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
		Date mCurrentDate = DateTimeUtils.getDateFromString(mStrCurrentTime, "yyyy-MM-dd HH:mm:ss");
		// The millisecond difference is divided by 1000 before formatting; for example, created at
		// 10:00:00 with now at 10:05:30 on the same day gives 330000 ms, which becomes 330 s.
		mHolder.mTvTime.setText(DateTimeUtils.getStringTimeAgo((mCurrentDate.getTime() - mCreatedDate.getTime()) / 1000));

		// Visibility is set in both branches because a reused row may have shown a photo before.
		if (!StringUtils.isEmptyString(mCommentObject.getMedia())) {
			mHolder.mImgMedia.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mCommentObject.getMedia(), mHolder.mImgMedia, mContext.mImgFeedOptions);
		} else {
			mHolder.mImgMedia.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView mImgAvatar;
		public TextView mTvUserName;
		public TextView mTvContent;
		public TextView mTvTime;
		public ImageView mImgMedia;
	}
}
