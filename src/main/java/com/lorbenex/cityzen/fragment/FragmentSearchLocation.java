/*
 * Lets the user search for a place by typing, filters a list of addresses as the text changes, and
 * turns a tapped address into a location and postal code on a background task. The result goes to
 * the fragment found by the inherited id or tag, and then the back stack is popped. Each text
 * change schedules a filter on a shared handler. Row taps run the geocoding task. onDestroy clears
 * pending filters and the task.
 */
package com.lorbenex.cityzen.fragment;

import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.adapter.ListLocationAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.location.DBLastLocationFinder;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;

public class FragmentSearchLocation extends DBFragment implements
		ICityzenConstants, IDBConstantURL, View.OnClickListener {
	public static final String TAG = FragmentSearchLocation.class
			.getSimpleName();
	private DBFragmentActivity mContext;
	private Button mBtBack;
	private ListView mListView;
	private ListLocationAdapter mListLocationAdapter;
	private DBLastLocationFinder mDBLocationFinder;
	private DBTask mDbTask;
	private EditText mEditSearch;
	private String mCurrentString = "";
	private Handler mHandler = new Handler();

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_search_location,
				container, false);
		return mRootView;
	}

	@Override
	public void findView() {
		// The host activity must be a DBFragmentActivity; any other host makes this cast throw.
		mContext = (DBFragmentActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		((TextView) mRootView.findViewById(R.id.tv_header))
				.setTypeface(mContext.mTypeFaceBold);
		mEditSearch = (EditText) mRootView
				.findViewById(R.id.ed_search_location);
		mEditSearch.setTypeface(mContext.mTypeFaceRegular);
		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});
		mListView = (ListView) mRootView.findViewById(R.id.list_find_location);
		mListLocationAdapter = new ListLocationAdapter(mContext);
		mListView.setAdapter(mListLocationAdapter);
		mDBLocationFinder = new DBLastLocationFinder(mContext);
		mEditSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.equals(mCurrentString)) {
					// The runnable reads this field when it runs, not when it is posted. Every
					// pending run therefore filters with the latest text: typing "a" then "ab"
					// quickly queues two runs, and both filter "ab".
					mCurrentString = s.toString();
					// Filter the list shortly after the text changes
					Runnable mRunnable = new Runnable() {
						@Override
						public void run() {
							mListLocationAdapter.getFilter().filter(
									mCurrentString);
						}
					};
					// Earlier runs are not removed, so each change still causes one filter call
					// 200 ms later.
					mHandler.postDelayed(mRunnable, 200);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The keyboard is hidden first, so it is not left over the progress dialog or the
				// screen returned to.
				ApplicationUtils.hiddenVirtualKeyboard(mContext, mEditSearch);
				final String address = (String) mListLocationAdapter
						.getItem(position);
				if (!StringUtils.isEmptyString(address)) {
					// The listener's own fields carry results from onDoInBackground to
					// onPostExcute. A new task object is made for each tap, and mDbTask keeps only
					// the latest one.
					mDbTask = new DBTask(new IDBTaskListener() {
						private Location mLocation;
						private String postalCode;

						@Override
						public void onPreExcute() {
							mContext.showProgressDialog();
						}

						@Override
						public void onDoInBackground() {
							// The address is geocoded forward and then reversed for its postal
							// code. postalCode stays null if either lookup returns null.
							mLocation = mDBLocationFinder
									.getLocationFromAddress(address);
							if (mLocation != null) {
								Address mAddress = mDBLocationFinder
										.getAddressLocation(mLocation);
								if (mAddress != null) {
									postalCode = mAddress.getPostalCode();
								}
							}
						}

						@Override
						public void onPostExcute() {
							mContext.dimissProgressDialog();
							// A null location is the only failure case shown. The toast appears
							// and this screen stays open, so the user can pick again.
							if (mLocation == null) {
								mContext.showToast(R.string.info_server_error);
							} else {
								Fragment mFragmentHome = getLocalFragment();
								String finalAddress = address;
								// The postal code is appended only when it is known and not
								// already part of the text, e.g. "1 Main St" with "75001" gives "1
								// Main St 75001"; an address that already holds it keeps its text.
								if (StringUtils.isEmptyString(postalCode)) {
									// No postal code is passed on as "0", the same value used
									// when reverse geocoding finds no code.
									postalCode ="0";
								}else if (!finalAddress.contains(postalCode)) {
									finalAddress += " " + postalCode;
								}
								// Only FragmentCameraHome and FragmentProfileSettings receive the
								// result, and only the profile screen also gets the postal code.
								// Any other fragment type, or none found, gets nothing.
								if (mFragmentHome != null) {
									if (mFragmentHome instanceof FragmentCameraHome) {
										((FragmentCameraHome) mFragmentHome)
												.settingLocation(finalAddress,
														mLocation);
									} else if (mFragmentHome instanceof FragmentProfileSettings) {
										((FragmentProfileSettings) mFragmentHome)
												.settingLocation(finalAddress,
														mLocation, postalCode);
									}
								}
								// The back stack is popped whether or not a receiving fragment was
								// found.
								mContext.backStack(null);
							}
						}
					});
					mDbTask.execute();
				}
			}
		});
	}

	/**
	 * A positive mIdFragment takes precedence over mNameFragment. The method returns null when
	 * neither is set or the manager finds nothing.
	 */
	private Fragment getLocalFragment() {
		FragmentManager mFragmentManager = mContext.getSupportFragmentManager();
		Fragment mFragmentHome = null;
		if (mIdFragment > 0) {
			mFragmentHome = mFragmentManager.findFragmentById(mIdFragment);
		} else if (!StringUtils.isEmptyString(mNameFragment)) {
			mFragmentHome = mFragmentManager.findFragmentByTag(mNameFragment);
		}
		return mFragmentHome;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {
		// Removing every queued filter runnable stops them from reaching the adapter after the
		// fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		if (mDbTask != null) {
			// The task is asked to cancel and the reference is dropped, so a later onDestroy does
			// not cancel it twice.
			mDbTask.cancel(true);
			mDbTask = null;
		}
		super.onDestroy();
	}
}
