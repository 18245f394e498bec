/*
 * Runs the app's launch screen. On create it sets up the shared image loader, shows the version
 * and marks the app online. On each resume it checks Play services and location providers, then
 * the internet connection, and after a 2 second delay it either logs in again with stored
 * credentials or opens the login screen. A stored Facebook id is tried before a stored password.
 * Both login tasks copy the server's profile into SettingManager and the category list into
 * TotalDataManager. They then open the main tabs when the user status is "1", the activation
 * screen for any other status, or the login screen when the server refuses. The flags
 * isShowingDialog, isLoading and isPressBack keep the flow from starting twice and decide when
 * Back may leave.
 */
package com.lorbenex.cityzen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.DBImageLoader;
import com.lorbenex.cityzen.object.LoginObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.dialog.utils.AlertDialogUtils;
import com.lorbenex.location.utils.GoogleLocationUtils;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

public class SplashActivity extends DBFragmentActivity implements
		ICityzenConstants {
	/**
	 * Filled from the "push" extra and passed on only when a login succeeds with status "1"; the
	 * activation and login routes drop it.
	 */
	private boolean isPushNotification = false;
	public static final String TAG = SplashActivity.class.getSimpleName();

	private TextView mTvCopyright, mTvVersion;
	/**
	 * Only startNormalLogin stores its task here; startLoginFB keeps its task in a local variable
	 * of the same name, which hides this field.
	 */
	private DBTask mDBTask;
	/**
	 * Runs the delayed routing step; onDestroy clears it so the step cannot start activities after
	 * teardown.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set when the delayed routing is scheduled and cleared only on the no-internet or no-response
	 * paths, so a later resume can schedule it again.
	 */
	private boolean isLoading;
	/**
	 * Set on the same failure paths; onKeyDown lets Back close the app only when this is true.
	 */
	private boolean isPressBack;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Intent mIntent = getIntent();
		if (mIntent != null) {
			// A missing extra gives false.
			isPushNotification = mIntent.getBooleanExtra("push", false);
		}
		DBLog.d(TAG, "================>isPushNotification=" + isPushNotification);
		// Caps memory-cached images at 400x400 and sets the disk cache to 80 * 1024 * 1024 =
		// 83,886,080 bytes, with MD5-hashed file names and first-in first-out task order.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(400, 400)
				.imageDownloader(new DBImageLoader(this))
				.diskCacheExtraOptions(400, 400, null).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(80 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.FIFO).writeDebugLogs()
				.build();
		// The shared ImageLoader singleton needs this init before any load goes through it.
		ImageLoader.getInstance().init(config);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mTvCopyright = (TextView) findViewById(R.id.tv_copyright);
		mTvVersion = (TextView) findViewById(R.id.tv_version);
		mTvCopyright.setTypeface(mTypeFaceLight);
		mTvVersion.setTypeface(mTypeFaceLight);
		mTvVersion.setText(String.format(
				getString(R.string.info_version_format),
				ApplicationUtils.getVersionName(this)));
		Log.d(TAG, "====================>keyhash =" + ApplicationUtils.getHashKey(this));
		// Marked online here; the Back exit path sets it to false again.
		SettingManager.setOnline(SplashActivity.this, true);
		 // Comes after the isPushNotification log above, so that log follows whatever debug state
		 // DBLog had before this call.
		 DBLog.setDebug(false);
	}

	/**
	 * Keeps a repeated resume, such as a return from location settings, from starting the check
	 * while one is already pending; every exit path of the flow resets it.
	 */
	private boolean isShowingDialog = false;

	@Override
	protected void onResume() {
		super.onResume();
		mProgressBar.setVisibility(View.VISIBLE);
		if (!isShowingDialog) {
			isShowingDialog = true;
			// The callback runs only when Play services are available and at least one location
			// provider is on.
			checkTurnOnGps(new IDBCallback() {
				@Override
				public void onAction() {
					// With no connection the flags are reset, so Back can leave and the next
					// resume runs the whole check again.
					if (!ApplicationUtils.isOnline(SplashActivity.this)) {
						showToast(R.string.info_lose_internet);
						isPressBack = true;
						isLoading = false;
						isShowingDialog = false;
					} else {
						if (!isLoading) {
							isLoading = true;
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Automatic login needs both a stored email and a stored user
									// id. A Facebook id is then preferred over a password. When
									// these are missing, the code falls through to the login
									// screen.
									if (!StringUtils.isEmptyString(SettingManager.getEmai(SplashActivity.this)) && !StringUtils
													.isEmptyString(SettingManager.getUserId(
															SplashActivity.this))) {
										// login FB
										if (!StringUtils.isEmptyString(SettingManager.getFBId(
												SplashActivity.this))) {
											startLoginFB();
											return;
										}
										if (!StringUtils.isEmptyString(SettingManager.getPassword(SplashActivity.this))) {
                                            startNormalLogin();
                                            return;
                                        }
									}
									mProgressBar.setVisibility(View.INVISIBLE);
									Intent mIntent = new Intent(
											SplashActivity.this,
											LoginActivity.class);
									startActivity(mIntent);
									finish();
								}
							}, 2000);
						}
					}
				}
			});
		}
	}

	private void startLoginFB() {
		// Fetches the Facebook login result in the listener's background hook and routes on it in
		// the post hook, with mResultObject carrying the result between them.
		DBTask mDBTask = new DBTask(new IDBTaskListener() {
			private LoginObject mResultObject;

			@Override
			public void onPreExcute() {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDoInBackground() {
				// Sends the stored name, email and Facebook id.
				mResultObject = CityzenNetUtils.onLoginUsingFB(
						SplashActivity.this, 
						SettingManager.getName(SplashActivity.this),
						SettingManager.getEmai(SplashActivity.this),
						SettingManager.getFBId(SplashActivity.this));
				// A failed or missing result leaves all stored settings as they were.
				if(mResultObject != null && mResultObject.isSuccess()) {
					SettingManager.setName(SplashActivity.this, mResultObject.getName());
					SettingManager.setUserId(SplashActivity.this, mResultObject.getUserId());
                    SettingManager.setUserType(SplashActivity.this, mResultObject.getUserType());
                    if (!StringUtils.isEmptyString(mResultObject.getAvatar())) {
                        SettingManager.setAvatar(SplashActivity.this, mResultObject.getAvatar());
                    } else {
                    	// With no server avatar, the avatar becomes the Facebook Graph
                    	// large-picture address built from the stored Facebook id.
                    	String avatar = String.format("https://graph.facebook.com/%1$s/picture?type=large",SettingManager.getFBId(SplashActivity.this));
                    	SettingManager.setAvatar(SplashActivity.this, avatar);
                    }
					DBLog.d(TAG, "==================>userStatus="+mResultObject.getUserStatus());
                    SettingManager.setUserStatus(SplashActivity.this, mResultObject.getUserStatus());
                    // Empty fields are skipped, so earlier stored values for postal code, address,
                    // lat and lon stay in place.
                    if(!StringUtils.isEmptyString(mResultObject.getPostalCode())){
                    	SettingManager.setPostalCode(SplashActivity.this, mResultObject.getPostalCode());
                    }
                    
                    if (!StringUtils.isEmptyString(mResultObject.getAddress())){
                    	SettingManager.setAddressPostalCode(SplashActivity.this, mResultObject.getAddress());
                    }
                    
                    if (!StringUtils.isEmptyString(mResultObject.getLat())){
                    	// The server string must be numeric; for example "48.85" is stored as the
                    	// double 48.85.
                    	SettingManager.setLat(SplashActivity.this, Double.parseDouble(mResultObject.getLat()));
                    }
                    if(!StringUtils.isEmptyString(mResultObject.getLon())){
                    	SettingManager.setLon(SplashActivity.this, Double.parseDouble(mResultObject.getLon()));
                    }
                    
                    // Categories are loaded only after a successful login; a null list keeps
                    // whatever TotalDataManager held before.
                    ArrayList<CategoryObject> mListCategories = CityzenNetUtils.getAllCategories(SplashActivity.this);
                    if(mListCategories != null){
                    	TotalDataManager.getInstance().setListCategoryObjects(mListCategories);
                    }
				}
				
			}

			@Override
			public void onPostExcute() {
				mProgressBar.setVisibility(View.INVISIBLE);
				// A null result means the request gave no response: a toast is shown, Back may leave
				// and a later resume tries again.
				if (mResultObject == null) {
					showToast(R.string.info_server_error);
					isPressBack = true;
					isLoading = false;
					isShowingDialog = false;
				} else {
					String message = mResultObject.getMessage();
					if (mResultObject.isSuccess()) {// login ok
						
						// The status is read back from SettingManager, which the background step
						// just wrote: "1" opens the tabs and any other value opens the activation
						// screen.
						if(SettingManager.getUserStatus(SplashActivity.this).equals("1")){
							Intent mIntent = new Intent(SplashActivity.this, TabMainActivity.class);
							if(isPushNotification){
								mIntent.putExtra("push", true);
							}
							startActivity(mIntent);
							finish();
						}else{
							Intent mIntent = new Intent(SplashActivity.this, ActivateCodeActivity.class);
							startActivity(mIntent);
							finish();
						}
					} else { // login not ok
						// A refusal with an empty message shows the generic server error instead,
						// then sends the user to the login screen.
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_server_error);
						}
						showToast(message);
						Intent mIntent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivity(mIntent);
						finish();
					}
				}
			}
		});
		mDBTask.execute();
	}

	protected void startNormalLogin() {
		// Follows the same flow as the Facebook login, but with the stored email and password. It
		// also stores a Facebook id when the server returns one, and it keeps the earlier avatar
		// when none is returned.
		mDBTask = new DBTask(new IDBTaskListener() {
			private LoginObject mResultObject;

			@Override
			public void onPreExcute() {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDoInBackground() {
				mResultObject = CityzenNetUtils.onLogin(SplashActivity.this, SettingManager.getEmai(SplashActivity.this), 
						SettingManager.getPassword(SplashActivity.this));
				if (mResultObject != null) {
					if (mResultObject.isSuccess()) {// login OK
						// set data
						SettingManager.setName(SplashActivity.this, mResultObject.getName());
						SettingManager.setUserId(SplashActivity.this, mResultObject.getUserId());
						SettingManager.setUserType(SplashActivity.this, mResultObject.getUserType());
						if (!StringUtils
								.isEmptyString(mResultObject.getAvatar())) {
							SettingManager.setAvatar(SplashActivity.this,
									mResultObject.getAvatar());
						}
						// Storing the Facebook id here makes the next launch try the Facebook
						// login first.
						if (!StringUtils.isEmptyString(mResultObject.getFbId())) {
							SettingManager.setFBId(SplashActivity.this,
									mResultObject.getFbId());
						}
						DBLog.d(TAG, "==================>userStatus="+mResultObject.getUserStatus());
	                    SettingManager.setUserStatus(SplashActivity.this, mResultObject.getUserStatus());
	                    if(!StringUtils.isEmptyString(mResultObject.getPostalCode())){
	                    	SettingManager.setPostalCode(SplashActivity.this, mResultObject.getPostalCode());
	                    }
	                    
	                    if (!StringUtils.isEmptyString(mResultObject.getAddress())){
	                    	SettingManager.setAddressPostalCode(SplashActivity.this, mResultObject.getAddress());
	                    }
	                    
	                    if (!StringUtils.isEmptyString(mResultObject.getLat())){
	                    	SettingManager.setLat(SplashActivity.this, Double.parseDouble(mResultObject.getLat()));
	                    }
	                    if(!StringUtils.isEmptyString(mResultObject.getLon())){
	                    	SettingManager.setLon(SplashActivity.this, Double.parseDouble(mResultObject.getLon()));
	                    }
						
						ArrayList<CategoryObject> mListCategories = CityzenNetUtils.getAllCategories(SplashActivity.this);
						if(mListCategories != null){
                        	TotalDataManager.getInstance().setListCategoryObjects(mListCategories);
                        }
					}// end login OK
				}
			}

			@Override
			public void onPostExcute() {
				mProgressBar.setVisibility(View.INVISIBLE);
				// Handles a missing result the same way as the Facebook login: a toast, the flags
				// reset, and Back allowed to leave.
				if (mResultObject == null) {
					showToast(R.string.info_server_error);
					isPressBack = true;
					isLoading = false;
					isShowingDialog = false;
				} else {
					String message = mResultObject.getMessage();
					if (mResultObject.isSuccess()) {// login ok
						if(SettingManager.getUserStatus(SplashActivity.this).equals("1")){
							Intent mIntent = new Intent(SplashActivity.this, TabMainActivity.class);
							if(isPushNotification){
								mIntent.putExtra("push", true);
							}
							startActivity(mIntent);
							finish();
						}else{
							Intent mIntent = new Intent(SplashActivity.this, ActivateCodeActivity.class);
							startActivity(mIntent);
							finish();
						}
						
					} else { // login not ok
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_server_error);
						}
						showToast(message);
						
						Intent mIntent = new Intent(SplashActivity.this, LoginActivity.class);
						startActivity(mIntent);
						finish();
					}
				}
			}
		});
		mDBTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback, including the delayed routing runnable.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed in every case; it exits only after a failed internet check or a
			// login with no response, and then also tears down shared data and marks the app offline.
			if (isPressBack) {
				TotalDataManager.getInstance().onDestroy();
				DBListExcuteAction.getInstance().onDestroy();
				SettingManager.setOnline(SplashActivity.this, false);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Has three outcomes. With Play services present, it either shows the location dialog or runs
	 * the callback. A recoverable Play services error shows Google's error dialog. Any other
	 * status closes the screen.
	 */
	private void checkTurnOnGps(IDBCallback mDBCallback) {
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(SplashActivity.this);
		if (status == ConnectionResult.SUCCESS) {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGpsProvider = manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkProvider = manager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With both providers off, isShowingDialog stays true until a dialog button resets it.
			if (!isGpsProvider && !isNetworkProvider) {
				showDialogTurnOnLocationService();
			} else {
				if (mDBCallback != null) {
					mDBCallback.onAction();
				}
			}
		} else if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
			// Reset so that the resume after the error dialog runs the check again.
			isShowingDialog = false;
			GooglePlayServicesUtil.getErrorDialog(status, SplashActivity.this,
					1111).show();
		} else {
			DBLog.i(TAG, "This device is not supported.");
			// An unrecoverable status ends the screen without trying internet or login.
			finish();
		}
	}

	private void showDialogTurnOnLocationService() {
		Dialog mDialog = AlertDialogUtils.createFullDialog(this, 0,
				R.string.title_location_services_disable,
				R.string.title_settings, R.string.title_cancel,
				R.string.info_location_services_disable,
				new AlertDialogUtils.IOnDialogListener() {
					@Override
					public void onClickButtonPositive() {

						Intent intent;
						// Uses Google's own location settings screen when GoogleLocationUtils
						// reports it available, otherwise the system location settings.
						if (GoogleLocationUtils.isAvailable(SplashActivity.this)) {
							intent = new Intent(
									"com.google.android.gsf.GOOGLE_LOCATION_SETTINGS");
						} else {
							intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// Reset so that returning from settings lets onResume recheck the
						// providers with their new state.
						isShowingDialog = false;
					}

					@Override
					public void onClickButtonNegative() {
						isShowingDialog = false;
						// Cancel tears down app data through the shared onDestroyData before
						// closing.
						onDestroyData();
						finish();
					}
				});
		mDialog.show();
	}

}
