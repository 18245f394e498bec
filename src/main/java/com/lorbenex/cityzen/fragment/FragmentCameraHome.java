/*
 * Builds the screen in a camera tab where the user reports an issue with a media thumbnail, a
 * description, a category from a spinner and a location label, then uploads it. Photos, video,
 * categories and the current device location are read from and written to the shared
 * TotalDataManager singleton. Location text comes from a self-rescheduling reverse-geocoding poll
 * on mHandler, which stops when the user picks a place through settingLocation or an upload
 * starts. mDBTask holds whichever background task was started last, either a lookup or the upload.
 * findView must run first, since it sets up the spinner and starts the poll.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabCameraActivity;
import com.lorbenex.cityzen.TabMainActivity;
import com.lorbenex.cityzen.adapter.CategoryAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.ICameraListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.cityzen.view.DBCircleImageView;
import com.lorbenex.location.DBLastLocationFinder;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.DBMultiPartEntity;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FragmentCameraHome extends DBFragment implements ICityzenConstants,
		IDBConstantURL, View.OnClickListener {
	public static final String TAG = FragmentCameraHome.class.getSimpleName();
	private TabCameraActivity mContext;
	private TextView mTvHeader;
	private Button mBtnPost;
	private EditText mEdDescription;
	private TextView mTvLocation;
	private TextView mTvNumberImages;
	private TextView mTvAddMedia;
	private DBCircleImageView mCircelAvatar;
	private ImageView mImgPlay;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that built it; every
	 * location poll and retry is queued here.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Five seconds in milliseconds, the retry interval; twelve times this gives the one-minute
	 * refresh after a successful lookup.
	 */
	private final static long UPDATE_TIME = 1000 * 5;
	private DBLastLocationFinder mDBLocationFinder;
	private String mAddress;
	/**
	 * Place chosen by the user; while null, posting falls back to the current location kept by
	 * TotalDataManager.
	 */
	private Location mSettingLocation;
	/**
	 * One slot shared by the lookup and the upload, so starting either replaces the reference to
	 * the other.
	 */
	private DBTask mDBTask;
	private Spinner mSpinner;
	/**
	 * Index 0 holds the prompt text and index i holds category i-1, so it is one longer than the
	 * category list.
	 */
	private String[] listCategories;

	private ICameraListener mCallback;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_camera_home, container,
				false);
		return mRootView;
	}

	@Override
	public void findView() {
		// The cast needs the host to be a TabCameraActivity; its typefaces and image options are
		// used throughout.
		mContext = (TabCameraActivity) getActivity();
		mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);

		mBtnPost = (Button) mRootView.findViewById(R.id.btn_post_issues);
		mBtnPost.setTypeface(mContext.mTypeFaceBold);
		mBtnPost.setOnClickListener(this);

		mCircelAvatar = (DBCircleImageView) mRootView
				.findViewById(R.id.img_photo);
		mCircelAvatar.setOnClickListener(this);

		mTvLocation = (TextView) mRootView.findViewById(R.id.tv_location);
		mRootView.findViewById(R.id.layout_location).setOnClickListener(this);

		mTvNumberImages = (TextView) mRootView
				.findViewById(R.id.tv_number_image);
		mEdDescription = (EditText) mRootView.findViewById(R.id.ed_description);
		mEdDescription.setTypeface(mContext.mTypeFaceRegular);
		mTvLocation.setTypeface(mContext.mTypeFaceRegular);
		mTvNumberImages.setTypeface(mContext.mTypeFaceBold);
		// Placeholder shown until the first lookup finishes; startPostIssues and the location
		// click both treat this text as no address.
		mTvLocation.setText(R.string.title_getting_location);
		mTvAddMedia = (TextView) mRootView.findViewById(R.id.tv_add_media);
		mTvAddMedia.setTypeface(mContext.mTypeFaceRegular);

		mImgPlay = (ImageView) mRootView.findViewById(R.id.img_play);
		mSpinner = (Spinner) mRootView.findViewById(R.id.list_categories);
		// Must exist before startGetLocation, whose background step calls it.
		mDBLocationFinder = new DBLastLocationFinder(mContext);
		mTvNumberImages.setVisibility(View.GONE);
		setUpSpinnerCategories();
		startGetLocation();
	}

	public void setUpSpinnerCategories() {
		ArrayList<CategoryObject> lisCatObjects = TotalDataManager
				.getInstance().getListCategoryObjects();
		// With no categories the spinner gets no adapter, so its selected position stays invalid
		// and posting is refused.
		if (lisCatObjects == null || lisCatObjects.size() <= 0)
			return;
		int numberCategories = lisCatObjects.size();
		listCategories = new String[numberCategories + 1];
		listCategories[0] = getString(R.string.title_select_category);
		// With 3 categories the array has length 4: slot 0 is the prompt and slots 1 to 3 take
		// categories 0 to 2.
		for (int i = 1; i < numberCategories + 1; i++) {
			listCategories[i] = lisCatObjects.get(i - 1).getName();
		}
		// Creating adapter for spinner
		CategoryAdapter dataAdapter = new CategoryAdapter(mContext,
				android.R.layout.simple_spinner_item, listCategories,
				mContext.mTypeFaceRegular);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		mSpinner.setAdapter(dataAdapter);
	}

	public void onLoadMedia() {
		// Photos win over a video; the video is shown only when the photo list is null or empty.
		if (TotalDataManager.getInstance().getListUploadPhotos() != null
				&& TotalDataManager.getInstance().getListUploadPhotos().size() > 0) {
			ArrayList<MediaObject> listUploadPhotos = TotalDataManager
					.getInstance().getListUploadPhotos();
			String pathUri = listUploadPhotos.get(0).getUri();
			mCircelAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage("file://" + pathUri,
					mCircelAvatar, mContext.mImgFeedOptions);
			mImgPlay.setVisibility(View.GONE);
			// Only the first photo is drawn, so the badge counts the rest: 3 photos give "+2",
			// while 1 photo hides the badge.
			int numberImage = listUploadPhotos.size() - 1;
			if (numberImage > 0) {
				mTvNumberImages.setVisibility(View.VISIBLE);
				mTvNumberImages.setText("+" + String.valueOf(numberImage));
			} else {
				mTvNumberImages.setVisibility(View.GONE);
			}
		} else {
			MediaObject mUploadVideo = TotalDataManager.getInstance()
					.getUploadVideoObject();
			if (mUploadVideo != null) {
				mCircelAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(
						"file://" + mUploadVideo.getThumbUri(), mCircelAvatar,
						mContext.mImgFeedOptions);
				mImgPlay.setVisibility(View.VISIBLE);
				mTvNumberImages.setVisibility(View.GONE);
			} else {
				// Neither photos nor a video: the camera drawable is shown uncropped as an empty
				// picker.
				mCircelAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				mCircelAvatar.setImageResource(R.drawable.big_camera);
				mImgPlay.setVisibility(View.GONE);
				mTvNumberImages.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task and clearing mHandler stops both pending polls and a running lookup
		// from touching views after the fragment is gone.
		if (mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_photo:
			showDiaglogMediaSelected();
			break;
		case R.id.layout_location:
			if (mCallback != null) {
				String address = mTvLocation.getText().toString();
				// Placeholder texts are sent as an empty address, so the search screen starts
				// without a stale label.
				if (StringUtils.isEmptyString(address)
						|| address.equals(getString(R.string.title_unknown_address))
						|| address
								.equals(getString(R.string.title_getting_location))) {
					address = "";
				}
				// Coordinates stay 0 unless the user has already picked a place; the polled
				// current location is not passed here.
				double lat = 0;
				double lon = 0;
				if (mSettingLocation != null) {
					lat = mSettingLocation.getLatitude();
					lon = mSettingLocation.getLongitude();
				}
				mCallback.onSearchLocation(R.id.fragment_home_camera, "",
						address, lat, lon);
			}
			break;
		case R.id.btn_post_issues:
			startPostIssues();
			break;
		default:
			break;
		}
	}

	private void showDiaglogMediaSelected() {
		AlertDialog mDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.title_adding_options)
				.setItems(R.array.list_add_media_options,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Item 0 adds photos and clears any video, item 1 adds a video and
								// clears all photos, so only one media kind is kept. The thumbnail
								// is refreshed before the host opens its picker.
								if (which == 0) {
									if (mCallback != null) {
										TotalDataManager.getInstance()
												.setUploadVideoObject(null);
										onLoadMedia();
										mCallback.onAddPhoto(
												R.id.fragment_home_camera, "");
									}
								} else if (which == 1) {
									if (mCallback != null) {
										
										TotalDataManager.getInstance()
												.clearAllUploadPhoto();
										
										onLoadMedia();
										mCallback
												.onAddVideo(
														R.id.fragment_home_camera,
														"");
									}
								}
							}
						})
				.setPositiveButton(getString(R.string.title_cancel),
						new DialogInterface.OnClickListener() {
							// The button labelled cancel only closes the dialog.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		mDialog.show();
	}

	/**
	 * Polls reverse geocoding through mHandler. It retries every 5 s while offline, while no
	 * location is known or while the lookup returns nothing, and refreshes every 60 s (UPDATE_TIME
	 * * 12) after a success. Each run schedules the next one, so only removeCallbacksAndMessages,
	 * with a lookup still running cancelled, stops the chain.
	 */
	private void startGetLocation() {
		// Read fresh on every run, so each poll geocodes the newest location stored in
		// TotalDataManager.
		final Location mCurrentLocation = TotalDataManager.getInstance()
				.getCurrentLocation();
		DBLog.d(TAG, "==============>start get location");
		if (ApplicationUtils.isOnline(mContext)
				&& mCurrentLocation != null) {
			mDBTask = new DBTask(new IDBTaskListener() {
				// Written on the background thread and read in onPostExcute, which runs after it.
				private String address;

				@Override
				public void onPreExcute() {

				}

				@Override
				public void onDoInBackground() {
					address = mDBLocationFinder
							.getNameLocation(mCurrentLocation);
				}

				@Override
				public void onPostExcute() {
					if (StringUtils.isEmptyString(address)) {
						address = getString(R.string.title_unknown_address);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								startGetLocation();
							}
						}, UPDATE_TIME);
					} else {
						mHandler.postDelayed(new Runnable() {
							public void run() {
								startGetLocation();
							}
						}, UPDATE_TIME * 12);
					}
					// A failed lookup shows the unknown-address text, which startPostIssues then
					// rejects as a location.
					mTvLocation.setText(address);
				}
			});
			mDBTask.execute();
		} else {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					startGetLocation();
				}
			}, UPDATE_TIME);
		}
	}

	/**
	 * Replacing the address cancels every pending location poll on mHandler and a lookup still
	 * running, so the background lookup cannot later overwrite the address chosen by the user.
	 * Ignored when the address is empty or the location is null.
	 */
	public void settingLocation(String address, Location mSettingLocation) {
		if (StringUtils.isEmptyString(address) || mSettingLocation == null)
			return;
		mHandler.removeCallbacksAndMessages(null);
		if (mDBTask != null) {
			mDBTask.cancel(true);
		}
		mAddress = address;
		this.mSettingLocation = mSettingLocation;
		mTvLocation.setText(mAddress);
	}

	public void resetLocation() {
		// The label is left empty and the category goes back to the prompt; the poll is not
		// restarted here, so the caller must call startGetLocation.
		mAddress = null;
		mSettingLocation = null;
		mTvLocation.setText("");
		mSpinner.setSelection(0);
	}

	public void startPostIssues() {
		ApplicationUtils.hiddenVirtualKeyboard(mContext, mEdDescription);
		// Checks run in a fixed order (network, location, description, category, address, media),
		// and the first failure shows its toast and stops.
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showToast(R.string.info_lose_internet);
			return;
		}
		// A place chosen by the user takes precedence over the polled device location.
		Location mLocation = mSettingLocation;
		if (mSettingLocation == null) {
			mLocation = TotalDataManager.getInstance().getCurrentLocation();
		}
		if (mLocation == null) {
			mContext.showToast(R.string.info_find_location);
			return;
		}
		final String description = mEdDescription.getText().toString();
		int categoryIndex = mSpinner.getSelectedItemPosition();
		final String address = mTvLocation.getText().toString();
		if (StringUtils.isEmptyString(description)) {
			mContext.showToast(R.string.info_des_empty);
			return;
		}
		// Position 0 is the prompt, not a real category, and -1 means the spinner has no
		// categories.
		if (categoryIndex <= 0) {
			mContext.showToast(R.string.info_category_error);
			return;
		}
		// The label doubles as the posted address, so the placeholder texts for an unknown address
		// or a lookup not yet done must not be sent.
		if (StringUtils.isEmptyString(address)
				|| address.equalsIgnoreCase(getString(R.string.title_unknown_address))
				|| address.equalsIgnoreCase(getString(R.string.title_getting_location))) {
			mContext.showToast(R.string.info_location_error);
			return;
		}
		// The spinner position is one past the list index: position 2 selects category 1.
		CategoryObject categoryObject = TotalDataManager.getInstance()
				.getListCategoryObjects().get(categoryIndex - 1);
		final String catId = categoryObject.getId();

		DBLog.d(TAG, "======================>catId=" + catId);
		final Location mCurrentLocation = mLocation;
		final ArrayList<MediaObject> listUploadPhotos = TotalDataManager
				.getInstance().getListUploadPhotos();
		final MediaObject mUploadVideo = TotalDataManager.getInstance()
				.getUploadVideoObject();

		// Posting needs a non-empty photo list or a video with a non-empty uri; otherwise the
		// add-media toast is shown.
		if ((listUploadPhotos != null && listUploadPhotos.size() != 0)
				|| (mUploadVideo != null && !StringUtils.isEmptyString(mUploadVideo.getUri()))) {
			// Location polling and a lookup still running stop only once the upload starts, so a
			// lookup finishing mid-post cannot change the label under the upload.
			mHandler.removeCallbacksAndMessages(null);
			if (mDBTask != null) {
				mDBTask.cancel(true);
			}
			mDBTask = new DBTask(new IDBTaskListener() {
				private ResultObject mResultObject;
				private ProgressDialog mProgressDialog;

				@Override
				public void onPreExcute() {
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// The title follows the same photos-first order as onDoInBackground.
					if (listUploadPhotos != null && listUploadPhotos.size() > 0) {
						mProgressDialog
								.setTitle(getString(R.string.title_uploading_photo));
					} else if (mUploadVideo != null) {
						mProgressDialog
								.setTitle(getString(R.string.title_uploading_video));
					}
					// Non-cancelable and with the back key swallowed, the dialog stays until
					// onPostExcute dismisses it.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMax(100);
					mProgressDialog.show();
					mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								return true; // Don't let back button pressed!
							}
							return false;
						}
					});
				}

				@Override
				public void onDoInBackground() {
					// The video branch is reached only when the photo list is null or empty, so
					// the guard above was met by the video.
					if (listUploadPhotos != null && listUploadPhotos.size() > 0) {
						mResultObject = CityzenNetUtils.postImageIssues(
								mContext,
								SettingManager.getUserId(mContext),
								listUploadPhotos, description, catId,
								mCurrentLocation, address,
								new DBMultiPartEntity.OnProgressListener() {

									@Override
									public void onTransferred(long transferred,
											long totalSize) {
										// The progress bar is updated through runOnUiThread.
										// Example: 512 of 2048 bytes gives 100.0 * 512 / 2048 =
										// 25.
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int percent = (int) (100.0F * transferred / totalSize);
												mProgressDialog
														.setProgress(percent);
											}
										});
									}

									@Override
									public boolean onCheckCanceled() {
										// Returning false lets the transfer run to its end; the
										// dialog offers no way to stop it.
										return false;
									}
								});
					} else {
						mResultObject = CityzenNetUtils.postVideoIssues(
								mContext,
								SettingManager.getUserId(mContext),
								mUploadVideo, description, catId,
								mCurrentLocation, address,
								new DBMultiPartEntity.OnProgressListener() {
									@Override
									public void onTransferred(long transferred,
											long totalSize) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int percent = (int) (100.0F * transferred / totalSize);
												mProgressDialog
														.setProgress(percent);
											}
										});
									}

									@Override
									public boolean onCheckCanceled() {
										return false;
									}
								});
					}
				}

				@Override
				public void onPostExcute() {
					mProgressDialog.dismiss();
					// A null result is treated as a server error. A failed post keeps the form, so
					// polling resumes unless the user chose the place.
					if (mResultObject == null) {
						mContext.showToast(R.string.info_server_error);
						if (mSettingLocation == null)
							startGetLocation();
						return;
					}
					String message = mResultObject.getMessage();
					if (mResultObject.isSuccess()) {
						// On success both media kinds, the description, the thumbnail, the chosen
						// place and the category are reset, and polling restarts for the next
						// report.
						TotalDataManager.getInstance().clearAllUploadPhoto();
						TotalDataManager.getInstance().setUploadVideoObject(null);
						mEdDescription.setText("");
						onLoadMedia();
						resetLocation();
						startGetLocation();
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_post_success);
						}
						mContext.showToast(message);
						// The feed is flagged for a reload, and the hosting TabMainActivity then
						// switches to its first tab.
						FragmentHomeFeed.isNeedRefresh = true;
						((TabMainActivity) mContext.getParent())
								.showTab(0);
					} else {
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_server_error);
						}
						mContext.showToast(message);
						// A refused post keeps the form as entered; polling resumes only when no
						// place was chosen, since a poll could overwrite that choice.
						if (mSettingLocation == null)
							startGetLocation();
					}
				}
			});
			mDBTask.execute();
		} else {
			mContext.showToast(R.string.info_add_media);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ICameraListener; a failed cast is rethrown with the
			// activity named in the message.
			mCallback = (ICameraListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IShowProfileListener");
		}
	}
}
