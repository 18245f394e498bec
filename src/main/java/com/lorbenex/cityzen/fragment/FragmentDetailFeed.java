/*
 * Shows one cached post and lets the user act on it. onCreateView runs onExtractData, which reads
 * "post_id", and then findView, which binds the views and fetches the FeedObject from
 * TotalDataManager without a network call; setUpInfo then fills the screen. Support, status and
 * delete go through ProcessActionUtils with callbacks. Support and status callbacks call
 * notififyData, which redraws the counts and passes the change on through updateTotalScreen. The
 * delete callback drops the post from the cache, calls updateTotalScreen and pops this screen.
 * Navigation to map, comments and share goes through IHomeListener, obtained in onAttach. Tapping
 * an image opens a zoom overlay driven by mCurrentAnimator.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.abtractclass.fragment.DBFragmentAdapter;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IHomeListener;
import com.lorbenex.cityzen.dataMng.ProcessActionUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.dialog.utils.AlertDialogUtils;
import com.lorbenex.net.task.IDBCallback;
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

/**
 * Detail of a post of the Home and Map tabs. The post comes from TotalDataManager's feed list;
 * otherwise it works as FragmentNotificationDetailFeed.
 */
public class FragmentDetailFeed extends DBFragment implements ICityzenConstants, View.OnClickListener {
	public static final String TAG = FragmentDetailFeed.class.getSimpleName();
	/**
	 * The host activity, set in findView; toasts, dialogs, image options and backStack all go
	 * through it.
	 */
	private DBFragmentActivity mContext;

	private LinearLayout mLayoutPage;
	/**
	 * mImgOneViews shows a single image or video thumbnail, mImgDelete doubles as the contractor's
	 * edit icon, and mImageView is the enlarged image in the zoom overlay.
	 */
	private ImageView mImgSupport, mImgAvatar, mImgPlay, mImgOneViews, mImgDelete, mImageView;
	private TextView mTvName, mTvTime, mTvCategory, mTvAddress, mTvSupported, mTvComment, mTvDescription, mTvStatus;
	private String mPostId;
	private IHomeListener mCallback;
	private FeedObject mFeedObject;
	private ViewPager mViewPagers;
	private RelativeLayout mLayoutAvatar;
	/**
	 * Static, so it is shared by every instance; other screens set it, and onResume clears it and
	 * refreshes.
	 */
	public static boolean isNeedValidate = false;

	/**
	 * The zoom animation currently running, kept so that a new zoom or a close can cancel it
	 * first.
	 */
	private AnimatorSet mCurrentAnimator;
	private long mShortAnimationDuration;

