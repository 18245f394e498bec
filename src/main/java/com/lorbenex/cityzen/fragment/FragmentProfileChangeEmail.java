/*
 * Lets the user enter a new email address, checks it locally, and sends it to the server in a
 * DBTask. On success the address is saved in SettingManager, the field is cleared, and the profile
 * home fragment is told to refresh its email. The home fragment is found through the id or tag
 * inherited from DBFragment.
 */
package com.lorbenex.cityzen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabProfileActivity;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.EmailUtils;
import com.lorbenex.utils.StringUtils;

public class FragmentProfileChangeEmail extends DBFragment implements
		ICityzenConstants, IDBConstantURL, OnClickListener {

	public static final String TAG = FragmentProfileChangeEmail.class.getSimpleName();

	/**
	 * Host activity set in findView; the cast means this screen only works inside
	 * TabProfileActivity.
	 */
	private TabProfileActivity mContext;

	private EditText mEdNewEmail;

	private Button mBtBack;
	private Button mBtChange;
	
	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_profile_change_email, container, false);
		return mRootView;
	}

	@Override
	public void findView() {
		mContext = (TabProfileActivity) getActivity();
		
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});
		
		mBtChange = (Button) mRootView.findViewById(R.id.btn_change);
		mBtChange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startChangeEmail();
			}
		});
		mEdNewEmail = (EditText) mRootView.findViewById(R.id.ed_new_email);

		// Update typefont
		mEdNewEmail.setTypeface(mContext.mTypeFaceRegular);
		TextView tvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		tvHeader.setTypeface(mContext.mTypeFaceBold);
		mBtChange.setTypeface(mContext.mTypeFaceBold);
	}

	/**
	 * Closes the keyboard first, then checks in order: the connection, an empty field, and the
	 * email format. Only input that passes all three is sent.
	 */
	private void startChangeEmail() {
		ApplicationUtils.hiddenVirtualKeyboard(mContext, mEdNewEmail);
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(DIALOG_LOSE_CONNECTION);
		} else {
			final String newEmail = mEdNewEmail.getText().toString();
			if (StringUtils.isEmptyString(newEmail)) {
				mContext.showToast(R.string.info_email_empty);
			} else {
				if (!EmailUtils.isEmailAddressValid(newEmail)) {
					mContext.showToast(R.string.info_email_invalid);
				} else {
					DBTask mDBTask = new DBTask(new IDBTaskListener() {

						private ResultObject mResultObject;

						@Override
						public void onPreExcute() {
							mContext.showProgressDialog();
						}

						@Override
						public void onDoInBackground() {
							// Sends the user id with the new address; a null result is reported as
							// a server error in onPostExcute.
							mResultObject = CityzenNetUtils.changeEmail(
									mContext,
									SettingManager.getUserId(mContext),
									newEmail);
						}

						@Override
						public void onPostExcute() {
							mContext.dimissProgressDialog();
							if (mResultObject == null) {
								mContext.showToast(R.string.info_server_error);
							} else {
								String message = mResultObject.getMessage();
								// The address is saved locally only after the server reports
								// success, and the server's message is preferred over the default
								// text.
								if (mResultObject.isSuccess()) {
									// Save email
									SettingManager.setEmail(mContext,
											newEmail);

									// Clear edittext
									mEdNewEmail.setText("");
									
									// show toast info
									if (StringUtils.isEmptyString(message)) {
										message = mContext.getString(R.string.info_change_email_ok);
									}
									mContext.showToast(message);

									// Update email to home screen.
									Fragment mFragment = getLocalParentFragment();
									// The instanceof check skips the refresh when no home fragment
									// is found or when it is of another type.
									if (mFragment != null
											&& mFragment instanceof FragmentProfileHome) {
										((FragmentProfileHome) mFragment)
												.updateEmail();
									}

								} else {
									if (StringUtils.isEmptyString(message)) {
										message = mContext.getString(R.string.info_server_error);
									}
									mContext.showToast(message);
								}
							}
						}
					});
					mDBTask.execute();
				}
			}
		}
	}
	
	/**
	 * Finds the fragment to refresh using the inherited mIdFragment when it is positive, otherwise
	 * the inherited mNameFragment tag, and returns null when neither is set.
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
	 * Intentionally empty; the back and change buttons use their own listeners.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
