/*
 * Runs the full-screen tab shell: a TabHost whose tabs each start their own activity, plus
 * location tracking that feeds the shared TotalDataManager. onCreate restores saved coordinates
 * and builds the tabs in a fixed order, adding the camera tab only for non-contractor users. When
 * launched with the push extra it jumps to the notification tab, then starts tracking.
 * startTracking binds the tracking service and registers a receiver whose location broadcasts are
 * queued on DBListExcuteAction and stored as the current location. onDestroy stops tracking and
 * removes the receiver.
 */
package com.lorbenex.cityzen;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.dialog.utils.AlertDialogUtils;
import com.lorbenex.location.TrackLocationService;
import com.lorbenex.location.TrackRecordServiceController;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.StringUtils;

public class TabMainActivity extends TabActivity implements ICityzenConstants, IDBConstantURL {

	private static final String TAG = TabMainActivity.class.getSimpleName();
	private TabHost mTabHost;
	/**
	 * Non-null only while tracking runs; startTracking uses it as a start-once guard and
	 * onDestroyTrackingService resets it to null.
	 */
	private TrackRecordServiceController mTrackingController;
	/**
	 * Created on first registration; registerBroadCast skips when it is already set.
	 */
	private TrackLocationBroadcast mTrackLocationReceiver;
	private boolean isPushNotification;
	/**
	 * Set on the first window focus so invalidateTab runs once from there; later updates come from
	 * the tab-change listener.
	 */
	private boolean isCalCulate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.tab_main);
		mTabHost = getTabHost();
		Intent mIntent = getIntent();
		if (mIntent != null) {
			isPushNotification = mIntent.getBooleanExtra("push", false);
		}
		double lat = SettingManager.getLat(this);
		double lng = SettingManager.getLon(this);
		// Both values must be non-zero, so a latitude or longitude of exactly 0 leaves the setting
		// location untouched.
		if (lat != 0 && lng != 0) {
			Location mSettingLocation = new Location("");
			mSettingLocation.setLatitude(lat);
			mSettingLocation.setLongitude(lng);
			TotalDataManager.getInstance().setSettingLocation(mSettingLocation);
		}
		// Tab indexes follow this order: home 0, map 1, then camera 2, notification 3 and profile
		// 4, or notification 2 and profile 3 when the camera tab is left out.
		createNewTab("", "TAG_HOME");
		createNewTab("", "TAG_MAP");
		if (!SettingManager.getUserType(TabMainActivity.this).equals("contractor"))
			createNewTab("", "TAG_POST");
		createNewTab("", "TAG_NOTI");
		createNewTab("", "TAG_PROFILE");
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				invalidateTab();
			}
		});
		if (isPushNotification) {
			// Without the camera tab the notification tab sits one position earlier
			if (SettingManager.getUserType(TabMainActivity.this).equals("contractor"))
				showTab(2);
			else
				showTab(3);
		}
		// Started after the tabs exist; startTracking does nothing if a controller is already
		// held.
		startTracking();
	}

	private void startTracking() {
		if (mTrackingController == null) {
			mTrackingController = TrackRecordServiceController.getInstance();
			mTrackingController.bindTrackingService(TabMainActivity.this, null);
			mTrackingController.startTracking();
			registerBroadCast();
		}
	}

	/**
	 * Both buttons run the same callback, so the caller can't tell them apart; with a null
	 * callback the buttons trigger nothing extra.
	 */
	public void showInfoDialog(int res_title, int res_info, final IDBCallback mDBCallback) {
		Dialog mAlertDialog = AlertDialogUtils.createInfoDialog(TabMainActivity.this, 0, res_title,
				R.string.title_ok, res_info, new AlertDialogUtils.IOnDialogListener() {

					@Override
					public void onClickButtonPositive() {
						if (mDBCallback != null) {
							mDBCallback.onAction();
						}
					}

					@Override
					public void onClickButtonNegative() {
						if (mDBCallback != null) {
							mDBCallback.onAction();
						}
					}
				});
		mAlertDialog.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!isCalCulate) {
			isCalCulate = true;
			invalidateTab();
		}
	}

	private void createNewTab(String title, String pTag) {
		View indicator = LayoutInflater.from(TabMainActivity.this).inflate(R.layout.tab_bg, null);
		ImageView mImageView = (ImageView) indicator.findViewById(R.id.icon_tab);
		// Each tag maps to one activity and icon; an unrecognised tag adds no tab, though an
		// indicator view is still inflated.
		if (pTag.equals("TAG_HOME")) {
			TabSpec tabHome = mTabHost.newTabSpec(pTag).setIndicator(indicator)
					.setContent(new Intent(TabMainActivity.this, TabHomeActivity.class));
			mImageView.setBackgroundResource(R.drawable.home_tab);
			mTabHost.addTab(tabHome);
		} else if (pTag.equals("TAG_MAP")) {
			TabSpec tabMap = mTabHost.newTabSpec(pTag).setIndicator(indicator)
					.setContent(new Intent(TabMainActivity.this, TabMapActivity.class));
			mImageView.setBackgroundResource(R.drawable.icon_map_tab);
			mTabHost.addTab(tabMap);
		} else if (pTag.equals("TAG_POST")) {
			TabSpec tabPost = mTabHost.newTabSpec(pTag).setIndicator(indicator)
					.setContent(new Intent(TabMainActivity.this, TabCameraActivity.class));
			mImageView.setBackgroundResource(R.drawable.icon_camera_tab);
			mTabHost.addTab(tabPost);
		} else if (pTag.equals("TAG_NOTI")) {
			TabSpec tabNoti = mTabHost.newTabSpec(pTag).setIndicator(indicator)
					.setContent(new Intent(TabMainActivity.this, TabNotificationActivity.class));
			mImageView.setBackgroundResource(R.drawable.icon_notification_tab);
			mTabHost.addTab(tabNoti);
		} else if (pTag.equals("TAG_PROFILE")) {
			TabSpec tabProfile = mTabHost.newTabSpec(pTag).setIndicator(indicator)
					.setContent(new Intent(TabMainActivity.this, TabProfileActivity.class));
			mImageView.setBackgroundResource(R.drawable.icon_profile_tab);
			mTabHost.addTab(tabProfile);
		}
	}

	/**
	 * Shows each tab's R.id.indicator view only at the selected index: with five tabs and tab 1
	 * selected, child 1 is visible and children 0, 2, 3 and 4 are gone.
	 */
	private void invalidateTab() {
		int currentTab = mTabHost.getCurrentTab();
		int mSize = mTabHost.getTabWidget().getChildCount();
		for (int i = 0; i < mSize; i++) {
			View mDevider = mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator);
			if (currentTab == i) {
				mDevider.setVisibility(View.VISIBLE);
			} else {
				mDevider.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The index is positional, so the notification tab is at 2 or 3 depending on whether the
	 * camera tab was created.
	 */
	public void showTab(int mIndex) {
		mTabHost.setCurrentTab(mIndex);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Every back press reaching the shell is consumed rather than passed to default
			// handling.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void registerBroadCast() {
		if (mTrackLocationReceiver == null) {
			try {
				mTrackLocationReceiver = new TrackLocationBroadcast();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.ypyproductions.location.UPDATE_MY_LOCATION");
				// Only senders holding Manifest.permission.C2D_MESSAGE can deliver to this
				// receiver; a registration error is printed and swallowed.
				registerReceiver(mTrackLocationReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Tracking is stopped before the receiver goes; each helper catches its own exceptions, so
		// one failing step doesn't skip the other.
		super.onDestroy();
		try {
			onDestroyTrackingService();
			unRegisterBroadCast();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroyTrackingService() {
		try {
			if (mTrackingController != null) {
				// Order: stop tracking, unbind and stop the service, release the controller, then
				// clear the field so a later startTracking binds afresh.
				mTrackingController.stopTracking();
				mTrackingController.unbindTrackingServiceAndStop(TabMainActivity.this);
				mTrackingController.onDestroy();
				mTrackingController = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unRegisterBroadCast() {
		try {
			if (mTrackLocationReceiver != null) {
				unregisterReceiver(mTrackLocationReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles UPDATE_MY_LOCATION broadcasts by queuing the update on the action queue instead of
	 * changing data inside onReceive.
	 */
	private class TrackLocationBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			try {
				String action = intent.getAction();
				if (!StringUtils.isEmptyString(action) && action.equals("com.ypyproductions.location.UPDATE_MY_LOCATION")) {
					// Absent extras read as 0 rather than as the unknown marker checked below.
					final double mLastLocLat = intent.getDoubleExtra("KEY_LAT", 0);
					final double mLastLocLng = intent.getDoubleExtra("KEY_LNG", 0);
					DBListExcuteAction.getInstance().queueAction(new IDBCallback() {

						@Override
						public void onAction() {
							// -1000 marks an unknown position
							if (mLastLocLat != TrackLocationService.UNKNOWN_COORDINATE && mLastLocLng != TrackLocationService.UNKNOWN_COORDINATE) {
								// The fix is labelled with the gps provider name; only latitude
								// and longitude are carried over.
								Location mNewLocation = new Location("gps");
								mNewLocation.setLongitude(mLastLocLng);
								mNewLocation.setLatitude(mLastLocLat);
								TotalDataManager.getInstance().setCurrentLocation(mNewLocation);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
