/*
 * Lets the user choose a place on a Google map, by dragging the map or by searching an address,
 * and hands that place back to the fragment that opened this one. onStart reads the starting
 * coordinates and address from the arguments once. findView then wires the widgets and calls
 * setUpMapIfNeeded, which centres the map through displayMyLocation. Each camera move replaces
 * mTargetLocation, and while isAllowFindName is set a queued reverse-geocoding action refreshes
 * mAddress, mPostalCode and the hint text. Address searches run on a DBTask and move the camera to
 * the result. Done passes the chosen address and location to the caller, found by id or tag, and
 * then goes back.
 */
package com.lorbenex.cityzen.fragment;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lorbenex.abtractclass.fragment.IDBFragmentConstants;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.adapter.FindLocationAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.view.TouchableWrapperLayout;
import com.lorbenex.cityzen.view.TouchableWrapperLayout.UpdateMapAfterUserInterection;
import com.lorbenex.location.DBLastLocationFinder;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringUtils;

/**
 * Registers itself as the camera listener in displayMyLocation, so camera moves reach
 * onCameraChange only after a location has been shown once.
 */
public class FragmentShiftTagLocation extends SupportMapFragment implements ICityzenConstants,
																	  IDBFragmentConstants,
																	  IDBConstantURL,
																	  OnCameraChangeListener
{
	/** TAGS */
	public static final String TAG = FragmentShiftTagLocation.class.getSimpleName();
		
	/** PARAM */
	private int mIdFragment;
	/**
	 * With mIdFragment, identifies the calling fragment: a positive id is looked up first, and
	 * otherwise this tag is used.
	 */
	private String mNameFragment;
	
	/** OBJECT */
	private DBFragmentActivity mContext;
	private Handler mHandler = new Handler();
	private DBTask mDbTask;
	private DBLastLocationFinder mDBLocationFinder;
	
	/** MAP */
	private GoogleMap mMap;
	private View mSupportMapView;
	/**
	 * True while mSupportMapView is a child of mRootLayoutMap, so onCreateView and onResume add it
	 * once and onPause removes it once.
	 */
	private boolean isAddedMap;
	private TouchableWrapperLayout mRootLayoutMap;
	
	/** LOCATION */
	private Location mStartLocation;
	/**
	 * The place currently selected, read by startSetLocation and getNameLocation. It is replaced
	 * by a new object on every camera change, and those methods compare it by reference.
	 */
	private Location mTargetLocation; 
	/**
	 * Set while displayMyLocation works and kept true while a retry is pending, so any call made
	 * meanwhile returns without effect.
	 */
	private boolean isDisplayLocation;
	private String mAddress;
	private String mPostalCode;
	/**
	 * Default 0 when missing. Both values must be non-zero to build mStartLocation, so a latitude
	 * of 0 with a longitude of 10 gives no start location.
	 */
	private double mLat;
	private double mLon;
	
	/** WIDGET */
	private RelativeLayout mRootView;
	private Button mBtBack;
	private Button mBtDone;
	private Button mBtCurrentLocation;
	/**
	 * Lets onStart's setup run once per instance, although onStart runs again after every restart.
	 */
	private boolean isFindView;
	private ImageView mImageCurrentLocation;
	private AutoCompleteTextView mEditSearch;
	
	/** STATUS */
	private boolean isAllowFindName;
	/**
	 * The first focus gain keeps the hint taken from the arguments, and later ones replace it with
	 * the prompt. onPause resets this flag.
	 */
	protected boolean isFirstTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The map view made by the superclass is placed below the header, at index 0, so the other
		// children of the wrapper draw on top of it.
		mSupportMapView = super.onCreateView(inflater, container, savedInstanceState);
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_shift_tag_location, container, false);	
		mRootLayoutMap = (TouchableWrapperLayout) mRootView.findViewById(R.id.layout_map);
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mLayoutParams.addRule(RelativeLayout.BELOW, R.id.layout_header);
		mSupportMapView.setLayoutParams(mLayoutParams);
		if (!isAddedMap) 
		{
			isAddedMap = true;
			mRootLayoutMap.addView(mSupportMapView,0);
		}	
		return mRootView;
	}
	
	private void setUpMapIfNeeded()
	{
		// When Play services are unavailable, only an error dialog is shown, so mMap stays null
		// and the lifecycle and camera code skip the map.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
	    if (status != ConnectionResult.SUCCESS) 
	    {
	        GooglePlayServicesUtil.getErrorDialog(status, mContext, 1111).show();
	    }
	    else if (mMap == null) 
		{			
			// Only the first successful setup fetches the map and centres it, because later calls
			// find mMap already set.
			mMap = this.getMap();
			displayMyLocation(false);
		} 
	}
		
	@Override
	public void onStart() 
	{
		super.onStart();
		if (!isFindView) 
		{
			isFindView = true;
			Bundle args = this.getArguments();
			if (args != null) 
			{
				mNameFragment = args.getString("name_fragment");
				mIdFragment = args.getInt("id_fragment");
				mLat = args.getDouble("lat",0);
				mLon = args.getDouble("lon",0);
				mAddress = args.getString("address");
				DBLog.d(TAG, "==================>mLat="+ mLat);
				DBLog.d(TAG, "==================>mLon="+ mLon);
				DBLog.d(TAG, "==================>mAddress="+ mAddress);
				// Zero counts as "no coordinate", so a start point on the equator or on the prime
				// meridian is ignored and displayMyLocation falls back to the current location.
				if (mLat!=0 && mLon!=0) 
				{
					mStartLocation = new Location("");
					mStartLocation.setLatitude(mLat);
					mStartLocation.setLongitude(mLon);
				}
			}
			// Runs after the arguments are read, because findView shows mAddress as the hint.
			findView();
		}
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if (mMap!=null) 
		{
			// The map view leaves the layout while paused and returns in onResume. Both steps run
			// only when mMap is non-null.
			try {
				if (isAddedMap) 
				 {
					 DBLog.d(TAG, "================>da remove map");
					 mRootLayoutMap.removeView(mSupportMapView);
					 isAddedMap = false;
					 isFirstTime = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Re-adds the map view taken out in onPause, at index 0 as in onCreateView.
		if (mMap!=null) 
		{
			try {
				if (!isAddedMap) 
				{
					 DBLog.d(TAG, "================>da add map");
					 mRootLayoutMap.addView(mSupportMapView, 0);
					 isAddedMap = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Clearing the typed text lets the hint show. Callers pass either a place name in
	 * profile_color or the prompt in grey_text.
	 */
	private void setHintText(String mHint, int color)
	{
		mEditSearch.setText("");
		mEditSearch.setHintTextColor(color);
		mEditSearch.setHint(mHint);
	}
	
	/**
	 * Called once from onStart, after the arguments have been read.
	 */
	public void findView()
	{
		mContext = (DBFragmentActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtDone = (Button) mRootView.findViewById(R.id.btn_done);
		mBtCurrentLocation = (Button) mRootView.findViewById(R.id.btn_current_location);
		mImageCurrentLocation = (ImageView) mRootView.findViewById(R.id.img_location);
		mImageCurrentLocation.setVisibility(View.GONE);
		TextView mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);
		mEditSearch = (AutoCompleteTextView) mRootView.findViewById(R.id.ed_search_location);
		mEditSearch.setTypeface(mContext.mTypeFaceRegular);
		mDBLocationFinder = new DBLastLocationFinder(mContext);
		
		if (!StringUtils.isEmptyString(mAddress)) 
		{
			// Shows the address passed in by the caller as the hint until the user edits the
			// field.
			setHintText(mAddress,mContext.getResources().getColor(R.color.profile_color));
		}
		mEditSearch.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus) 
				{
					if (isFirstTime) 
					{
						setHintText(getString(R.string.title_enter_location),mContext.getResources().getColor(R.color.grey_text));
					}else
					{
						isFirstTime = true;
					}
				}
			}
		});
		mEditSearch.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Every click on the field clears its text and shows the grey prompt again.
				setHintText(getString(R.string.title_enter_location),mContext.getResources().getColor(R.color.grey_text));		
			}
		});
		mBtBack.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Leaves without passing anything back to the caller.
				mContext.backStack(null);
			}
		});
		
		mBtDone.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				startSetLocation();
			}
		});
		
		mBtCurrentLocation.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				displayMyLocation(true);
			}
		});
		
		// Suggestions come from FindLocationAdapter. Picking one whose text is not empty starts
		// forward geocoding of that text.
		final FindLocationAdapter mFindAdapter = new FindLocationAdapter(mContext, R.layout.item_location);
		mEditSearch.setAdapter(mFindAdapter);
		mEditSearch.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
			{
				String address = mFindAdapter.getItem(position);
				if (!StringUtils.isEmptyString(address)) 
				{
					startSearchLocation(address);
				}
			}		
		});
		
		// Once the user touches the map, later camera changes look up the place name.
		mRootLayoutMap.setUpdateMapAfterUserInterection(new UpdateMapAfterUserInterection() 
		{
			
			@Override
			public void onUpdateMapAfterUserInterection() 
			{
				isAllowFindName = true;
			}
		});		

		// Runs last, because displayMyLocation and getNameLocation use mContext, mDBLocationFinder
		// and the widgets set up above.
		setUpMapIfNeeded();
	}
	
	private void startSearchLocation(final String address)
	{
		ApplicationUtils.hiddenVirtualKeyboard(mContext, mEditSearch);
	
		// When offline, only a toast is shown and no task is created.
		if (!ApplicationUtils.isOnline(mContext)) 
		{
			mContext.showToast(R.string.info_lose_internet);
		}else{
			mDbTask = new DBTask(new IDBTaskListener() 
			{
				private Location mLocation;
				// Kept here until the result is applied, so a drag lookup ending meanwhile can't
				// change the searched place's postal code.
				private String mFoundPostalCode;
				
				@Override
				public void onPreExcute() 
				{
					mContext.showProgressDialog();
				}
				
				@Override
				public void onDoInBackground() 
				{
					// Forward geocodes the text, then reverse geocodes the result only to get its
					// postal code.
					mLocation = mDBLocationFinder.getLocationFromAddress(address);
					if (mLocation!=null) 
					{
						Address mAddress = mDBLocationFinder.getAddressLocation(mLocation);
						if (mAddress!=null) 
						{
							mFoundPostalCode = mAddress.getPostalCode();
						}
					}
				}
				
				@Override
				public void onPostExcute() 
				{
					mContext.dimissProgressDialog();
					if (mLocation == null)
					{
						mContext.showToast(R.string.info_server_error);
					}else
						{
							// Example: "12 Main St" with postal code "75001" becomes "12 Main St
							// 75001". An address already containing the code stays as it is, and
							// an empty code becomes "0" with the address left unchanged.
							String finalAddress = address;
							mPostalCode = mFoundPostalCode;
							if (StringUtils.isEmptyString(mPostalCode)) 
							{
								// No postal code is stored as "0", the same value used when
								// reverse geocoding finds no code.
								mPostalCode = "0";
							}else if (!finalAddress.contains(mPostalCode)) 
								{
									finalAddress += " " + mPostalCode;
								}
							mTargetLocation = null;
							mTargetLocation = mLocation;
							mAddress = finalAddress;
							// Passing false turns isAllowFindName off, so the camera change this
							// causes does not replace the searched address with a reverse-geocoded
							// one.
							moveCameraTo(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), false);
						}
				}
			});
			mDbTask.execute();
		}
		
	}
	
	private void startSetLocation()
	{
		// Done hands back the place only when it has changed. The checks below compare Location
		// objects by reference, not by coordinates.
		Fragment mFragmentHome = getLocalFragment();
		if (mFragmentHome!=null) 
		{
			if (mFragmentHome instanceof FragmentCameraHome) 
			{
				Location mLocation = TotalDataManager.getInstance().getCurrentLocation(); 
				// For FragmentCameraHome, nothing is passed when the target is the same object as
				// the manager's current location or the address is empty.
				if (mTargetLocation != null && mLocation != mTargetLocation && !StringUtils.isEmptyString(mAddress)) 
				{
					((FragmentCameraHome)mFragmentHome).settingLocation(mAddress, mTargetLocation);
				}
			}else if (mFragmentHome instanceof FragmentProfileSettings) 
			{
				// For FragmentProfileSettings, the postal code is passed as well. Nothing is
				// passed when the target is the start location object itself.
				if (mTargetLocation != null && (mStartLocation == null ||mTargetLocation != mStartLocation) && !StringUtils.isEmptyString(mAddress)) 
				{
					((FragmentProfileSettings)mFragmentHome).settingLocation(mAddress, mTargetLocation, mPostalCode);
				}
			}
		}
		// Goes back whether or not anything was passed.
		mContext.backStack(null);
	}
	
	/**
	 * Returns null when the id is not positive and the name is empty, and also when no fragment
	 * matches.
	 */
	private Fragment getLocalFragment()
	{
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();
		Fragment mFragmentHome = null;
		if (mIdFragment>0) 
		{			
			mFragmentHome = mFragmentManager.findFragmentById(mIdFragment);
		}else if (!StringUtils.isEmptyString(mNameFragment))
		{
			mFragmentHome = mFragmentManager.findFragmentByTag(mNameFragment);			
		}
		return mFragmentHome;
	}

	/**
	 * Removes this fragment and shows the caller in one transaction, using the same id-then-tag
	 * lookup as getLocalFragment.
	 */
	public void backToHome(FragmentActivity mContext)
	{
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.remove(FragmentShiftTagLocation.this);
		Fragment mFragmentHome = null;
		if (mIdFragment>0) 
		{			
			mFragmentHome = mFragmentManager.findFragmentById(mIdFragment);
		}else if (!StringUtils.isEmptyString(mNameFragment))
		{
			mFragmentHome = mFragmentManager.findFragmentByTag(mNameFragment);			
		}
		if (mFragmentHome!=null) 
		{			
			mFragmentTransaction.show(mFragmentHome);
		}
		mFragmentTransaction.commit();
	}
	
	/**
	 * With false, the start location is preferred over the current location. With true, the
	 * current location is used and the hint goes back to mAddress. Either way, the setting
	 * location is the last fallback.
	 */
	private void displayMyLocation(boolean isMyLocation)
	{
		if (mMap!=null && !isDisplayLocation) 
		{
			isDisplayLocation = true;
			Location mLocation = TotalDataManager.getInstance().getCurrentLocation();
			if (!isMyLocation) 
			{
				if (mStartLocation!=null) 
				{
					mLocation = mStartLocation;
				}
			}else
				{
					setHintText(mAddress,mContext.getResources().getColor(R.color.profile_color));
				}
			if (mLocation == null)
			{
				mLocation = TotalDataManager.getInstance().getSettingLocation();
			}
			
			if (mLocation!=null) 
			{
				// Drops pending retries so an older attempt cannot move the camera after this one.
				mHandler.removeCallbacksAndMessages(null);
				mTargetLocation = mLocation;
				final LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
				mMap.setInfoWindowAdapter(null);
				final View mapView = mSupportMapView;
				// Waits for the next layout, when the map view has its size, then centres the map
				// at zoom 15 and shows the centre marker image. The listener removes itself so it
				// runs only once.
				if (mapView.getViewTreeObserver().isAlive()) 
				{
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
					{
						@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() 
						{
							LatLngBounds.Builder mMapBuilder = new LatLngBounds.Builder();
							mMapBuilder.include(mLatLng);
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
							mMap.moveCamera(CameraUpdateFactory.newCameraPosition(	new CameraPosition(mLatLng, 15, 0, 0)));
							mImageCurrentLocation.setVisibility(View.VISIBLE);
						}
					});
				}
				// Also moves the camera right away at the current zoom. isMyLocation becomes
				// isAllowFindName, so the current-location button triggers a name lookup.
				moveCameraTo(mLatLng, isMyLocation);
				mMap.setOnCameraChangeListener(this);
				isDisplayLocation = false;
			}else{
				// no location known yet, try again shortly
				mHandler.postDelayed(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						isDisplayLocation = false;
						// Retries every 500 ms until some location is known, always with false,
						// even when the first call came from the button.
						displayMyLocation(false);
					}
				}, 500);
			}
		}
	}
	
	
	/**
	 * Keeps the current zoom, or 15 when the map has no camera position. The parameter shadows the
	 * field, so the field is set through this.
	 */
	private void moveCameraTo(LatLng mLatLng, boolean isAllowFindName)
	{
		if (mMap!=null) 
		{
			this.isAllowFindName = isAllowFindName;
			float currentZoom = 15;
			if (mMap.getCameraPosition()!=null) 
			{
				currentZoom = mMap.getCameraPosition().zoom;			
			}
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(	new CameraPosition(mLatLng, currentZoom, 0, 0)));
		}
	}

	@Override
	public void onDestroy() 
	{
		// Stops pending location retries and cancels any running search before the fragment is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		if (mDbTask!=null) 
		{
			mDbTask.cancel(true);
			mDbTask = null;
		}
		super.onDestroy();
	}


	@Override
	public void onCameraChange(CameraPosition position) 
	{	
		if (mMap!=null) 
		{		
			// Every change, including ones made by moveCameraTo, swaps in a new Location at the
			// camera target. The lookup runs only while isAllowFindName is set, and after a map
			// touch it stays set for later changes too.
			mTargetLocation = null;
			mTargetLocation = new Location("");
			mTargetLocation.setLatitude(position.target.latitude);
			mTargetLocation.setLongitude(position.target.longitude);
			if (isAllowFindName) 
			{
				getNameLocation(mTargetLocation);
			}

		}
	}
	
	private void getNameLocation(final Location mLocation)
	{
		// The lookup is queued on DBListExcuteAction, and the hint is then updated through
		// runOnUiThread.
		DBListExcuteAction.getInstance().queueAction(new IDBCallback() 
		{
			
			@Override
			public void onAction() 
			{
				final Address mAddressObject = mDBLocationFinder.getAddressLocation(mLocation);
				// A later camera move or a search has replaced the target meanwhile, so this older
				// lookup leaves the address and postal code to it.
				if (mLocation != mTargetLocation) 
				{
					return;
				}
				if (mAddressObject!=null) 
				{
					// The display name comes from the finder, and a missing postal code is stored
					// as "0".
					mAddress = mDBLocationFinder.getNameLocation(mAddressObject);
					mPostalCode = mAddressObject.getPostalCode();
					if (StringUtils.isEmptyString(mPostalCode)) 
					{
						mPostalCode = "0";
					}
				}else
					{
						// When no address is found, the label still changes to the unknown-address
						// text so the previous place name is not shown for a new position.
						// The activity's resources serve even when the fragment has been left.
						mAddress = mContext.getString(R.string.title_unknown_address);
						mPostalCode = "0";
					}
				// The hint text changes only on the UI thread.
				mContext.runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						setHintText(mAddress,mContext.getResources().getColor(R.color.profile_color));
					}
				});
			}
		});
	}

}