	/**
	 * Overlay holding the enlarged image, its progress bar and btn_close; it is visible only while
	 * zoomed.
	 */
	private View mRootImg;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_detail_feed, container, false);
	}

	@Override
	public void onExtractData() {
		super.onExtractData();
		// Unlike the base method, this one needs arguments, so the fragment must be created with a
		// Bundle holding "post_id".
		mPostId = getArguments().getString("post_id");
	}

	@Override
	public void findView() {
		// findView runs from onCreateView, after onAttach, so the activity is available here.
		mContext = (DBFragmentActivity) getActivity();

		mRootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the most recently registered fragment, which is meant to be this screen.
				mContext.backStack(null);
			}
		});
		mRootView.findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onShowDetailFeedInMap(mPostId);
			}
		});
		mTvName = (TextView) mRootView.findViewById(R.id.tv_username);
		mTvTime = (TextView) mRootView.findViewById(R.id.tv_time);
		mTvCategory = (TextView) mRootView.findViewById(R.id.tv_category);
		mTvSupported = (TextView) mRootView.findViewById(R.id.tv_supported);
		mTvComment = (TextView) mRootView.findViewById(R.id.tv_comment);
		mTvAddress = (TextView) mRootView.findViewById(R.id.tv_location);
		mTvDescription = (TextView) mRootView.findViewById(R.id.tv_description);
		mTvStatus = (TextView) mRootView.findViewById(R.id.tv_status);
		mLayoutAvatar = (RelativeLayout) mRootView.findViewById(R.id.layout_avatar);
		mLayoutPage = (LinearLayout) mRootView.findViewById(R.id.layout_page);
		mViewPagers = (ViewPager) mRootView.findViewById(R.id.layout_images);

		mRootView.findViewById(R.id.layout_support).setOnClickListener(this);
		mRootView.findViewById(R.id.layout_comment).setOnClickListener(this);
		mRootView.findViewById(R.id.layout_share).setOnClickListener(this);
		mImgSupport = (ImageView) mRootView.findViewById(R.id.img_support);
		mImgAvatar = (ImageView) mRootView.findViewById(R.id.img_avatar);
		mImgPlay = (ImageView) mRootView.findViewById(R.id.img_play);
		mImgOneViews = (ImageView) mRootView.findViewById(R.id.img_one_views);
		mImgDelete = (ImageView) mRootView.findViewById(R.id.img_delete);
		mImageView = (ImageView) mRootView.findViewById(R.id.image_view);
		mRootImg = mRootView.findViewById(R.id.root_img);

		// The platform's short animation time, used for both zooming in and zooming out.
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

		// If the post is no longer cached, for example after a delete elsewhere, the screen shows
		// a toast and removes itself.
		mFeedObject = TotalDataManager.getInstance().getFeedObject(mPostId);
		if (mFeedObject != null) {
			setUpInfo();
		} else {
			mContext.showToast(R.string.info_feed_error);
			mContext.backStack(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before refreshing so that a single flag set by another screen causes a single
		// redraw.
		if (isNeedValidate) {
			isNeedValidate = false;
			notififyData();
		}
	}

	@Override
	public void onDestroy() {
		// A support or status reply that comes after the screen is gone then skips notififyData.
		mFeedObject = null;
		super.onDestroy();
	}

	private void setUpInfo() {
		mTvName.setText(StringUtils.urlDecodeString(mFeedObject.getUserName()));
		// the current time is expressed in GMT+7 before comparing with the creation date
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		// Reparsing the formatted string gives a Date that can be subtracted from the post's date;
		// a 90000 ms gap, for example, is shown as 90 s.
		Date mNewCurrentDate = DateTimeUtils.getDateFromString(formatter.format(new Date()), "yyyy-MM-dd HH:mm:ss");
		mTvTime.setText(DateTimeUtils.getStringTimeAgo((mNewCurrentDate.getTime() - mFeedObject.getDate().getTime()) / 1000));
		CategoryObject mCategory = mFeedObject.getCategoryObject();
		// Without a category the label keeps its layout text.
		if (mCategory != null) {
			mTvCategory.setText(mCategory.getName());
		}
		mTvAddress.setText(StringUtils.urlDecodeString(mFeedObject.getAddress()));
		mTvDescription.setText(mFeedObject.getDescription());

		if (!StringUtils.isEmptyString(mFeedObject.getUserAvatar())) {
			ImageLoader.getInstance().displayImage(mFeedObject.getUserAvatar(), mImgAvatar, mContext.mAvatarOptions);
		} else {
			mImgAvatar.setImageResource(R.drawable.user_default);
		}
		// A media type of "movie", in any case, gets the video icon; any other type gets the
		// camera icon.
		mImgPlay.setImageResource(mFeedObject.getTypeMedia().equalsIgnoreCase("movie") ? R.drawable.icon_video : R.drawable.big_camera);
		// Contractors get the edit icon, which opens the status dialog; the owner gets delete.
		final boolean isContractor = SettingManager.getUserType(mContext).equals("contractor");
		// Shown to the post's owner (their user id matches the saved one) and to any contractor;
		// every other user sees neither icon.
		mImgDelete.setVisibility(mFeedObject.getUserId().equals(SettingManager.getUserId(mContext)) || isContractor ? View.VISIBLE : View.GONE);
		mImgDelete.setImageResource(isContractor ? R.drawable.ic_edit : R.drawable.ic_delete);
		mImgDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isContractor) {
					showDiaglogPostSelected();
				} else {
					showDiaglogEditIssue();
				}
			}
		});
		// Draws the counts, the support heart and the status label.
		showCounts();
		ArrayList<String> listMediaUrls = mFeedObject.getListMedias();
		// A movie shows its thumbnail alone, several images get the pager with dots, and one image
		// fills the single view; an empty or null list leaves the media area as the layout defines
		// it.
		if (listMediaUrls != null && listMediaUrls.size() > 0) {
			if (mFeedObject.getTypeMedia().equalsIgnoreCase("movie")) {
				// For a movie, the thumbnail is shown and a tap plays the first media URL.
				addImageItem(mFeedObject.getThumb(), 0, true);
			} else if (listMediaUrls.size() > 1) {
				mImgOneViews.setVisibility(View.GONE);
				setUpFragment();
			} else {
				mImgOneViews.setVisibility(View.VISIBLE);
				addImageItem(listMediaUrls.get(0), 0, false);
			}
		}
	}

	/**
	 * One FragmentImages page and one page dot per image; the first dot starts out red.
	 */
	private void setUpFragment() {
		ArrayList<Fragment> mListFragments = new ArrayList<Fragment>();
		int size = mFeedObject.getListMedias().size();
		for (int i = 0; i < size; i++) {
			Bundle mBundle1 = new Bundle();
			// Each page gets the post id and its own image index.
			mBundle1.putString("index_feed", mPostId);
			mBundle1.putInt("index_image", i);
			mListFragments.add(Fragment.instantiate(mContext, FragmentImages.class.getName(), mBundle1));
			ImageView mImageView = new ImageView(mContext);
			// Dots are 10 dp square, with a 5 dp left margin on every dot after the first.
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

		// The pages live inside this fragment's view, so they belong to the child fragment
		// manager.
		mViewPagers.setAdapter(new DBFragmentAdapter(getChildFragmentManager(), mListFragments));
		mViewPagers.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// For example, with three dots and page 1 selected, dot 1 turns red and dots 0 and
				// 2 turn blue.
				int count = mLayoutPage.getChildCount();
				for (int i = 0; i < count; i++) {
					((ImageView) mLayoutPage.getChildAt(i)).setImageResource(position != i ? R.drawable.circle_alpha_blue : R.drawable.circle_red);
				}
			}
		});
	}

	private void addImageItem(final String url, final int index, final boolean isVideo) {
		// An empty URL leaves the view without an image or a click action.
		if (StringUtils.isEmptyString(url)) {
			return;
		}
		ImageLoader.getInstance().displayImage(url, mImgOneViews, mContext.mImgFeedOptions);
		mImgOneViews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isVideo) {
					zoomImageFromThumb(mImgOneViews, index);
				} else {
					try {
						Intent tostart = new Intent(Intent.ACTION_VIEW);
						tostart.setDataAndType(Uri.parse(mFeedObject.getListMedias().get(0)), "video/*");
						startActivity(tostart);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_comment:
			// The tag this screen was added with (home or map) is where the comments return.
			mCallback.onShowDetailComment(getTag(), -1, mPostId, mFeedObject.getComment());
			break;
		case R.id.layout_support:
			// Like and unlike share this callback, so either reply redraws this screen and
			// propagates the change.
			IDBCallback mRefresh = new IDBCallback() {

				@Override
				public void onAction() {
					notififyData();
				}
			};
			// An isLike of 0 means not yet supported, so a tap adds support; any other value
			// removes it.
			if (mFeedObject.getIsLike() == 0) {
				ProcessActionUtils.likeFeed(mContext, mFeedObject, mRefresh);
			} else {
				ProcessActionUtils.unLikeFeed(mContext, mFeedObject, mRefresh);
			}
			break;
		case R.id.layout_share:
			showDiaglogShare();
			break;
		default:
			break;
		}
	}

	private void showDiaglogShare() {
		// Picking an item calls onShare, and the positive button only cancels.
		new AlertDialog.Builder(mContext).setTitle(R.string.title_share).setItems(R.array.list_share, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// List positions 0 and 1 map to share types 2 and 3.
				mCallback.onShare(mFeedObject, which == 0 ? 2 : 3);
			}
		}).setPositiveButton(mContext.getString(R.string.title_cancel), null).create().show();
	}

	/**
	 * Refreshes the screen that a fragment with these arguments was opened from, where that
	 * screen has a notififyData, then sets the static refresh flags of the other map and feed
	 * screens so they show the changed post when they next resume; FragmentListComment uses it
	 * too.
	 */
	static void updateTotalScreen(DBFragmentActivity mContext, Bundle mArguments) {
		// Found through the "id_fragment"/"name_fragment" arguments this fragment was opened with.
		Fragment mParent = mContext.getLocalParentFragment(mArguments);
		// Only these five screen types are refreshed directly; any other parent relies on the
		// flags below.
		if (mParent instanceof FragmentHomeFeed) {
			((FragmentHomeFeed) mParent).notififyData();
		} else if (mParent instanceof FragmentDetailFeed) {
			((FragmentDetailFeed) mParent).notififyData();
		} else if (mParent instanceof FragmentDetailFeedInMap) {
			((FragmentDetailFeedInMap) mParent).notififyData();
		} else if (mParent instanceof FragmentNotificationDetailFeed) {
			((FragmentNotificationDetailFeed) mParent).notififyData();
		} else if (mParent instanceof FragmentNotificationDetailFeedInMap) {
			((FragmentNotificationDetailFeedInMap) mParent).notififyData();
		}
		// Each flag is picked up by its screen when that screen next resumes.
		FragmentMapHome.isNeedUpdate = true;
		FragmentHomeFeed.isNeedValidate = true;
		FragmentDetailFeedInMap.isNeedValidate = true;
		FragmentNotificationDetailFeed.isNeedValidate = true;
		FragmentNotificationDetailFeedInMap.isNeedValidate = true;
	}

	public void notififyData() {
		// mFeedObject is null after onDestroy or when the post was missing, and then nothing is
		// redrawn.
		if (mFeedObject != null) {
			showCounts();
			updateTotalScreen(mContext, getArguments());
		}
	}

	private void showCounts() {
		// format_supported receives the support count.
		mTvSupported.setText(String.format(getString(R.string.format_supported), mFeedObject.getSupported()));
		// The plural format is used only for counts above one.
		mTvComment.setText(String.format(getString(mFeedObject.getComment() > 1 ? R.string.format_comments : R.string.format_comment), mFeedObject.getComment()));
		// The heart is filled only when the post is supported.
		mImgSupport.setImageResource(mFeedObject.getIsLike() == 0 ? R.drawable.heart_normal : R.drawable.heart_active);
		updateStatus();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not an IHomeListener fails at attach time with a message naming the
		// activity, rather than later at the first click.
		try {
			mCallback = (IHomeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IHomeListener");
		}
	}

	/**
	 * Opens the image at index of the post in the full-screen overlay, animating from the
	 * thumbnail's on-screen bounds; a tap on the image or on btn_close animates it back.
	 */
	public void zoomImageFromThumb(final View thumbView, int index) {
		// Stops any zoom already running before a new one starts.
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}
		final String imageUrl = mFeedObject.getListMedias().get(index);
		final ImageView expandedImageView = mImageView;
		// Cleared so the previous image does not appear while the new one loads.
		expandedImageView.setImageDrawable(null);

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		// Both rects are made local to the root view, matching the X and Y the animators set.
		thumbView.getGlobalVisibleRect(startBounds);
		// globalOffset receives the root view's screen position, used to shift both rects.
		mRootView.getGlobalVisibleRect(finalBounds, globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// The start bounds are widened on one axis to the aspect ratio of the final bounds.
		float startScale;
		// For example, with final bounds of 1080 x 1920 and a 400 x 300 thumbnail, the final ratio
		// (0.5625) is not above the thumbnail's (1.333), so startScale = 400 / 1080 ≈ 0.370 and
		// the start bounds grow by (0.370 × 1920 − 300) / 2 ≈ 205.6 px at both top and bottom.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float deltaWidth = (startScale * finalBounds.width() - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float deltaHeight = (startScale * finalBounds.height() - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		// The thumbnail is hidden so that the overlay image appears to grow out of it.
		thumbView.setAlpha(0f);
		mRootImg.setVisibility(View.VISIBLE);
		mRootImg.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		// Scaling pivots on the top-left corner, so X and Y place that corner exactly on the
		// bounds used above.
		expandedImageView.setPivotX(0f);
		expandedImageView.setPivotY(0f);

		AnimatorSet set = new AnimatorSet();
		// Position and scale animate together from the thumbnail bounds to the full root bounds.
		set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left)).with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// also runs after a cancel
				mCurrentAnimator = null;
				// The full image loads only after the zoom ends, and the progress bar hides once
				// loading completes.
				ImageLoader.getInstance().displayImage(imageUrl, expandedImageView, mContext.mImgFeedOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						mRootImg.findViewById(R.id.progressBar1).setVisibility(View.GONE);
					}
				});
			}
		});
		set.start();
		// Stored so that a close or a new zoom can cancel it.
		mCurrentAnimator = set;
		// Copied into a final local for use in the anonymous close listener.
		final float startScaleFinal = startScale;
		View.OnClickListener mCloseListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}
				AnimatorSet set = new AnimatorSet();
				// Single-value animators start from the view's current values, so closing during
				// the open animation returns smoothly to the thumbnail's bounds and scale.
				set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Restores the thumbnail and hides the overlay once the image is back in
						// place.
						thumbView.setAlpha(1f);
						mRootImg.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		};
		expandedImageView.setOnClickListener(mCloseListener);
		// Tapping the image and pressing btn_close both close the overlay.
		mRootImg.findViewById(R.id.btn_close).setOnClickListener(mCloseListener);
	}

	private void showDiaglogPostSelected() {
		Dialog mDialog = AlertDialogUtils.createFullDialog(mContext, -1, R.string.title_warning, R.string.title_ok, R.string.title_cancel, R.string.info_delete_feed,
				new AlertDialogUtils.IOnDialogListener() {

					@Override
					public void onClickButtonPositive() {
						// Captured before the call, so the callback removes the post that was
						// shown at the time of the tap.
						final FeedObject mDeleteFeed = mFeedObject;
						ProcessActionUtils.deletePost(mContext, mDeleteFeed, new IDBCallback() {

							@Override
							public void onAction() {
								// The post is dropped from the cache, the parent and flagged
								// screens are updated, and then this screen pops itself.
								TotalDataManager.getInstance().removeFeedHasId(mDeleteFeed.getId());
								updateTotalScreen(mContext, getArguments());
								mContext.backStack(null);
							}
						});
					}

					@Override
					public void onClickButtonNegative() {
					}
				});
		mDialog.show();
	}

	/**
	 * Status codes "0" to "4" (new, open, pending, resolve, closed) colour the label and the
	 * avatar band; an empty code hides the label.
	 */
	private void updateStatus() {
		String status = mFeedObject.getStatus();
		if (StringUtils.isEmptyString(status)) {
			mTvStatus.setVisibility(View.GONE);
			return;
		}
		mTvStatus.setVisibility(View.VISIBLE);
		// The two arrays are parallel: a code n uses titles[n] and colors[n], so "3" shows
		// title_resolve on blue_resolve; a code outside "0" to "4" leaves the label's earlier text
		// and colours.
		int[] titles = { R.string.title_new, R.string.title_open, R.string.title_pending, R.string.title_resolve, R.string.title_closed };
		int[] colors = { R.color.violet_new, R.color.orange_open, R.color.grey_pending, R.color.blue_resolve, R.color.red_close };
		for (int i = 0; i < titles.length; i++) {
			if (status.equals(String.valueOf(i))) {
				mTvStatus.setText(titles[i]);
				mTvStatus.setBackgroundColor(getResources().getColor(colors[i]));
				mLayoutAvatar.setBackgroundColor(getResources().getColor(colors[i]));
			}
		}
	}

	private void showDiaglogEditIssue() {
		// Any pick sends the new status, and the reply redraws the screen and propagates the
		// change through notififyData.
		new AlertDialog.Builder(mContext).setTitle(R.string.title_set_status).setItems(R.array.list_status, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// List position n sends status code "n".
				ProcessActionUtils.updateStatus(mContext, mFeedObject, String.valueOf(which), new IDBCallback() {

					@Override
					public void onAction() {
						notififyData();
					}
				});
			}
		}).setPositiveButton(mContext.getString(R.string.title_cancel), null).create().show();
	}
}
