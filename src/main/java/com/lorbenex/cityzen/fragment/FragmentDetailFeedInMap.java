/*
 * Shows one feed post's details in a header above a Google map. The map view that
 * SupportMapFragment creates is placed inside this fragment's own layout, with a single custom
 * marker at the post's coordinates. Arguments are read once in onStart: the post id, plus a
 * fragment id or tag used to find the screen to refresh or return to. findView then looks the post
 * up in TotalDataManager, fills the views and sets up the map. Support, comment, share and status
 * actions go through ProcessActionUtils or the IHomeListener host, and their callbacks run
 * notififyData to refresh counts and flag other screens. The map view is detached in onPause and
 * re-attached in onResume, tracked by isAddedMap.
 */
package com.lorbenex.cityzen.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorbenex.abtractclass.fragment.IDBFragmentConstants;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IHomeListener;
import com.lorbenex.cityzen.dataMng.ProcessActionUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.DateTimeUtils;
import com.lorbenex.utils.ResolutionUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentDetailFeedInMap extends SupportMapFragment implements
		ICityzenConstants, View.OnClickListener, IDBFragmentConstants {

	public static final String TAG = FragmentDetailFeedInMap.class
			.getSimpleName();
	/**
	 * Static, so it is shared by every instance. Other screens set it to ask for notififyData on
	 * the next onResume, and it is cleared there and in onDestroy.
	 */
	public static boolean isNeedValidate = false;
	private RelativeLayout mRootView;
	private DBFragmentActivity mContext;

	private ImageView mImgSupport;
	private ImageView mImgAvatar;
	private LinearLayout mLayoutComment;
	private LinearLayout mLayoutShare;

	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvCategory;
	private TextView mTvSupported;

	private TextView mTvComment;
	private TextView mTvAddress;
	private TextView mTvDescription;
	private RelativeLayout mRootLayoutMap;
	private ImageView mImgEdit;
	private RelativeLayout mLayoutEdit;
	private LinearLayout mLayoutSupport;

	private FeedObject mFeedObject;
	private String mNameFragment;
	private int mIdFragment;
	private String mPostId;
	private RelativeLayout mLayoutAvatar;

	private IHomeListener mCallback;

	private Paint mPaintBitmap;

	private View mSupportMapView;
	/**
	 * True while mSupportMapView is a child of mRootLayoutMap. It guards every addView, since
	 * adding a view that already has a parent throws IllegalStateException.
	 */
	private boolean isAddedMap;

	private Button mBtBack;

	private ImageView mFakeImageView;

	/**
	 * Makes onStart read arguments and bind views only the first time, so a stop/start cycle does
	 * not rebind listeners or rebuild the marker.
	 */
	private boolean isFindView;

	/**
	 * Marker icon built by createDrawableFromView. setUpMap recycles it before clearing the map.
	 */
	protected Bitmap mBitmap;

	@SuppressLint("NewApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map view created by SupportMapFragment is placed inside our own layout
		mSupportMapView = super.onCreateView(inflater, container,
				savedInstanceState);
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		mRootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_detail_feed_in_map, container, false);
		mRootLayoutMap = (RelativeLayout) mRootView
				.findViewById(R.id.layout_root);
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The map fills layout_root below the header view.
		mLayoutParams.addRule(RelativeLayout.BELOW, R.id.layout_header);
		mSupportMapView.setLayoutParams(mLayoutParams);

		if (!isAddedMap) {
			isAddedMap = true;
			// Index 0 makes the map the first child drawn, so the header and other siblings are
			// drawn on top of it.
			mRootLayoutMap.addView(mSupportMapView, 0);
		}

		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isFindView) {
			isFindView = true;
			// If there are no arguments, mPostId stays null and findView binds views but loads no
			// post.
			Bundle mBundle = getArguments();
			if (mBundle != null) {
				mNameFragment = mBundle.getString("name_fragment");
				mIdFragment = mBundle.getInt("id_fragment");
				mPostId = mBundle.getString("post_id");
			}
			findView();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isNeedValidate = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only runs once setUpMapIfNeeded has obtained a map. If Play services were unavailable,
		// mMap stays null and the map view is never moved.
		if (mMap != null) {
			try {
				if (isAddedMap) {
					DBLog.d(TAG, "================>da remove map");
					mRootLayoutMap.removeView(mSupportMapView);
					isAddedMap = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMap != null) {
			try {
				if (!isAddedMap) {
					DBLog.d(TAG, "================>da add map");
					mRootLayoutMap.addView(mSupportMapView, 0);
					isAddedMap = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Refresh requested by another screen while this one was in the background.
		if (isNeedValidate) {
			isNeedValidate = false;
			notififyData();
		}
	}

	public void findView() {
		// The host must be a DBFragmentActivity, since its typefaces, toast and back stack helpers
		// are used throughout; any other activity fails this cast.
		mContext = (DBFragmentActivity) getActivity();

		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});
		// Fill paint used by createDrawableFromView to draw a plain circle when there is no feed
		// image.
		mPaintBitmap = new Paint();
		mPaintBitmap.setStyle(Paint.Style.FILL);
		mPaintBitmap.setColor(getResources().getColor(R.color.main_color));
		mPaintBitmap.setDither(true);
		mPaintBitmap.setAntiAlias(true);

		mTvName = (TextView) mRootView.findViewById(R.id.tv_username);
		mTvTime = (TextView) mRootView.findViewById(R.id.tv_time);
		mTvCategory = (TextView) mRootView.findViewById(R.id.tv_category);
		mTvSupported = (TextView) mRootView.findViewById(R.id.tv_supported);
		mTvComment = (TextView) mRootView.findViewById(R.id.tv_comment);
		mTvAddress = (TextView) mRootView.findViewById(R.id.tv_location);
		mTvDescription = (TextView) mRootView
				.findViewById(R.id.tv_description);

		mRootLayoutMap = (RelativeLayout) mRootView
				.findViewById(R.id.layout_root);

		mLayoutSupport = (LinearLayout) mRootView
				.findViewById(R.id.layout_support);
		mLayoutComment = (LinearLayout) mRootView
				.findViewById(R.id.layout_comment);
		mLayoutShare = (LinearLayout) mRootView.findViewById(R.id.layout_share);
		mLayoutAvatar = (RelativeLayout) mRootView
				.findViewById(R.id.layout_avatar);

		mLayoutSupport.setOnClickListener(this);
		mLayoutComment.setOnClickListener(this);
		mLayoutShare.setOnClickListener(this);

		mImgSupport = (ImageView) mRootView.findViewById(R.id.img_support);

		mImgAvatar = (ImageView) mRootView.findViewById(R.id.img_avatar);
		((TextView) mRootView.findViewById(R.id.tv_title_supported))
				.setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_supported))
				.setText(getString(R.string.title_support).toUpperCase(
						Locale.US));

		((TextView) mRootView.findViewById(R.id.tv_title_comment))
				.setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_comment))
				.setText(getString(R.string.title_comment).toUpperCase(
						Locale.US));

		((TextView) mRootView.findViewById(R.id.tv_title_share)).setTypeface(
				mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_share)).setText(
				getString(R.string.title_share).toUpperCase(Locale.US));

		mTvName.setTypeface(mContext.mTypeFaceBold);
		mTvCategory.setTypeface(mContext.mTypeFaceBold);
		mTvTime.setTypeface(mContext.mTypeFaceRegular);
		mTvSupported.setTypeface(mContext.mTypeFaceRegular);
		mTvComment.setTypeface(mContext.mTypeFaceRegular);
		mTvAddress.setTypeface(mContext.mTypeFaceRegular);
		mTvDescription.setTypeface(mContext.mTypeFaceRegular);

		mImgEdit = (ImageView) mRootView.findViewById(R.id.img_delete);
		mLayoutEdit = (RelativeLayout) mRootView.findViewById(R.id.layout_edit);

		// Diameter in pixels of the circle cut from the feed image for the marker, obtained from
		// ResolutionUtils for 50 dp.
		mDesireSize = (int) ResolutionUtils.convertDpToPixel(mContext, 50);

		// An empty post id leaves the screen unfilled. An id with no cached post shows an error
		// toast and pops this screen.
		if (!StringUtils.isEmptyString(mPostId)) {
			mFeedObject = TotalDataManager.getInstance().getFeedObject(mPostId);
			if (mFeedObject != null) {
				setUpInfo();
				setUpMapIfNeeded();
			} else {
				mContext.showToast(R.string.info_feed_error);
				mContext.backStack(null);
			}
		}
	}

	private void setUpMapIfNeeded() {
		int checked = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
				mContext);
		// On failure the error dialog is shown and mMap stays null, so no marker or camera move
		// happens.
		if (checked != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(checked, mContext,
					1111).show();
		} else {
			// Do a null check to confirm that we have not already instantiated the
			// map.
			if (mMap == null) {
				// setUpMap checks for null itself, because getMap can return null.
				mMap = getMap();
				setUpMap();
			}
		}
	}

	private void setUpInfo() {

		mTvName.setText(StringUtils.urlDecodeString(mFeedObject.getUserName()));

		// The current time is formatted in the fixed GMT+7 offset and parsed back through the same
		// DateTimeUtils call as the creation string. The difference is therefore taken between two
		// wall-clock values in the feed's own format.
		Date mCurrentDate = new Date();
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));

		Date mCreatedDate = DateTimeUtils.getDateFromString(
				mFeedObject.getDateCreated(), "yyyy-MM-dd HH:mm:ss");
		Date mNewCurrentDate = DateTimeUtils.getDateFromString(
				formatter.format(mCurrentDate), "yyyy-MM-dd HH:mm:ss");

		// Example: created 10:00:00 and now 10:01:30 on the same day differ by 90000 ms, so
		// deltaSecond is 90.
		long deltaSecond = (mNewCurrentDate.getTime() - mCreatedDate.getTime()) / 1000;
		String timeAgo = DateTimeUtils.getStringTimeAgo(deltaSecond);
		mTvTime.setText(timeAgo);

		CategoryObject mCategory = TotalDataManager.getInstance().getCategory(
				mFeedObject.getCatId());
		// An unknown category id leaves the category text as it is in the layout.
		if (mCategory != null) {
			mTvCategory.setText(mCategory.getName());
		}
		mTvAddress.setText(StringUtils.urlDecodeString(mFeedObject.getAddress()));
		mTvDescription.setText(mFeedObject.getDescription());
		mImgSupport
				.setImageResource(mFeedObject.getIsLike() == 1 ? R.drawable.heart_active
						: R.drawable.heart_normal);
		String formatSupported = String.format(
				getString(R.string.format_supported),
				mFeedObject.getSupported());
		mTvSupported.setText(formatSupported);

		// Counts above 1 use the plural format string, and 0 or 1 use the singular one. For
		// example, 2 uses format_comments and 1 uses format_comment.
		if (mFeedObject.getComment() > 1) {

			String comment = String.format(getString(R.string.format_comments),
					mFeedObject.getComment());
			mTvComment.setText(comment);
		} else {

			String comment = String.format(getString(R.string.format_comment),
					mFeedObject.getComment());
			mTvComment.setText(comment);
		}

		// Posts without an avatar URL get the bundled default picture.
		if (!StringUtils.isEmptyString(mFeedObject.getUserAvatar()))
			ImageLoader.getInstance().displayImage(
					mFeedObject.getUserAvatar(), mImgAvatar,
					mContext.mAvatarOptions);
		else
			mImgAvatar.setImageResource(R.drawable.user_default);

		// The edit control, which opens the status dialog, is shown only when the stored user type
		// equals "contractor".
		mLayoutEdit.setVisibility(SettingManager.getUserType(mContext)
				.equals("contractor") ? View.VISIBLE : View.GONE);
		mImgEdit.setImageResource(R.drawable.ic_edit);
		mImgEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDiaglogEditIssue();
			}
		});

		updateStatus();

	}

	/**
	 * Each status code "0" to "4" sets its own background color on the avatar layout. An empty or
	 * other value leaves the previous color in place, so a refresh never resets it.
	 */
	private void updateStatus() {
		String status = mFeedObject.getStatus();
		if (!StringUtils.isEmptyString(status)) {
			if (status.equals("0")) {
				mLayoutAvatar
						.setBackgroundColor(getResources().getColor(
								R.color.violet_new));
			} else if (status.equals("1")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(
						R.color.orange_open));
			} else if (status.equals("2")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(
						R.color.grey_pending));
			} else if (status.equals("3")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(
						R.color.blue_resolve));
			} else if (status.equals("4")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(
						R.color.red_close));
			}
		}
	}

	// Might be null if Google Play services APK is not available.
	private GoogleMap mMap;

	/**
	 * Rebuilt on each image draw in createDrawableFromView.
	 */
	private Path mClipPath;

	private int mDesireSize;

	/**
	 * Recycles any earlier marker bitmap and clears the map, then starts an asynchronous image
	 * load that adds the marker when it completes. The camera move is deferred until the map view
	 * has been laid out.
	 */
	private void setUpMap() {
		if (mMap != null) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			try {
				mMap.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mMap.getUiSettings().setZoomControlsEnabled(false);

			// Read again from TotalDataManager into a final local so the listeners below can
			// capture it.
			final FeedObject mFeedObject = TotalDataManager.getInstance()
					.getFeedObject(mPostId);
			final LatLng mLatLng = new LatLng(mFeedObject.getLat(),
					mFeedObject.getLon());

			// The image load and marker creation start only while mFakeImageView is null, that is,
			// once per instance.
			if (mFakeImageView == null) {

				String mUrlFeed = mFeedObject.getAbstractImageObject();

				// Hidden image view used only to load the feed image for the marker
				mFakeImageView = new ImageView(mContext);
				// Inserted at index 0, so it is drawn beneath the map view. ImageLoader needs an
				// ImageView target, and the listener receives the decoded bitmap.
				mRootLayoutMap.addView(mFakeImageView, 0);
				ImageLoader.getInstance().displayImage(mUrlFeed,
						mFakeImageView, mContext.mImgFeedOptions,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								// If the load yields no bitmap, or createDrawableFromView returns
								// null, no marker is added.
								if (loadedImage != null) {
									mBitmap = createDrawableFromView(
											mFeedObject, loadedImage);
									if (mBitmap != null) {
										MarkerOptions mMarkerOptions = new MarkerOptions()
												.position(mLatLng)
												.title("")
												.snippet("")
												.icon(BitmapDescriptorFactory
														.fromBitmap(mBitmap));
										mMap.addMarker(mMarkerOptions);

										if (mFakeImageView != null) {
											mFakeImageView.setVisibility(View.INVISIBLE);
										}

									}

								}

							}

						});

			}

			// A null adapter restores the default info window, and the marker's title and snippet
			// are empty.
			mMap.setInfoWindowAdapter(null);

			final View mapView = mSupportMapView;
			// Waiting for a global layout ensures the map view has a size before the camera moves.
			if (mapView.getViewTreeObserver().isAlive()) {
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								LatLngBounds.Builder mMapBuilder = new LatLngBounds.Builder();
								mMapBuilder.include(mLatLng);

								// The listener removes itself so the camera move runs only once.
								// removeOnGlobalLayoutListener exists only from Jelly Bean, and
								// older releases use the deprecated name.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									mapView.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								} else {
									mapView.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								}
								// Arguments are target, zoom, tilt and bearing: the camera centres
								// on the post with no tilt and north up.
								CameraPosition cameraPosition = new CameraPosition(
										mLatLng, 17.98f, 0, 0);
								mMap.moveCamera(CameraUpdateFactory
										.newCameraPosition(cameraPosition));
							}
						});
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Each action re-reads the post from TotalDataManager by mPostId to act on its current
		// cached state.
		switch (v.getId()) {
		case R.id.layout_comment:
			FeedObject mFeedObject = TotalDataManager.getInstance()
					.getFeedObject(mPostId);
			if (mFeedObject != null) {
				onShowComment(mFeedObject);
			} else {
				mContext.showToast(R.string.info_feed_error);
			}

			break;
		case R.id.layout_support:
			FeedObject mFeedObject1 = TotalDataManager.getInstance()
					.getFeedObject(mPostId);
			if (mFeedObject1 != null) {
				// An isLike of 0 sends a like, and any other value sends an unlike. Both callbacks
				// refresh the screen through notififyData.
				if (mFeedObject1.getIsLike() == 0) {
					ProcessActionUtils.likeFeed(mContext, mFeedObject1,
							new IDBCallback() {

								@Override
								public void onAction() {
									notififyData();
								}
							});
				} else {
					ProcessActionUtils.unLikeFeed(mContext, mFeedObject1,
							new IDBCallback() {

								@Override
								public void onAction() {
									notififyData();
								}
							});
				}
			}
			break;
		case R.id.layout_share:
			FeedObject mFeedObject2 = TotalDataManager.getInstance()
					.getFeedObject(mPostId);
			if (mFeedObject2 != null) {
				showDiaglogShare(mFeedObject2);
			} else {
				mContext.showToast(R.string.info_feed_error);
			}
			break;
		}
	}

	private void showDiaglogShare(final FeedObject mFeedObject) {
		AlertDialog mDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_share)
				.setItems(R.array.list_share,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// List item 0 maps to share type 2 and item 1 to type 3. Any other
								// index passes 0 to the host's onShare.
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
						})
				.setPositiveButton(mContext.getString(R.string.title_cancel),
						new DialogInterface.OnClickListener() {

							// Empty listener: the dialog dismisses itself when the button is
							// pressed.
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						}).create();

		mDialog.show();
	}

	public void onShowComment(FeedObject mFeedObject) {
		// Only the two caller tags below open the comment screen, each with its matching in-map
		// tag. Any other value of mNameFragment does nothing.
		if (mCallback != null && mFeedObject != null) {
			if (mNameFragment.equals("TAG_HOME_DETAIL_FEED")) {
				mCallback.onShowDetailComment("TAG_HOME_DETAIL_FEED_INMAP",
						-1, mFeedObject.getId(), mFeedObject.getComment());
			} else if (mNameFragment.equals("TAG_MAP_DETAIL_FEED")) {
				mCallback.onShowDetailComment("TAG_MAP_DETAIL_FEED_INMAP",
						-1, mFeedObject.getId(), mFeedObject.getComment());
			}

		}
	}

	/**
	 * Refreshes the screen this one was opened from, then flags the other feed screens to refresh
	 * on their next resume.
	 */
	private void updateTotalScreen() {

		// The sibling feed screens' flags are set only when the parent fragment is found.
		Fragment mFragmentHome = getLocalParentFragment();

		if (mFragmentHome != null) {

			if (mFragmentHome instanceof FragmentDetailFeed) {
				FragmentDetailFeed mDetailHome = (FragmentDetailFeed) mFragmentHome;
				mDetailHome.notififyData();
			}

			FragmentMapHome.isNeedUpdate = true;
			FragmentHomeFeed.isNeedValidate = true;

			FragmentNotificationDetailFeed.isNeedValidate = true;
			FragmentNotificationDetailFeedInMap.isNeedValidate = true;

		}

	}

	/**
	 * Looks up the fragment that opened this one. The id is used when it is positive, otherwise
	 * the tag. Returns null if neither is set or nothing matches.
	 */
	private Fragment getLocalParentFragment() {
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();
		Fragment mFragmentHome = null;
		if (mIdFragment > 0) {
			mFragmentHome = mFragmentManager.findFragmentById(mIdFragment);
		} else if (!StringUtils.isEmptyString(mNameFragment)) {
			mFragmentHome = mFragmentManager.findFragmentByTag(mNameFragment);
		}
		return mFragmentHome;
	}

	/**
	 * Re-reads the post and updates the counts, heart icon and status color, then propagates the
	 * refresh through updateTotalScreen. Does nothing if the post is no longer cached.
	 */
	public void notififyData() {
		FeedObject mFeedObject = TotalDataManager.getInstance().getFeedObject(
				mPostId);
		if (mFeedObject != null) {
			String formatSupported = String.format(
					getString(R.string.format_supported),
					mFeedObject.getSupported());
			mTvSupported.setText(formatSupported);

			if (mFeedObject.getComment() > 1) {

				String comment = String
						.format(getString(R.string.format_comments),
								mFeedObject.getComment());
				mTvComment.setText(comment);
			} else {

				String comment = String
						.format(getString(R.string.format_comment),
								mFeedObject.getComment());
				mTvComment.setText(comment);
			}

			mImgSupport
					.setImageResource(mFeedObject.getIsLike() == 0 ? R.drawable.heart_normal
							: R.drawable.heart_active);
			updateStatus();
			updateTotalScreen();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement IHomeListener. Otherwise the cast failure is rethrown
		// with an explanatory message.
		super.onAttach(activity);
		try {
			mCallback = (IHomeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IHomeListener");
		}
	}

	/**
	 * Draws the feed image clipped to a circle on top of the map marker background.
	 *
	 * @param mFeedObject
	 * @param mImgBitmap
	 * @return the marker bitmap, or null if the marker background is unavailable
	 */
	public Bitmap createDrawableFromView(FeedObject mFeedObject,
                                         Bitmap mImgBitmap) {

		// The marker background image is decoded on every call, and its size sets the size of the
		// returned bitmap.
		Bitmap bgBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.ic_map_marker);

		if (bgBitmap != null) {
			int mWidth = bgBitmap.getWidth();
			int mHeight = bgBitmap.getHeight();

			if (mWidth > 0 && mHeight > 0) {
				Bitmap mDrawBitmap = Bitmap.createBitmap(mWidth, mHeight,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mDrawBitmap);

				int deltaTops = (int) ResolutionUtils.convertDpToPixel(mContext,
						10);
				// Example: a 120 px wide background, mDesireSize 100 and deltaTops 20 put the
				// circle centre at (60, 70) with radius 50. An odd width such as 121 also gives
				// 60, because the division is integer.
				float positionX = mWidth / 2;
				float positionY = (mDesireSize / 2) + deltaTops;

				if (mImgBitmap == null) {
					canvas.drawCircle(positionX, positionY, mDesireSize / 2,
							mPaintBitmap);
					canvas.drawBitmap(bgBitmap, 0, 0, null);
				} else {

					// save and restore confine the circular clip to the feed image, so the
					// background drawn afterwards is not clipped.
					canvas.save();
					// Clip to a circle around the marker's image area.
					mClipPath = new Path();
					mClipPath.addCircle(positionX, positionY, mDesireSize / 2,
							Path.Direction.CCW);

					canvas.clipPath(mClipPath);

					// The image is drawn unscaled at the origin, so only the part under the circle
					// shows.
					canvas.drawBitmap(mImgBitmap, 0, 0, null);
					canvas.restore();
				}
				// The background is drawn last so its artwork lies over the edge of the circle.
				canvas.drawBitmap(bgBitmap, 0, 0, null);
				return mDrawBitmap;
			}
		}
		return null;
	}

	/**
	 * Removes this fragment and shows the one that opened it in a single transaction, using the
	 * same id-then-tag lookup as getLocalParentFragment. commit schedules the change rather than
	 * applying it immediately.
	 */
	public void backToHome(FragmentActivity mContext) {
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();

		mFragmentTransaction.remove(this);
		Fragment mFragmentTarget = null;
		if (mIdFragment > 0) {
			mFragmentTarget = mFragmentManager.findFragmentById(mIdFragment);
		} else if (!StringUtils.isEmptyString(mNameFragment)) {
			mFragmentTarget = mFragmentManager
					.findFragmentByTag(mNameFragment);
		}
		if (mFragmentTarget != null) {
			mFragmentTransaction.show(mFragmentTarget);
		}
		mFragmentTransaction.commit();

	}

	private void showDiaglogEditIssue() {
		AlertDialog mDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_set_status)
				.setItems(R.array.list_status,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// List index 0 to 4 becomes status "0" to "4", and any other index
								// sends an empty string. The update uses the mFeedObject field set
								// in findView, and its callback refreshes the screen.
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
								ProcessActionUtils.updateStatus(mContext,
										mFeedObject, status, new IDBCallback() {

											@Override
											public void onAction() {
												notififyData();
											}
										});
							}
						})
				.setPositiveButton(mContext.getString(R.string.title_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						}).create();

		mDialog.show();
	}

}
