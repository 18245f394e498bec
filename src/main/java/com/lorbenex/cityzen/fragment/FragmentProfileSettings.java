/*
 * Edits the user's location settings: the search radius and the postal-code address. Radius
 * changes from the seek bar are saved to SettingManager at once. An address choice is handed in
 * through settingLocation, which reveals the Done button. Done sends user id, postal code, address
 * and coordinates to the server through a DBTask. Only a successful reply stores the values
 * locally, updates TotalDataManager's setting location and pops the back stack. Picking a new
 * address is delegated to the host activity through IProfileListener.onChangePostalCode.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabProfileActivity;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IProfileListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;

public class FragmentProfileSettings extends DBFragment implements ICityzenConstants, IDBConstantURL, View.OnClickListener {
	public static final String TAG = FragmentProfileSettings.class.getSimpleName();

	private TabProfileActivity mContext;
	private TextView mTvHeader;
	private SeekBar mDBSeekBar;
	private TextView mTvTitlePostalCode;
	private TextView mTvPostalCode;
	private Button mBtnBack;
	private Button mBtnDone;
	private TextView mTvTitleRadius;
	private TextView mTvRadius;
	/**
	 * Coordinates of the address currently shown: the stored setting location at first, or the one
	 * passed to settingLocation; sent when Done is pressed.
	 */
	private Location mSettingLocation;
	private IProfileListener mCallback;
	private String mCurrentAddress;
	private DBTask mDbTask;
	/**
	 * Set only by settingLocation, so it is null until a new address has been picked.
	 */
	private String mPostalCode;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_settings, container, false);
	}

	@Override
	public void findView() {
		mContext = (TabProfileActivity) getActivity();

		mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);

		mBtnDone = (Button) mRootView.findViewById(R.id.btn_done);
		mBtnBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtnDone.setTypeface(mContext.mTypeFaceBold);

		mBtnDone.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);

		mTvTitlePostalCode = (TextView) mRootView.findViewById(R.id.tv_title_postal_code);
		mTvPostalCode = (TextView) mRootView.findViewById(R.id.tv_postal_code);

		mTvTitleRadius = (TextView) mRootView.findViewById(R.id.tv_title_radius_distance);
		mTvRadius = (TextView) mRootView.findViewById(R.id.tv_radius);
		mDBSeekBar = (SeekBar) mRootView.findViewById(R.id.dBSeekBarView1);

		mTvTitlePostalCode.setTypeface(mContext.mTypeFaceBold);
		mTvTitleRadius.setTypeface(mContext.mTypeFaceBold);
		mTvRadius.setTypeface(mContext.mTypeFaceRegular);
		mTvPostalCode.setTypeface(mContext.mTypeFaceRegular);
		// Done stays hidden until settingLocation accepts a complete choice, so no update can be
		// sent before an address is picked.
		mBtnDone.setVisibility(View.GONE);

		mRootView.findViewById(R.id.layout_change_postal_code).setOnClickListener(this);

		updateInfo();
	}

	private void updateInfo() {
		int radius = SettingManager.getRadius(mContext);
		// The stored radius fills the format string as a number plus "km", e.g. 5 gives the format
		// applied to "5" and "km".
		String format = String.format(getString(R.string.format_radius), String.valueOf(radius), "km");
		mTvRadius.setText(format);
		mDBSeekBar.setProgress(radius);

		mDBSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A radius of 0 is stored and shown as 1 km, though the bar itself stays at 0.
				// Every change is saved straight away, not on Done.
				if (progress == 0) {
					progress = 1;
				}
				SettingManager.setRadius(mContext, progress);
				String format = String.format(getString(R.string.format_radius), String.valueOf(progress), "km");
				mTvRadius.setText(format);
			}
		});

		String postalCode = SettingManager.getAddressPostalCode(mContext);
		double lat = SettingManager.getLat(mContext);
		double lon = SettingManager.getLon(mContext);

		// A saved address counts only if its text is non-empty and both latitude and longitude are
		// non-zero; otherwise the placeholder prompt is shown and mCurrentAddress stays unset.
		if (!StringUtils.isEmptyString(postalCode) && lat != 0 && lon != 0) {
			mTvPostalCode.setText(postalCode);
			mCurrentAddress = postalCode;
			mSettingLocation = TotalDataManager.getInstance().getSettingLocation();
		} else {
			mTvPostalCode.setText(R.string.title_change_postal_code);
		}
	}

	/**
	 * Ignores incomplete input: an empty address, a null location or a null postal code leaves the
	 * screen unchanged.
	 */
	public void settingLocation(String address, Location mSettingLocation, String postalCode) {
		if (!StringUtils.isEmptyString(address) && mSettingLocation != null && postalCode != null) {
			mBtnDone.setVisibility(View.VISIBLE);
			mTvPostalCode.setText(address);
			this.mCurrentAddress = address;
			this.mSettingLocation = mSettingLocation;
			mPostalCode = postalCode;
		}
	}

	private void startUpdatePostalCode(final String address, final Location mLocation, final String postalCode) {
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(DIALOG_LOSE_CONNECTION);
		} else {
			mDbTask = new DBTask(new IDBTaskListener() {

				private ResultObject mResultObject;

				@Override
				public void onPreExcute() {
					mContext.showProgressDialog();
				}

				@Override
				public void onPostExcute() {
					mContext.dimissProgressDialog();
					if (mResultObject == null) {
						mContext.showToast(R.string.info_server_error);
					} else {
						String message = mResultObject.getMessage();
						if (mResultObject.isSuccess()) {
							// The coordinates stored here are taken from the mSettingLocation
							// field, which onClick also passed in as mLocation.
							SettingManager.setLat(mContext, mSettingLocation.getLatitude());
							SettingManager.setLon(mContext, mSettingLocation.getLongitude());
							SettingManager.setPostalCode(mContext, postalCode);
							SettingManager.setAddressPostalCode(mContext, address);

							Location mCurrentLocation = TotalDataManager.getInstance().getSettingLocation();
							// The shared setting location is replaced only when it is missing or
							// its latitude or longitude differ. Only then is the home feed flagged
							// to refresh, so re-saving the same point does not trigger it.
							if (mCurrentLocation == null || mCurrentLocation.getLatitude() != mSettingLocation.getLatitude()
									|| mCurrentLocation.getLongitude() != mSettingLocation.getLongitude()) {
								TotalDataManager.getInstance().setSettingLocation(mSettingLocation);
								FragmentHomeFeed.isNeedRefresh = true;
							}

							// Leaves this screen only after a successful save; errors keep the
							// user here with a toast.
							mContext.backStack(null);
						} else {
							if (StringUtils.isEmptyString(message)) {
								message = getString(R.string.info_server_error);
							}
							mContext.showToast(message);
						}
					}
				}

				@Override
				public void onDoInBackground() {
					mResultObject = CityzenNetUtils.onUpdatePostalCode(mContext, SettingManager.getUserId(mContext),
							postalCode, address, mLocation.getLatitude(), mLocation.getLongitude());
				}
			});

			mDbTask.execute(new Void[] {});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			startUpdatePostalCode(mCurrentAddress, mSettingLocation, mPostalCode);
			break;
		case R.id.btn_back:
			mContext.backStack(null);
			break;
		case R.id.layout_change_postal_code:
			if (mCallback != null) {
				String tagStack = "TAG_PROFILE_SETTING";
				// With nothing chosen yet, the picker gets an empty address and 0, 0 as
				// coordinates. The -1 and the "TAG_PROFILE_SETTING" tag are passed to the host
				// unchanged.
				String address = mCurrentAddress;
				if (StringUtils.isEmptyString(address)) {
					address = "";
				}
				double lat = 0;
				double lon = 0;
				if (mSettingLocation != null) {
					lat = mSettingLocation.getLatitude();
					lon = mSettingLocation.getLongitude();
				}
				mCallback.onChangePostalCode(-1, tagStack, address, lat, lon);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement IProfileListener fails fast here with a
			// ClassCastException naming the activity.
			mCallback = (IProfileListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IShowProfileListener");
		}
	}
}
