/*
 * Binds a list of FeedObject items to rows of the item_feed layout and turns taps on a row into
 * callbacks. getView fills each row from its feed: user name and address URL-decoded, a time-ago
 * label measured from a reference time taken in the constructor, counts, a status badge, and
 * avatar and media images loaded through ImageLoader. Like and unlike go straight to
 * ProcessActionUtils and refresh the list when they report back. Share, comment, detail, delete
 * and status actions go to the OnFeedListener set by the owner, and are dropped while none is set.
 * The feed list is shared with the caller, and onDestroy or setListFeedObjects empty it in place.
 */
package com.lorbenex.cityzen.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.ProcessActionUtils;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.dialog.utils.AlertDialogUtils;
import com.lorbenex.net.task.IDBCallback;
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

public class ListFeedAdapter extends BaseAdapter implements ICityzenConstants {
    public static final String TAG = ListFeedAdapter.class.getSimpleName();

    /**
     * Needs DBFragmentActivity, not just a Context, because rows read its typeface fields
     * mTypeFaceRegular and mTypeFaceBold.
     */
    private DBFragmentActivity mContext;

    /**
     * Held by reference, not copied, so the caller's list and this field are one object. Changes
     * made on either side show after the next notifyDataSetChanged.
     */
    private ArrayList<FeedObject> listFeedObjects;
    private Handler mHandler = new Handler();
    /**
     * Display options passed to every ImageLoader call in getView, for avatars and feed images
     * alike.
     */
    private DisplayImageOptions mImgFetcher;

    private String mStrCurrentTime;

    /**
     * Reference instant for every time-ago label. It is set once in the constructor, so the labels
     * do not advance while this adapter lives.
     */
    private Date mConvertCurrentDate;


    /**
     * Signed-in user's id, read once at construction and compared with each feed's user id to
     * decide whether its delete icon shows.
     */
    private String mUserId;

    /**
     * Receives row actions other than like and unlike; while it is null those taps do nothing.
     */
    private OnFeedListener onFeedListener;

    public ListFeedAdapter(DBFragmentActivity mContext,
                           ArrayList<FeedObject> listFeedObjects, DisplayImageOptions fetcher) {
        super();
        this.mContext = mContext;
        this.listFeedObjects = listFeedObjects;
        this.mImgFetcher = fetcher;
        // Current time in GMT+7, used as the reference for the "time ago" labels
        Date mCurrentDate = new Date();
        // The formatted string is parsed back by DateTimeUtils.getDateFromString; if that parse
        // yields null, every row shows an empty time label.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        mStrCurrentTime = formatter.format(mCurrentDate);
        mConvertCurrentDate = DateTimeUtils.getDateFromString(mStrCurrentTime,
                "yyyy-MM-dd HH:mm:ss");

        mUserId = SettingManager.getUserId(mContext);
    }

