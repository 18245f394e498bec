/*
 * Shows one post, taken from the data manager's current notification feed, on top of a Google map,
 * with author, age, category, address, description, support and comment counts and a status
 * colour. The map view built by the base map fragment is inserted at index 0 of the layout root,
 * taken out in onPause and put back in onResume, and isAddedMap records whether it is attached.
 * onStart reads the arguments once and calls findView, which binds widgets and, when a post id and
 * a current feed exist, fills the text through setUpInfo and places a marker composed by
 * createDrawableFromView. Support, comment, share and status actions go through ProcessActionUtils
 * or the host's INotiListener, and their callbacks run notififyData, which refreshes counts and
 * flags other screens.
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
import com.lorbenex.cityzen.cyinterface.INotiListener;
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

public class FragmentNotificationDetailFeedInMap extends SupportMapFragment implements ICityzenConstants,
		View.OnClickListener, IDBFragmentConstants {

	/**
	 * The Constant TAG.
	 */
	public static final String TAG = FragmentNotificationDetailFeedInMap.class.getSimpleName();

	/**
	 * The root layout holding the map.
	 */
	private RelativeLayout mRootLayoutMap;

	/**
	 * The feed text views.
	 */
	private TextView mTvName, mTvTime, mTvDescription, mTvAddress, mTvSupported, mTvComment, mTvCategory;

	/**
	 * The lay support.
	 */
	private LinearLayout mLayoutSupport, mLayoutComment, mLayoutShare;

	/**
	 * The img support.
	 */
	private ImageView mImgSupport;

	/**
	 * The root view.
	 */
	private RelativeLayout mRootView;

	/**
	 * The bt back.
	 */
	private Button mBtBack;

	/**
	 * The is find view.
	 */
	private boolean isFindView;

	/**
	 * The id fragment.
	 */
	private int mIdFragment;

	/**
	 * The name fragment.
	 */
	private String mNameFragment;

	/**
	 * The context.
	 */
	private DBFragmentActivity mContext;

	/**
	 * The call back.
	 */
	private INotiListener mCallback;

	/**
	 * The map.
	 */
	private GoogleMap mMap;

	/**
	 * The desire size.
	 */
	private int mDesireSize;

	/**
	 * The post id.
	 */
	private String mPostId;

	/**
	 * The feed object.
	 */
	private FeedObject mFeedObject;

	/**
	 * The paint bitmap.
	 */
	private Paint mPaintBitmap;

	/**
	 * The clip path.
	 */
	private Path mClipPath;

	/**
	 * True while mSupportMapView is a child of mRootLayoutMap; onCreateView, onPause and onResume
	 * check it before adding or removing so the same view is not added twice or removed when
	 * absent.
	 */
	private boolean isAddedMap;

	private ImageView mImgEdit;
	private ImageView mImgAvatar;
	private RelativeLayout mLayoutAvatar;
	private RelativeLayout mLayoutEdit;
	/**
	 * Marker icon composed from the post image; setUpMap recycles it before building a new one.
	 */
	protected Bitmap mBitmap;
	/**
	 * View returned by the base map fragment, placed inside this fragment's own layout instead of
	 * being used as the root.
	 */
	private View mSupportMapView;
	/** =========isNeedValidate===============. */
	public static boolean isNeedValidate = false;

	/**
	 * Target view for the image loader only; it is created once per instance, so the image load
	 * and marker placement in setUpMap happen only on the first successful call.
	 */
	private ImageView mFakeImageView;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view is created first so it can be positioned inside the inflated layout rather
		// than returned directly.
		mSupportMapView = super.onCreateView(inflater, container, savedInstanceState);
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_detail_feed_in_map, container, false);

		mRootLayoutMap = (RelativeLayout) mRootView.findViewById(R.id.layout_root);

		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Places the map below the header, filling the rest of the root.
		mLayoutParams.addRule(RelativeLayout.BELOW, R.id.layout_header);
		mSupportMapView.setLayoutParams(mLayoutParams);
		// Guard against inserting the map view a second time; index 0 keeps it beneath the other
		// children of the root.
		if (!isAddedMap) {
			isAddedMap = true;
			mRootLayoutMap.addView(mSupportMapView, 0);
		}
		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// isFindView makes argument reading and findView run only on the first start of this
		// instance, not on every return from the background.
		if (!isFindView) {
			isFindView = true;
			Bundle args = getArguments();
			if (args != null) {
				// Keys "name_fragment" and "id_fragment" identify the screen that opened this one;
				// "post_id" gates whether any data is shown.
				mNameFragment = args.getString("name_fragment");
				mIdFragment = args.getInt("id_fragment");
				mPostId = args.getString("post_id");
			}

			findView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static flag so a later instance does not refresh on its first resume because
		// of a request meant for this one.
		isNeedValidate = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removal only happens once a map has been obtained; the try block keeps a failed removal
		// from breaking the pause.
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
				// Puts the map view back at index 0 if onPause took it out.
				if (!isAddedMap) {
					DBLog.d(TAG, "================>da add map");
					mRootLayoutMap.addView(mSupportMapView, 0);
					isAddedMap = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The static flag is cleared before notififyData runs, so one request yields exactly one
		// refresh.
		if (isNeedValidate) {
			isNeedValidate = false;
			notififyData();
		}
	}

	/**
	 * Find view.
	 */
	public void findView() {
		// The host must be a DBFragmentActivity; its typefaces, image options and backStack are
		// used throughout.
		mContext = (DBFragmentActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);

		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});

		// Fill paint in the main colour, used by createDrawableFromView for the plain circle when
		// no post image is given.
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
		mTvDescription = (TextView) mRootView.findViewById(R.id.tv_description);

		mRootLayoutMap = (RelativeLayout) mRootView.findViewById(R.id.layout_root);

		mLayoutSupport = (LinearLayout) mRootView.findViewById(R.id.layout_support);
		mLayoutComment = (LinearLayout) mRootView.findViewById(R.id.layout_comment);
		mLayoutShare = (LinearLayout) mRootView.findViewById(R.id.layout_share);

		mLayoutAvatar = (RelativeLayout) mRootView.findViewById(R.id.layout_avatar);
		mLayoutSupport.setOnClickListener(this);
		mLayoutComment.setOnClickListener(this);
		mLayoutShare.setOnClickListener(this);

		mImgSupport = (ImageView) mRootView.findViewById(R.id.img_support);
		mImgAvatar = (ImageView) mRootView.findViewById(R.id.img_avatar);

		((TextView) mRootView.findViewById(R.id.tv_title_supported)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_supported)).setText(getString(R.string.title_support)
				.toUpperCase(Locale.US));
		((TextView) mRootView.findViewById(R.id.tv_title_comment)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_comment)).setText(getString(R.string.title_comment)
				.toUpperCase(Locale.US));
		((TextView) mRootView.findViewById(R.id.tv_title_share)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_title_share)).setText(getString(R.string.title_share).toUpperCase(
				Locale.US));

		mTvName.setTypeface(mContext.mTypeFaceBold);
		mTvCategory.setTypeface(mContext.mTypeFaceBold);
		mTvTime.setTypeface(mContext.mTypeFaceRegular);
		mImgEdit = (ImageView) mRootView.findViewById(R.id.img_delete);
		mLayoutEdit = (RelativeLayout) mRootView.findViewById(R.id.layout_edit);

		mTvSupported.setTypeface(mContext.mTypeFaceRegular);
		mTvComment.setTypeface(mContext.mTypeFaceRegular);
		mTvAddress.setTypeface(mContext.mTypeFaceRegular);
		mTvDescription.setTypeface(mContext.mTypeFaceRegular);

		// Diameter of the image circle in the marker: 50dp, e.g. 150px on a 3x density screen.
		mDesireSize = (int) ResolutionUtils.convertDpToPixel(mContext, 50);

		// With no post id argument or no current notification feed, the widgets stay empty and no
		// map is set up.
		if (!StringUtils.isEmptyString(mPostId)) {
			mFeedObject = TotalDataManager.getInstance().getCurrentNotiFeed();
			if (mFeedObject != null) {
				setUpInfo();
				setUpMapIfNeeded();
			}
		}
	}

	/**
	 * Sets the up map if needed.
	 */
	private void setUpMapIfNeeded() {
		// If Play services are unavailable an error dialog with request code 1111 is shown and no
		// map is requested; otherwise the map is fetched once.
		int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

		if (check != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(check, mContext, 1111).show();
		} else

		if (mMap == null) {
			mMap = getMap();
			// setUpMap checks mMap for null itself, so a map that is not yet available leaves the
			// screen without a marker.
			setUpMap();
		}
	}

	/**
	 * Sets the up info.
	 */
	private void setUpInfo() {
		// User name and address are URL-decoded before display; the description is shown as
		// stored.
		mTvName.setText(StringUtils.urlDecodeString(mFeedObject.getUserName()));
		Date mCurrentDate = new Date();
		// The current time is formatted in GMT+7 and parsed back so it compares with the creation time
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		Date mCreatedDate = DateTimeUtils.getDateFromString(mFeedObject.getDateCreated(), "yyyy-MM-dd HH:mm:ss");

		Date mNewCurrentDate = DateTimeUtils.getDateFromString(formatter.format(mCurrentDate), "yyyy-MM-dd HH:mm:ss");
		// Difference in whole seconds; e.g. created at 10:00:00 and the converted current time
		// 10:05:00 give 300 seconds for getStringTimeAgo.
		long deltaSecond = (mNewCurrentDate.getTime() - mCreatedDate.getTime()) / 1000;
		String timeAgo = DateTimeUtils.getStringTimeAgo(deltaSecond);
		mTvTime.setText(timeAgo);

		// Category looked up by id; when none is found the category text is left unchanged.
		CategoryObject mCategory = TotalDataManager.getInstance().getCategory(mFeedObject.getCatId());

		if (mCategory != null) {
			mTvCategory.setText(mCategory.getName());
		}

		mTvAddress.setText(StringUtils.urlDecodeString(mFeedObject.getAddress()));
		mTvDescription.setText(mFeedObject.getDescription());
		// isLike 1 shows the active heart, any other value the normal one.
		mImgSupport.setImageResource(mFeedObject.getIsLike() == 1 ? R.drawable.heart_active : R.drawable.heart_normal);

		String formatSupported = String.format(getString(R.string.format_supported), mFeedObject.getSupported());
		mTvSupported.setText(formatSupported);

		// Only counts above 1 use the plural format, so 0 and 1 both use the singular format.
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

		// The edit control is shown only when the stored user type equals "contractor".
		mLayoutEdit.setVisibility(SettingManager.getUserType(mContext).equals("contractor") ? View.VISIBLE : View.GONE);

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
	 * Update status.
	 */
	private void updateStatus() {
		String status = mFeedObject.getStatus();

		// An empty status, or any value other than "0" to "4", leaves the avatar background as it
		// was.
		if (!StringUtils.isEmptyString(status)) {
			if (status.equals("0")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.violet_new));
			} else if (status.equals("1")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.orange_open));
			} else if (status.equals("2")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.grey_pending));
			} else if (status.equals("3")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.blue_resolve));
			} else if (status.equals("4")) {
				mLayoutAvatar.setBackgroundColor(getResources().getColor(R.color.red_close));
			}
		}
	}

	/**
	 * Sets the up map.
	 */
	private void setUpMap() {
		if (mMap != null) {
			// The previous marker bitmap is recycled before the map is cleared, dropping the old
			// icon.
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			try {
				// Clearing removes earlier markers so only the current post is shown.
				mMap.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mMap.getUiSettings().setZoomControlsEnabled(false);
			// Re-reads the current feed into a local that hides the field; if it is gone the
			// screen leaves via the back stack.
			final FeedObject mFeedObject = TotalDataManager.getInstance().getCurrentNotiFeed();
			if (mFeedObject == null) {
				mContext.backStack(null);
			} else {
				final LatLng mLatLng = new LatLng(mFeedObject.getLat(), mFeedObject.getLon());
				if (mFakeImageView == null) {
					String mUrlFeed = mFeedObject.getAbstractImageObject();
					mFakeImageView = new ImageView(mContext);
					mRootLayoutMap.addView(mFakeImageView, 0);
					// Once the image arrives it is composed into a marker icon; a null image or a
					// null composed bitmap means no marker is added.
					ImageLoader.getInstance().displayImage(mUrlFeed, mFakeImageView, mContext.mImgFeedOptions,
							new SimpleImageLoadingListener() {

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view, loadedImage);
									if (loadedImage != null) {
										mBitmap = createDrawableFromView(mFeedObject, loadedImage);
										if (mBitmap != null) {
											MarkerOptions mMarkerOptions = new MarkerOptions().position(mLatLng)
													.title("").snippet("").icon(BitmapDescriptorFactory.fromBitmap(mBitmap));

											mMap.addMarker(mMarkerOptions);

											if (mFakeImageView != null) {
												// The helper view has served as the loader target
												// and is hidden once the marker exists.
												mFakeImageView.setVisibility(View.INVISIBLE);
											}
										}

									}
								}
							});
				}
				mMap.setInfoWindowAdapter(null);
				final View mapView = mSupportMapView;
				if (mapView.getViewTreeObserver().isAlive()) {
					// The camera move waits until the map view has been laid out; the listener
					// removes itself so it runs only once.
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {

									LatLngBounds.Builder mMapBuilder = new LatLngBounds.Builder();
									mMapBuilder.include(mLatLng);

									// Before API 16 only the older method name exists for removing
									// a layout listener.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									} else {
										mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
									// Centres the camera on the post at fixed zoom 17.98 with zero
									// bearing and tilt.
									mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng,
											17.98f, 0, 0)));
								}
							});
				}
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_comment:
			if (mFeedObject != null) {
				onShowComment(mFeedObject);
			}
			break;
		case R.id.layout_support:
			if (mFeedObject != null) {
				// isLike 0 sends a like, anything else an unlike; either callback stores the
				// object's supported count in the data manager under mPostId and refreshes the
				// screen.
				if (mFeedObject.getIsLike() == 0) {
					ProcessActionUtils.likeFeed(mContext, mFeedObject, new IDBCallback() {

						@Override
						public void onAction() {
							TotalDataManager.getInstance()
									.updateNumberLikeFeedObject(mPostId, mFeedObject.getSupported());
							notififyData();
						}
					});
				} else {
					ProcessActionUtils.unLikeFeed(mContext, mFeedObject, new IDBCallback() {

						@Override
						public void onAction() {
							TotalDataManager.getInstance()
									.updateNumberLikeFeedObject(mPostId, mFeedObject.getSupported());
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
	 * Show diaglog share.
	 * @param mFeedObject
	 *            the m feed object
	 */
	private void showDiaglogShare(final FeedObject mFeedObject) {
		AlertDialog mDialog = new AlertDialog.Builder(mContext).setTitle(R.string.title_share)
				.setItems(R.array.list_share, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// List position 0 maps to share type 2, position 1 to type 3, any other
						// position leaves 0; the type goes to the host's onShare.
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
					// The positive button is labelled cancel and only dismisses the dialog.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		mDialog.show();
	}

	/**
	 * On show comment.
	 * @param mFeedObject
	 *            the m feed object
	 */
	public void onShowComment(FeedObject mFeedObject) {
		if (mCallback != null) {
			// Forwards only when this screen was opened under the name "TAG_NOTI_DETAIL_FEED"; the
			// host is asked to show comments with the tag "TAG_NOTI_DETAIL_FEED_INMAP", -1, the
			// post id and the comment count.
			if (mFeedObject != null && mNameFragment.equals("TAG_NOTI_DETAIL_FEED")) {
				mCallback.onShowDetailComment("TAG_NOTI_DETAIL_FEED_INMAP", -1, mFeedObject.getId(),
						mFeedObject.getComment());
			}
		}
	}

	/**
	 * Update total screen.
	 */
	private void updateTotalScreen() {
		Fragment mFragmentHome = getLocalParentFragment();
		if (mFragmentHome != null) {
			// A parent that is a FragmentNotificationDetailFeed is refreshed at once.
			if (mFragmentHome instanceof FragmentNotificationDetailFeed) {
				((FragmentNotificationDetailFeed) mFragmentHome).notififyData();
			}

			// Static flags are set on three other screens; this happens only when a parent
			// fragment was found.
			FragmentMapHome.isNeedUpdate = true;
			FragmentHomeFeed.isNeedValidate = true;
			FragmentNotificationDetailFeed.isNeedValidate = true;
		}

	}

	/**
	 * Gets the local parent fragment.
	 * @return the local parent fragment
	 */
	private Fragment getLocalParentFragment() {
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();

		Fragment mFragmentHome = null;
		{
			// A positive id takes precedence over the name; with neither, null is returned and
			// updateTotalScreen does nothing.
			if (mIdFragment > 0) {
				mFragmentHome = mFragmentManager.findFragmentById(mIdFragment);
			} else if (!StringUtils.isEmptyString(mNameFragment)) {
				mFragmentHome = mFragmentManager.findFragmentByTag(mNameFragment);
			}
		}

		return mFragmentHome;
	}

	/**
	 * Notifify data.
	 */
	public void notififyData() {
		// Refreshes only the counts, heart and status parts of setUpInfo; name, time, address and
		// description are not redrawn.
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

			mImgSupport.setImageResource(mFeedObject.getIsLike() == 0 ? R.drawable.heart_normal
					: R.drawable.heart_active);

			updateStatus();
			updateTotalScreen();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement INotiListener; otherwise the cast failure is
			// rethrown with the activity's text.
			mCallback = (INotiListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IHomeListener");
		}
	}

	/**
	 * Creates the drawable from view.
	 * @param mFeedObject
	 *            the m feed object
	 * @param mImgBitmap
	 *            the m img bitmap
	 * @return the bitmap
	 */
	public Bitmap createDrawableFromView(FeedObject mFeedObject, Bitmap mImgBitmap) {

		// The marker background drawable sets the size of the composed bitmap; if it cannot be
		// decoded or has no size, null is returned.
		Bitmap bgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_map_marker);
		if (bgBitmap != null) {

			int mWidth = bgBitmap.getWidth();
			int mHeight = bgBitmap.getHeight();

			if (mWidth <= 0 || mHeight <= 0) {
				return null;
			}

			// ARGB_8888 bitmap that starts transparent, so only drawn parts show on the map.
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int paddingimge = (int) ResolutionUtils.convertDpToPixel(mContext, 10);
			// Integer division before widening, e.g. a width of 101 gives a centre X of 50.
			float positionX = mWidth / 2;
			// Circle center sits one radius plus a 10dp pad below the top; with mDesireSize 150px
			// at 3x density, positionY is 75 + 30 = 105px.
			float positionY = mDesireSize / 2 + paddingimge;

			// Without a post image the circle is filled with the main colour.
			if (mImgBitmap == null) {
				canvas.drawCircle(positionX, positionY, mDesireSize / 2, mPaintBitmap);
				canvas.drawBitmap(bgBitmap, 0, 0, null);
			} else {

				// save and restore bracket the circular clip, so the post image is cut to the
				// circle while the frame drawn afterwards is not clipped.
				canvas.save();
				mClipPath = new Path();

				mClipPath.addCircle(positionX, positionY, mDesireSize / 2, Path.Direction.CCW);
				canvas.clipPath(mClipPath);
				// The image is drawn from the top-left corner without scaling; only the part under
				// the circle remains.
				canvas.drawBitmap(mImgBitmap, 0, 0, null);
				canvas.restore();
			}

			// The marker frame is drawn last, on top of the circle contents.
			canvas.drawBitmap(bgBitmap, 0, 0, null);

			return bitmap;

		} else {
			return null;
		}
	}

	/**
	 * Back to home.
	 * @param mContext
	 *            the m context
	 */
	public void backToHome(FragmentActivity mContext) {
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		// Removes this fragment and shows the opening screen, found by id or name as in
		// getLocalParentFragment, in one committed transaction.
		mFragmentTransaction.remove(this);

		Fragment mFragmentHome = null;
		{
			if (mIdFragment > 0) {
				mFragmentHome = mFragmentManager.findFragmentById(mIdFragment);
			} else if (!StringUtils.isEmptyString(mNameFragment)) {
				mFragmentHome = mFragmentManager.findFragmentByTag(mNameFragment);
			}

			if (mFragmentHome != null) {
				mFragmentTransaction.show(mFragmentHome);
			}
		}

		mFragmentTransaction.commit();
	}

	/**
	 * Show diaglog edit issue.
	 */
	private void showDiaglogEditIssue() {
		AlertDialog mDialog = new AlertDialog.Builder(mContext).setTitle(R.string.title_set_status)
				.setItems(R.array.list_status, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						String status = "";
						// List positions 0 to 4 map to status strings "0" to "4"; any other
						// position leaves an empty string.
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

						// After the status update the callback refreshes the screen, including the
						// avatar status colour.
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
