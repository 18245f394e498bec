/*
 * Shows one feed post loaded by id and lets the user support, comment on, share, delete or
 * re-status it. The post id and an optional type come in as fragment arguments. findView binds the
 * views and starts a background DBTask, and on success setUpInfo fills the screen; type "comment"
 * then opens the comment list at once. Action callbacks from ProcessActionUtils refresh the
 * counters through notififyData, which also raises static refresh flags on other feed screens. The
 * loaded FeedObject lives in mFeedObject and is also published to TotalDataManager as the current
 * feed until onDestroy clears it.
 */
package com.lorbenex.cityzen.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.abtractclass.fragment.DBFragmentAdapter;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.INotiListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.ProcessActionUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.ResultFeedDetailObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.dialog.utils.AlertDialogUtils;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.DateTimeUtils;
import com.lorbenex.utils.ResolutionUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentNotificationDetailFeed extends DBFragment implements ICityzenConstants, View.OnClickListener {
	public static final String TAG = FragmentNotificationDetailFeed.class.getSimpleName();
	/**
	 * Cast from getActivity() in findView, so every method that uses it depends on findView having
	 * run first.
	 */
	private DBFragmentActivity mContext;

	private LinearLayout mLayoutSupport, mLayoutComment, mLayoutShare, mLayoutPage;
	private ImageView mImgSupport, mImgAvatar, mImgPlay, mImgOneViews, mImgDelete, mImageView;
	private ScrollView mScrollView;
	private TextView mTvName, mTvTime, mTvCategory, mTvAddress, mTvSupported, mTvComment, mTvDescription, mTvStatus;
	/**
	 * Filled from the "post_id" and "type" arguments; only the type value "comment" changes
	 * behaviour.
	 */
	private String mPostId, mType;
	private Button mBtBack, mBtMap;
	/**
	 * Set in onAttach; stays null only if onAttach never ran, so every use still checks it.
	 */
	private INotiListener mCallback;
	/**
	 * Null until a load succeeds; most handlers skip their work while it is null.
	 */
	private FeedObject mFeedObject;
	private ViewPager mViewPagers;
	private DBFragmentAdapter mPagerAdapter;
	/**
	 * Holds one FragmentImages page per media item, which feeds the pager adapter; cleared and
	 * nulled in onDestroy.
	 */
	private ArrayList<Fragment> mListFragments;
	private RelativeLayout mLayoutAvatar;
	/**
	 * Static, so any screen can set it; onResume consumes it once and redraws from the current
	 * mFeedObject.
	 */
	public static boolean isNeedValidate = false;

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private DBTask mDBTask;
	/**
	 * The zoom or un-zoom animation in progress, so a new one can cancel it first; nulled when a
	 * set ends or is cancelled.
	 */
	private AnimatorSet mCurrentAnimator;
	/**
	 * Platform short animation time in milliseconds, used for both zoom directions.
	 */
	private long mShortAnimationDuration;

	/**
	 * Overlay holding the expanded image, the close button and a progress bar; visible only while
	 * zoomed.
	 */
	private View mRootImg;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_home_detail_feed, container, false);
		return mRootView;
	}

	@Override
	public void onExtractData() {
		super.onExtractData();
		// Without arguments both fields stay null, and findView then skips the load entirely.
		Bundle args = getArguments();
		if (args != null) {
			mPostId = args.getString("post_id");
			mType = args.getString("type");
			DBLog.d(TAG, "===========>mType=" + mType);
		}
	}

	@Override
	public void findView() {
		// Throws ClassCastException if the host activity is not a DBFragmentActivity.
		mContext = (DBFragmentActivity) getActivity();

		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtMap = (Button) mRootView.findViewById(R.id.btn_map);
		mBtBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});
		mBtMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onShowDetailFeedInMap(mPostId);
				}
			}
		});
		mScrollView = (ScrollView) mRootView.findViewById(R.id.scrollview);
		// The content and the map button stay hidden until a post loads successfully, so a failed
		// load leaves only the back button usable.
		mScrollView.setVisibility(View.GONE);

		mBtMap.setVisibility(View.GONE);
		mTvName = (TextView) mRootView.findViewById(R.id.tv_username);
		mTvTime = (TextView) mRootView.findViewById(R.id.tv_time);
		mTvCategory = (TextView) mRootView.findViewById(R.id.tv_category);
		mTvSupported = (TextView) mRootView.findViewById(R.id.tv_supported);
		mTvComment = (TextView) mRootView.findViewById(R.id.tv_comment);
		mTvAddress = (TextView) mRootView.findViewById(R.id.tv_location);
		mTvDescription = (TextView) mRootView.findViewById(R.id.tv_description);
		mTvStatus = (TextView) mRootView.findViewById(R.id.tv_status);
		mLayoutSupport = (LinearLayout) mRootView.findViewById(R.id.layout_support);
		mLayoutComment = (LinearLayout) mRootView.findViewById(R.id.layout_comment);
		mLayoutShare = (LinearLayout) mRootView.findViewById(R.id.layout_share);
		mLayoutAvatar = (RelativeLayout) mRootView.findViewById(R.id.layout_avatar);
		mLayoutPage = (LinearLayout) mRootView.findViewById(R.id.layout_page);
		mViewPagers = (ViewPager) mRootView.findViewById(R.id.layout_images);

		mLayoutSupport.setOnClickListener(this);
		mLayoutComment.setOnClickListener(this);
		mLayoutShare.setOnClickListener(this);
		mImgSupport = (ImageView) mRootView.findViewById(R.id.img_support);
		mImgAvatar = (ImageView) mRootView.findViewById(R.id.img_avatar);
		mImgPlay = (ImageView) mRootView.findViewById(R.id.img_play);
		mImgOneViews = (ImageView) mRootView.findViewById(R.id.img_one_views);
		mImgDelete = (ImageView) mRootView.findViewById(R.id.img_delete);
		mImageView = (ImageView) mRootView.findViewById(R.id.image_view);
		mRootImg = mRootView.findViewById(R.id.root_img);

		mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		((TextView) mRootView.findViewById(R.id.tv_title_supported)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_supported)).setText(getString(R.string.title_support).toUpperCase(Locale.US));
		((TextView) mRootView.findViewById(R.id.tv_title_comment)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_comment)).setText(getString(R.string.title_comment).toUpperCase(Locale.US));
		((TextView) mRootView.findViewById(R.id.tv_title_share)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_share)).setText(getString(R.string.title_share).toUpperCase(Locale.US));

		mTvName.setTypeface(mContext.mTypeFaceBold);
		mTvCategory.setTypeface(mContext.mTypeFaceBold);
		mTvTime.setTypeface(mContext.mTypeFaceRegular);
		mTvSupported.setTypeface(mContext.mTypeFaceRegular);
		mTvComment.setTypeface(mContext.mTypeFaceRegular);
		mTvAddress.setTypeface(mContext.mTypeFaceRegular);
		mTvDescription.setTypeface(mContext.mTypeFaceRegular);
		mTvStatus.setTypeface(mContext.mTypeFaceRegular);
		// Created before the load starts, because setUpFragment appends pages to it once the data
		// arrives.
		mListFragments = new ArrayList<Fragment>();
		// A missing or empty post id means no request is made and the screen stays empty.
		if (!StringUtils.isEmptyString(mPostId)) {
			startGetInfoFeed();
		}

	}

	private void startGetInfoFeed() {
		// The listener keeps the background result in its own field, so onPostExcute can read what
		// onDoInBackground produced.
		mDBTask = new DBTask(new IDBTaskListener() {

			private ResultFeedDetailObject mResultObject;

			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {
				// The request is made with both coordinates set to 0.0.
				mResultObject = CityzenNetUtils.getDetailFeed(mContext, mPostId, SettingManager.getUserId(mContext), 0.0, 0.0);
			}

			@Override
			public void onPostExcute() {
				mContext.dimissProgressDialog();
				// A null result is shown as the generic server error; a success with no feed
				// object shows nothing and keeps the content hidden.
				if (mResultObject == null) {
					mContext.showToast(R.string.info_server_error);
				} else {
					String message = mResultObject.getMessage();
					if (mResultObject.isSuccess()) {
						mFeedObject = mResultObject.getFeedObject();
						if (mFeedObject != null) {
							// Published before setUpInfo so that other code reading the current
							// feed sees this post.
							TotalDataManager.getInstance().setCurrentNotiFeed(mFeedObject);
							setUpInfo(mFeedObject);
							mScrollView.setVisibility(View.VISIBLE);
							mBtMap.setVisibility(View.VISIBLE);
							if (!StringUtils.isEmptyString(mType)) {
								if (mType.equals("comment")) {
									onShowComment(mPostId);
								}
							}
						}
					} else {
						// A failure with an empty server message falls back to the generic server
						// error text.
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_server_error);
						}
						mContext.showToast(message);
					}
				}
			}
		});
		mDBTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isNeedValidate) {
			// Cleared before redrawing, so one raise of the flag causes exactly one refresh.
			isNeedValidate = false;
			notififyData();
		}
	}

	@Override
	public void onDestroy() {
		if (mListFragments != null) {
			mListFragments.clear();
			mListFragments = null;
		}
		if (mDBTask != null) {
			// Cancels a load that may still be running.
			mDBTask.cancel(true);
			mDBTask = null;
		}
		mFeedObject = null;
		isNeedValidate = false;
		// Clears the shared current feed so no other screen keeps reading this post after it is
		// gone.
		TotalDataManager.getInstance().setCurrentNotiFeed(null);
		super.onDestroy();
	}

	private void setUpInfo(final FeedObject mFeedObject) {
		// The parameter shadows the field of the same name; both the user name and the address are
		// URL-decoded before display.
		mTvName.setText(StringUtils.urlDecodeString(mFeedObject.getUserName()));
		Date mCurrentDate = new Date();
		// the current time is expressed in GMT+7 before comparing with the creation date
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		Date mCreatedDate = DateTimeUtils.getDateFromString(mFeedObject.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
		Date mNewCurrentDate = DateTimeUtils.getDateFromString(formatter.format(mCurrentDate), "yyyy-MM-dd HH:mm:ss");

		// Both strings go through the same pattern, so the difference is plain wall-clock seconds:
		// a creation time of 10:00:00 and a current GMT+7 time of 10:05:30 give deltaSecond 330.
		long deltaSecond = (mNewCurrentDate.getTime() - mCreatedDate.getTime()) / 1000;
		String timeAgo = DateTimeUtils.getStringTimeAgo(deltaSecond);
		mTvTime.setText(timeAgo);
		// The category is looked up by id; an unknown id leaves the label's previous text.
		CategoryObject mCategory = TotalDataManager.getInstance().getCategory(mFeedObject.getCatId());
		if (mCategory != null) {
			mTvCategory.setText(mCategory.getName());
		}
		mTvAddress.setText(StringUtils.urlDecodeString(mFeedObject.getAddress()));
		mTvDescription.setText(mFeedObject.getDescription());
		mImgSupport.setImageResource(mFeedObject.getIsLike() == 1 ? R.drawable.heart_active : R.drawable.heart_normal);
		String formatSupported = String.format(getString(R.string.format_supported), mFeedObject.getSupported());
		mTvSupported.setText(formatSupported);

		// Only counts above 1 use the plural format: 0 and 1 use format_comment, and 2 uses
		// format_comments.
		if (mFeedObject.getComment() > 1) {
			String comment = String.format(getString(R.string.format_comments), mFeedObject.getComment());
			mTvComment.setText(comment);
		} else {
			String comment = String.format(getString(R.string.format_comment), mFeedObject.getComment());
			mTvComment.setText(comment);
		}

		if (!StringUtils.isEmptyString(mFeedObject.getUserAvatar())) {
			ImageLoader.getInstance().displayImage(mFeedObject.getUserAvatar(), mImgAvatar, mContext.mAvatarOptions);
		} else {
			mImgAvatar.setImageResource(R.drawable.user_default);
		}
		mImgPlay.setImageResource(mFeedObject.getTypeMedia().equalsIgnoreCase("movie") ? R.drawable.icon_video : R.drawable.big_camera);
		// The button appears for the post's own author or for any "contractor" user. A contractor
		// gets the edit icon and the status dialog, while everyone else gets the delete icon and a
		// confirmation dialog.
		mImgDelete.setVisibility(mFeedObject.getUserId().equals(SettingManager.getUserId(mContext)) || SettingManager.getUserType(mContext).equals("contractor") ? View.VISIBLE : View.GONE);
		mImgDelete.setImageResource(SettingManager.getUserType(mContext).equals("contractor") ? R.drawable.ic_edit : R.drawable.ic_delete);
		mImgDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!SettingManager.getUserType(mContext).equals("contractor")) {
					showDiaglogPostSelected(mFeedObject);
				} else {
					showDiaglogEditIssue();
				}
			}
		});
		updateStatus();
		ArrayList<String> listMediaUrls = mFeedObject.getListMedias();
		// With no media the image area is left untouched.
		if (listMediaUrls != null && listMediaUrls.size() > 0) {
			if (mFeedObject.getTypeMedia().equalsIgnoreCase("movie")) {
				// A movie shows only its thumbnail, with the video flag set, so a tap plays the
				// first media URL.
				addImageItem(mFeedObject.getThumb(), 0, true);
			} else {
				// A last index above zero means two or more images, shown in the pager with page
				// dots. A single image goes to mImgOneViews
				// instead, and a movie always shows only its thumbnail.
				int lastIndex = listMediaUrls.size() - 1;
				if (lastIndex > 0) {
					mImgOneViews.setVisibility(View.GONE);
					setUpFragment();
				} else {
					mImgOneViews.setVisibility(View.VISIBLE);
					addImageItem(listMediaUrls.get(0), 0, false);
				}

			}

		}
	}

	/**
	 * Builds one FragmentImages page and one dot per media item of mFeedObject. Dots are 10dp wide
	 * with a 5dp gap after the first, and only the first starts out red.
	 */
	public void setUpFragment() {
		int size = mFeedObject.getListMedias().size();
		for (int i = 0; i < size; i++) {
			Bundle mBundle1 = new Bundle();
			// Each page gets the post id and its own position instead of a URL.
			mBundle1.putString("index_feed", mPostId);
			mBundle1.putInt("index_image", i);
			Fragment mFragment = Fragment.instantiate(mContext, FragmentImages.class.getName(), mBundle1);
			mListFragments.add(mFragment);
			ImageView mImageView = new ImageView(mContext);
			int width = (int) ResolutionUtils.convertDpToPixel(mContext, 10);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, width);
			if (i != 0) {
				mLayoutParams.leftMargin = (int) ResolutionUtils.convertDpToPixel(mContext, 5);
				mImageView.setImageResource(R.drawable.circle_alpha_blue);
			} else {
				mImageView.setImageResource(R.drawable.circle_red);
			}
			mLayoutPage.addView(mImageView, mLayoutParams);
		}

		// Built once, after all pages exist; setUpInfo calls this only when there are at least two
		// images.
		mPagerAdapter = new DBFragmentAdapter(getChildFragmentManager(), mListFragments);
		mViewPagers.setAdapter(mPagerAdapter);
		mViewPagers.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Repaints every dot, making the selected one red and the rest alpha blue; this
				// relies on dot i matching page i, as added in the loop above.
				int count = mLayoutPage.getChildCount();
				for (int i = 0; i < count; i++) {
					ImageView mImgView = (ImageView) mLayoutPage.getChildAt(i);
					if (position != i) {
						mImgView.setImageResource(R.drawable.circle_alpha_blue);
					} else {
						mImgView.setImageResource(R.drawable.circle_red);
					}
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void addImageItem(final String url, final int index, boolean isVideo) {
		// An empty URL returns early, so the view gets neither an image nor a click listener.
		if (StringUtils.isEmptyString(url)) {
			return;
		}
		// Always loads into mImgOneViews; index matters only when the zoom is opened from this
		// view.
		ImageLoader.getInstance().displayImage(url, mImgOneViews, mContext.mImgFeedOptions);
		if (!isVideo) {
			mImgOneViews.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					zoomImageFromThumb(mImgOneViews, index);
				}
			});
		} else {
			mImgOneViews.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (mFeedObject != null) {
							String videoUrl = mFeedObject.getListMedias().get(0);
							DBLog.d(TAG, "=================>videoUrl=" + videoUrl);
							Intent tostart = new Intent(Intent.ACTION_VIEW);
							tostart.setDataAndType(Uri.parse(videoUrl), "video/*");
							startActivity(tostart);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

	}

	@Override
	public void onClick(View v) {

		// Shared handler for the support, comment and share layouts, told apart by view id.
		switch (v.getId()) {
		case R.id.layout_comment:
			onShowComment(mPostId);
			break;
		case R.id.layout_support:
			if (mFeedObject != null) {
				// An isLike of 0 means not yet supported, so the tap likes; any other value
				// unlikes. After the action, its callback passes mFeedObject's supported count to
				// TotalDataManager and then redraws.
				if (mFeedObject.getIsLike() == 0) {
					ProcessActionUtils.likeFeed(mContext, mFeedObject, new IDBCallback() {

						@Override
						public void onAction() {
							TotalDataManager.getInstance().updateNumberLikeFeedObject(mPostId, mFeedObject.getSupported());
							notififyData();

						}
					});
				} else {
					ProcessActionUtils.unLikeFeed(mContext, mFeedObject, new IDBCallback() {

						@Override
						public void onAction() {
							TotalDataManager.getInstance().updateNumberLikeFeedObject(mPostId, mFeedObject.getSupported());
							notififyData();
						}
					});
				}
			}
			break;
		case R.id.layout_share:
			if (mFeedObject != null) {
				showDiaglogShare(mFeedObject);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The chosen item maps to a share type passed to the host: item 0 gives 2, item 1 gives 3, and
	 * any other item gives 0.
	 */
	private void showDiaglogShare(final FeedObject mFeedObject) {
		AlertDialog mDialog = new AlertDialog.Builder(mContext).setTitle(R.string.title_share).setItems(R.array.list_share, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int type = 0;
				if (which == 0) {
					type = 2;
				} else if (which == 1) {
					type = 3;
				}
				if (mCallback != null) {
					mCallback.onShare(mFeedObject, type);
				}
			}
		}).setPositiveButton(mContext.getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create();
		mDialog.show();
	}

	public void onShowComment(String posId) {
		if (mCallback != null) {
			// Passes a fixed tag, a position of -1, the post id and the current comment count to
			// the host.
			mCallback.onShowDetailComment("TAG_NOTI_DETAIL_FEED", -1, posId, mFeedObject.getComment());
		}
	}

	/**
	 * Raises the static flags of other screens so they refresh when they next act on them; this
	 * screen's own flag is not touched.
	 */
	private void updateTotalScreen() {
		FragmentMapHome.isNeedUpdate = true;
		FragmentHomeFeed.isNeedValidate = true;
		FragmentDetailFeed.isNeedValidate = true;
		FragmentDetailFeedInMap.isNeedValidate = true;
	}

	/**
	 * Redraws the counters, the heart and the status from mFeedObject without reloading; before a
	 * load it does nothing. It then flags the other screens.
	 */
	public void notififyData() {
		if (mFeedObject != null) {
			String formatSupported = String.format(getString(R.string.format_supported), mFeedObject.getSupported());
			mTvSupported.setText(formatSupported);

			if (mFeedObject.getComment() > 1) {
				String comment = String.format(getString(R.string.format_comments), mFeedObject.getComment());
				mTvComment.setText(comment);
			} else {
				String comment = String.format(getString(R.string.format_comment), mFeedObject.getComment());
				mTvComment.setText(comment);
			}
			// The heart shows as normal only when isLike is exactly 0.
			mImgSupport.setImageResource(mFeedObject.getIsLike() == 0 ? R.drawable.heart_normal : R.drawable.heart_active);
			updateStatus();
			updateTotalScreen();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with ClassCastException if the host does not implement INotiListener.
			mCallback = (INotiListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IHomeListener");
		}
	}

	public void zoomImageFromThumb(final View thumbView, int index) {

		// Cancels any zoom still running so that two animation sets never drive the same view.
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}
		if (mFeedObject == null) {
			return;
		}
		ArrayList<String> listMediaUrls = mFeedObject.getListMedias();
		if (listMediaUrls == null || listMediaUrls.size() == 0) {
			return;
		}
		// index comes from the caller; the single-image path always passes 0.
		final String imageUrl = listMediaUrls.get(index);
		final ImageView expandedImageView = mImageView;
		// Clears the previous image and listeners, because the overlay view is reused for every
		// zoom.
		expandedImageView.setImageDrawable(null);
		mRootImg.findViewById(R.id.btn_close).setOnClickListener(null);
		expandedImageView.setOnClickListener(null);

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		thumbView.getGlobalVisibleRect(startBounds);
		mRootView.getGlobalVisibleRect(finalBounds, globalOffset);
		// Both rectangles are moved into coordinates relative to mRootView's top-left, so they
		// share one origin for the X/Y animation.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// keep the aspect ratio of the final bounds while scaling from the thumbnail
		float startScale;
		// Widens the thumbnail bounds to the final aspect ratio. For a 1080x1920 final and a
		// 300x300 thumbnail, 0.5625 is not above 1.0, so the else branch runs: startScale =
		// 300/1080 ≈ 0.278, startHeight ≈ 533, deltaHeight ≈ 116.7. top and bottom each move out
		// by 116 after int truncation.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		// Hides the thumbnail so that the expanding view appears to replace it.
		thumbView.setAlpha(0f);
		// findViewById matches the view's own id first, so this returns mRootImg itself.
		mRootImg.findViewById(R.id.root_img).setVisibility(View.VISIBLE);
		mRootImg.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

		// Top-left pivots let the scale grow from the same corner that the X/Y animation
		// positions.
		expandedImageView.setPivotX(0f);
		expandedImageView.setPivotY(0f);

		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left)).with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		// The full image is requested only when the expand ends or is cancelled; the progress bar
		// is hidden only in onLoadingComplete.
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
				ImageLoader.getInstance().displayImage(imageUrl, expandedImageView, mContext.mImgFeedOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						mRootImg.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					}
				});

			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
				ImageLoader.getInstance().displayImage(imageUrl, expandedImageView, mContext.mImgFeedOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						mRootImg.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					}
				});

			}
		});
		set.start();
		// Stored so that a tap or the close button can cancel it.
		mCurrentAnimator = set;
		// A final copy of startScale, so the listeners below can capture it.
		final float startScaleFinal = startScale;
		// Tapping the expanded image animates it back to the thumbnail bounds. Cancelling the
		// forward set here still runs its onAnimationCancel, which starts the image load.
		expandedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}
				AnimatorSet set = new AnimatorSet();
				set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// On both end and cancel, the thumbnail is made visible again and the
						// overlay is hidden.
						thumbView.setAlpha(1f);
						mRootImg.findViewById(R.id.root_img).setVisibility(View.GONE);
						expandedImageView.setOnKeyListener(null);
						mCurrentAnimator = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						mRootImg.findViewById(R.id.root_img).setVisibility(View.GONE);
						expandedImageView.setOnKeyListener(null);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		});
		// The close button runs the same collapse as tapping the image.
		mRootImg.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}
				AnimatorSet set = new AnimatorSet();
				set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						mRootImg.findViewById(R.id.root_img).setVisibility(View.GONE);
						expandedImageView.setOnKeyListener(null);
						mCurrentAnimator = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						mRootImg.findViewById(R.id.root_img).setVisibility(View.GONE);
						expandedImageView.setOnKeyListener(null);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		});
	}

	public void showDiaglogPostSelected(final FeedObject mFeedObject) {

		Dialog mDialog = AlertDialogUtils.createFullDialog(mContext, -1, R.string.title_warning, R.string.title_ok, R.string.title_cancel, R.string.info_delete_feed,
				new AlertDialogUtils.IOnDialogListener() {

					@Override
					public void onClickButtonPositive() {
						// Only the positive button acts; the negative button just closes the
						// dialog.
						deletePost(mFeedObject);
					}

					@Override
					public void onClickButtonNegative() {
					}
				});
		mDialog.show();
	}

	private void deletePost(final FeedObject mFeedObject) {
		// Runs only once the delete action calls back. It removes the post from shared data,
		// clears the current feed, flags the other screens and leaves this screen.
		ProcessActionUtils.deletePost(mContext, mFeedObject, new IDBCallback() {

			@Override
			public void onAction() {
				TotalDataManager.getInstance().removeFeedHasId(mFeedObject.getId());
				TotalDataManager.getInstance().setCurrentNotiFeed(null);
				updateTotalScreen();
				mContext.backStack(null);
			}
		});
	}

	/**
	 * Status codes "0" to "4" map to new, open, pending, resolve and closed, each colouring the
	 * label and the avatar band the same way. An unknown code leaves both as they were, an empty
	 * one hides the label and any other shows it.
	 */
	private void updateStatus() {
		if (mFeedObject == null) {
			return;
		}
		String status = mFeedObject.getStatus();
		if (!StringUtils.isEmptyString(status)) {
			mTvStatus.setVisibility(View.VISIBLE);
			if (status.equals("0")) {
				mTvStatus.setBackgroundColor(getResources().getColor(R.color.violet_new));
				mTvStatus.setText(R.string.title_new);
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.violet_new));
			} else if (status.equals("1")) {
				mTvStatus.setText(R.string.title_open);
				mTvStatus.setBackgroundColor(getResources().getColor(R.color.orange_open));
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.orange_open));
			} else if (status.equals("2")) {
				mTvStatus.setText(R.string.title_pending);
				mTvStatus.setBackgroundColor(getResources().getColor(R.color.grey_pending));
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.grey_pending));
			} else if (status.equals("3")) {
				mTvStatus.setText(R.string.title_resolve);
				mTvStatus.setBackgroundColor(getResources().getColor(R.color.blue_resolve));
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.blue_resolve));
			} else if (status.equals("4")) {
				mTvStatus.setText(R.string.title_closed);
				mTvStatus.setBackgroundColor(getResources().getColor(R.color.red_close));
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.red_close));
			}
		} else {
			mTvStatus.setVisibility(View.GONE);
		}
	}

	private void showDiaglogEditIssue() {
		// The list position maps directly to status codes "0" to "4"; any other position would
		// send an empty status. The callback redraws through notififyData, which reruns
		// updateStatus.
		AlertDialog mDialog = new AlertDialog.Builder(mContext).setTitle(R.string.title_set_status).setItems(R.array.list_status, new DialogInterface.OnClickListener() {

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
				ProcessActionUtils.updateStatus(mContext, mFeedObject, status, new IDBCallback() {

					@Override
					public void onAction() {
						notififyData();
					}
				});

			}
		}).setPositiveButton(mContext.getString(R.string.title_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create();
		mDialog.show();
	}
}