    @Override
    public int getCount() {
        // Returns 0 once onDestroy has dropped the list, so a list view that asks again sees no
        // rows.
        return listFeedObjects != null ? listFeedObjects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null only after the list is dropped; an out-of-range position still throws from
        // ArrayList.get.
        return listFeedObjects != null ? listFeedObjects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position and not the feed when
        // the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder = null;
        // A new row is inflated, and its child views are looked up once and kept in a ViewHolder
        // stored as the row's tag. A recycled row reads that holder back instead of calling
        // findViewById again.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_feed, null);

            convertView.setTag(mHolder);

            mHolder.mTvName = (TextView) convertView.findViewById(R.id.tv_username);
            mHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
            mHolder.mTvCategory = (TextView) convertView.findViewById(R.id.tv_category);
            mHolder.mTvSupported = (TextView) convertView.findViewById(R.id.tv_supported);
            mHolder.mTvComment = (TextView) convertView.findViewById(R.id.tv_comment);

            mHolder.mTvAddress = (TextView) convertView.findViewById(R.id.tv_location);
            mHolder.mTvDescription = (TextView) convertView.findViewById(R.id.tv_description);
            mHolder.mTvStatus = (TextView) convertView.findViewById(R.id.tv_status);

            mHolder.mLayoutSupport = (LinearLayout) convertView.findViewById(R.id.layout_support);
            mHolder.mLayoutComment = (LinearLayout) convertView.findViewById(R.id.layout_comment);
            mHolder.mLayoutShare = (LinearLayout) convertView.findViewById(R.id.layout_share);

            mHolder.mImgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
            mHolder.mImgSupport = (ImageView) convertView.findViewById(R.id.img_support);
            mHolder.mImgIssue = (ImageView) convertView.findViewById(R.id.img_feed);
            mHolder.mImgAvatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            mHolder.mImgPlay = (ImageView) convertView.findViewById(R.id.img_play);

            ((TextView) convertView.findViewById(R.id.tv_title_supported)).setTypeface(mContext.mTypeFaceRegular);
            ((TextView) convertView.findViewById(R.id.tv_title_supported)).setText(mContext.getString(R.string.title_support).toUpperCase(Locale.US));

            ((TextView) convertView.findViewById(R.id.tv_title_comment)).setTypeface(mContext.mTypeFaceRegular);
            ((TextView) convertView.findViewById(R.id.tv_title_comment)).setText(mContext.getString(R.string.title_comment).toUpperCase(Locale.US));

            ((TextView) convertView.findViewById(R.id.tv_title_share)).setTypeface(mContext.mTypeFaceRegular);
            ((TextView) convertView.findViewById(R.id.tv_title_share)).setText(mContext.getString(R.string.title_share).toUpperCase(Locale.US));

            // Like the upper-cased block titles above, typefaces are applied only when a row is
            // inflated, because a recycled row keeps them. Locale.US keeps the upper-casing
            // independent of the device locale.
            mHolder.mTvName.setTypeface(mContext.mTypeFaceBold);
            mHolder.mTvCategory.setTypeface(mContext.mTypeFaceBold);
            mHolder.mTvTime.setTypeface(mContext.mTypeFaceRegular);
            mHolder.mTvSupported.setTypeface(mContext.mTypeFaceRegular);
            mHolder.mTvComment.setTypeface(mContext.mTypeFaceRegular);
            mHolder.mTvAddress.setTypeface(mContext.mTypeFaceRegular);
            mHolder.mTvDescription.setTypeface(mContext.mTypeFaceRegular);
            mHolder.mTvStatus.setTypeface(mContext.mTypeFaceRegular);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Everything below runs for new and recycled rows alike, so a field must be set on every
        // call or it keeps the value from the feed the row showed before.
        final FeedObject mFeedObject = listFeedObjects.get(position);

        mHolder.mTvName.setText(StringUtils.urlDecodeString(mFeedObject.getUserName()));

        Date mCreatedDate = mFeedObject.getDate();
        // Example: a creation time 90000 ms before the reference gives deltaSecond 90, which
        // getStringTimeAgo turns into the label. A missing date on either side blanks the label,
        // so a recycled row drops its old text.
        if (mCreatedDate != null && mConvertCurrentDate != null) {
            long deltaSecond = (mConvertCurrentDate.getTime() - mCreatedDate
                    .getTime()) / 1000;
            String timeAgo = DateTimeUtils.getStringTimeAgo(deltaSecond);
            mHolder.mTvTime.setText(timeAgo);
        } else {
            mHolder.mTvTime.setText("");
        }

        CategoryObject mCategory = mFeedObject.getCategoryObject();
        if (mCategory != null) {
            mHolder.mTvCategory.setText(mCategory.getName());
        }

        mHolder.mTvAddress.setText(StringUtils.urlDecodeString(mFeedObject.getAddress()));
        mHolder.mTvDescription.setText(mFeedObject.getDescription());
        // The heart shows as active only when getIsLike is 1; any other value shows the normal
        // heart.
        mHolder.mImgSupport.setImageResource(mFeedObject.getIsLike() == 1 ? R.drawable.heart_active : R.drawable.heart_normal);
        String formatSupported = String.format(mContext.getString(R.string.format_supported), mFeedObject.getSupported());
        mHolder.mTvSupported.setText(formatSupported);

        // Counts above 1 use format_comments, while 0 and 1 use format_comment. For example, 2
        // picks format_comments and 1 picks format_comment.
        if (mFeedObject.getComment() > 1) {
            String comment = String.format(mContext.getString(R.string.format_comments), mFeedObject.getComment());
            mHolder.mTvComment.setText(comment);
        } else {
            String comment = String.format(mContext.getString(R.string.format_comment), mFeedObject.getComment());
            mHolder.mTvComment.setText(comment);
        }


        // An empty avatar URL falls back to user_default, so a recycled row does not keep the
        // previous user's avatar.
        if (!StringUtils.isEmptyString(mFeedObject.getUserAvatar())) {
            ImageLoader.getInstance().displayImage(mFeedObject.getUserAvatar(), mHolder.mImgAvatar, mImgFetcher);
        } else {
            mHolder.mImgAvatar.setImageResource(R.drawable.user_default);
        }

        // A typeMedia of "movie" in any letter case shows the video icon; any other value shows
        // the camera icon.
        mHolder.mImgPlay.setImageResource(mFeedObject.getTypeMedia().equalsIgnoreCase("movie") ? R.drawable.icon_video : R.drawable.big_camera);

        // Only a non-empty status shows the badge; "0" to "4" each set a label and a background
        // colour (title_new, title_open, title_pending, title_resolve, title_closed). An empty
        // status uses GONE, so the badge takes no space.
        String status = mFeedObject.getStatus();
        if (!StringUtils.isEmptyString(status)) {
            mHolder.mTvStatus.setVisibility(View.VISIBLE);
            if (status.equals("0")) {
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

        // The owner may delete the post; a contractor may edit its status
        mHolder.mImgDelete.setVisibility(mFeedObject.getUserId().equals(mUserId) || SettingManager.getUserType(mContext).equals("contractor") ? View.VISIBLE : View.GONE);

        // The user type is read from SettingManager on every bind and on every tap, so a change of
        // type shows on the next redraw. A contractor gets the edit icon and the status dialog;
        // anyone else gets the delete icon and the delete confirmation.
        mHolder.mImgDelete.setImageResource(SettingManager.getUserType(mContext).equals("contractor") ? R.drawable.ic_edit : R.drawable.ic_delete);
        // Listeners are set again on every bind because a recycled row must act on the feed now at
        // this position; each closure captures that row's final mFeedObject.
        mHolder.mImgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!SettingManager.getUserType(mContext).equals("contractor")) {
                    showDiaglogPostSelected(mFeedObject);
                } else {
                    showDiaglogEditIssue(mFeedObject);
                }
            }
        });

		ArrayList<String> listMediaUrls = mFeedObject.getListMedias();
		// When there is no media, the image is cleared, so a recycled row does not keep the
		// previous feed's picture.
		if (listMediaUrls != null && listMediaUrls.size() > 0) {

            // A movie shows the image from getThumb; other media show the first URL in the list.
            if (mFeedObject.getTypeMedia().equalsIgnoreCase("movie")) {
                ImageLoader.getInstance().displayImage(mFeedObject.getThumb(), mHolder.mImgIssue, mImgFetcher);
            } else {
                ImageLoader.getInstance().displayImage(listMediaUrls.get(0), mHolder.mImgIssue, mImgFetcher);
            }
		} else {
            ImageLoader.getInstance().displayImage(null, mHolder.mImgIssue, mImgFetcher);
		}

        mHolder.mLayoutSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A getIsLike of 0 sends a like and any other value sends an unlike. Either
                // callback calls notifyDataSetChanged, so the heart and the count are redrawn from
                // the feed's current fields.
                if (mFeedObject.getIsLike() == 0) {
                    ProcessActionUtils.likeFeed(mContext, mFeedObject, new IDBCallback() {
                        @Override
                        public void onAction() {
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    ProcessActionUtils.unLikeFeed(mContext, mFeedObject, new IDBCallback() {
                        @Override
                        public void onAction() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        mHolder.mLayoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiaglogShare(mFeedObject);
            }
        });

        mHolder.mLayoutComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comment and detail taps only forward the feed; without a listener they do
                // nothing.
                if (onFeedListener != null) {
                    onFeedListener.onShowComment(mFeedObject);
                }
            }
        });

        mHolder.mImgIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onFeedListener != null) {
                    onFeedListener.onShowDetail(mFeedObject);
                }
            }
        });
		return convertView;
	}

    /**
     * Empties the caller's list in place and drops the reference. Pending handler posts are
     * cancelled. getCount then returns 0.
     */
    public void onDestroy() {
        if (listFeedObjects != null) {
            listFeedObjects.clear();
            listFeedObjects = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A null argument is ignored. Otherwise an old list other than the given one is cleared
     * through onDestroy, and that clear also empties it for anyone else still holding it.
     */
    public void setListFeedObjects(
            ArrayList<FeedObject> listFeedObjects) {
        if (listFeedObjects != null) {
            if (listFeedObjects != this.listFeedObjects) {
                onDestroy();
            }
            this.listFeedObjects = listFeedObjects;

            // The list view is told at once, so its count never differs from getCount.
            notifyDataSetChanged();
        }
    }

    /**
     * Appends without notifying, so the caller must call notifyDataSetChanged before the new row
     * shows. A null feed is skipped.
     */
    public void addFeedObject(FeedObject mFeedObject) {
        if (mFeedObject != null) {
            listFeedObjects.add(mFeedObject);
        }
    }

    /**
     * Returns the live list, not a copy, so edits made by the caller change what this adapter
     * shows.
     */
    public ArrayList<FeedObject> getListFeedObjects() {
        return listFeedObjects;
    }

    /**
     * Replaces any earlier listener; passing null turns the forwarded row actions off.
     */
    public void setOnFeedListener(OnFeedListener onFeedListener) {
        this.onFeedListener = onFeedListener;
    }

    /**
     * Asks for confirmation and passes the feed to onDeleteFeed only on the positive button. The
     * adapter removes nothing itself, so the row stays until the listener drops the feed and
     * refreshes.
     */
    public void showDiaglogPostSelected(final FeedObject mFeedObject) {

        Dialog mDialog = AlertDialogUtils.createFullDialog(mContext,
                -1, R.string.title_warning, R.string.title_ok, R.string.title_cancel, R.string.info_delete_feed,
                new AlertDialogUtils.IOnDialogListener() {

                    @Override
                    public void onClickButtonPositive() {

                        if (onFeedListener != null) {
                            onFeedListener.onDeleteFeed(mFeedObject);
                        }
                    }

                    @Override
                    public void onClickButtonNegative() {

                    }
                });
        mDialog.show();
    }

    /**
     * Maps the tapped item index to the status string that getView reads. For example, item 2
     * sends "2", which getView shows as title_pending, and an index outside 0 to 4 sends an empty
     * string. The feed itself is not changed here.
     */
    private void showDiaglogEditIssue(final FeedObject mFeedObjectentry) {

        AlertDialog mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_set_status)
                .setItems(R.array.list_status,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String status = "";

                                if (which == 0) {
                                    status = "0";
                                } else if (which == 1) {
                                    status = "1";
                                } else if (which == 2) {
                                    status = "2";
                                } else if (which == 3) {
                                    status = "3";
                                } else if (which == 4) {
                                    status = "4";
                                }

                                if (onFeedListener != null) {
                                    onFeedListener.onUpdateStatus(mFeedObjectentry, status);
                                }
                            }
                        })
                .setPositiveButton(mContext.getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        mDialog.show();
    }

    /**
     * Maps each share choice to a type code before calling onShare: item 0 sends 2, item 1 sends
     * 3, and any other index sends 0. The positive button, labelled cancel, only closes the
     * dialog.
     */
    private void showDiaglogShare(final FeedObject mFeedObject) {
        AlertDialog mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_share)
                .setItems(R.array.list_share,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                int type = 0;
                                if (which == 0) {
                                    type = 2;
                                } else if (which == 1) {
                                    type = 3;
                                }

                                if (onFeedListener != null) {
                                    onFeedListener.onShare(mFeedObject, type);
                                }

                            }
                        })
                .setPositiveButton(mContext.getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        mDialog.show();
    }

    /**
     * Keeps a row's child views in the row's tag, so getView looks them up once per inflated row.
     */
    private static class ViewHolder {
        public TextView mTvName;
        public TextView mTvTime;
        public TextView mTvCategory;
        public TextView mTvSupported;
        public TextView mTvComment;
        public TextView mTvAddress;
        public TextView mTvDescription;
        public TextView mTvStatus;
        public LinearLayout mLayoutSupport;
        public LinearLayout mLayoutComment;
        public LinearLayout mLayoutShare;
        public ImageView mImgDelete;
        public ImageView mImgSupport;
        public ImageView mImgIssue;
        public ImageView mImgAvatar;
        public ImageView mImgPlay;
    }

    /**
     * Each method receives the FeedObject captured when the tapped row was last bound.
     */
    public interface OnFeedListener {

        /**
         * type is 2, 3 or 0, as mapped in showDiaglogShare.
         */
        void onShare(FeedObject feedObject, int type);

        void onShowComment(FeedObject feedObject);

        void onDeleteFeed(FeedObject feedObject);

        void onShowDetail(FeedObject feedObject);

        /**
         * status is "0" to "4", matching the badge values getView reads, or empty for an unmapped
         * index.
         */
        void onUpdateStatus(FeedObject mFeedObject, String status);
    }
}
