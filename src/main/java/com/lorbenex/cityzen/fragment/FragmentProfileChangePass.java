/*
 * Lets the user type a new password twice, checks it locally, and sends it to the server in a
 * DBTask. The checks run in a fixed order and stop at the first failure. On success the password
 * is saved in SettingManager and both fields are cleared.
 */
package com.lorbenex.cityzen.fragment;

import android.os.Bundle;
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
import com.lorbenex.utils.StringUtils;

public class FragmentProfileChangePass extends DBFragment implements
		ICityzenConstants, IDBConstantURL, OnClickListener {

	public static final String TAG = FragmentProfileChangePass.class.getSimpleName();

	private TabProfileActivity mContext;

	private EditText mEdNewPass;
	private EditText mRetypeNewPass;

	private Button mBtBack;
	private Button mBtChange;
	
	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_profile_changepass, container, false);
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
				startChangePass();
			}
		});
		mEdNewPass = (EditText) mRootView.findViewById(R.id.ed_new_pass);
		mRetypeNewPass = (EditText) mRootView.findViewById(R.id.ed_retype_pass);

		// Update typefont
		mEdNewPass.setTypeface(mContext.mTypeFaceRegular);
		mRetypeNewPass.setTypeface(mContext.mTypeFaceRegular);
		TextView tvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		tvHeader.setTypeface(mContext.mTypeFaceBold);
		mBtChange.setTypeface(mContext.mTypeFaceBold);
	}

	/**
	 * Hides the keyboard for both fields, then checks the connection before reading any input, so
	 * an offline tap shows only the lost-connection dialog.
	 */
	private void startChangePass() {
		
		ApplicationUtils.hiddenVirtualKeyboard(mContext, mEdNewPass);
		ApplicationUtils.hiddenVirtualKeyboard(mContext, mRetypeNewPass);
		
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(DIALOG_LOSE_CONNECTION);
		} else {
			final String newPass = mEdNewPass.getText().toString();
			final String retypeNewPass = mRetypeNewPass.getText().toString();
			// Either field being empty gives the same empty-password toast before length or match
			// are checked.
			if (StringUtils.isEmptyString(newPass)
					|| StringUtils.isEmptyString(retypeNewPass)) {
				mContext.showToast(R.string.info_pass_empty);
			} else {
				// The length check applies to the first field only; "abc1234" has 7 characters and
				// is rejected, while "abcd1234" has 8 and passes.
				if (newPass.length() < 8) {
					mContext.showToast(R.string.info_password_short);
				} else {
					// Matching is exact and case-sensitive, so "Password1" and "password1" do not
					// match.
					if (!newPass.equals(retypeNewPass)) {
						mContext.showToast(R.string.info_password_notmatch);
					} else {
						DBTask mDBTask = new DBTask(new IDBTaskListener() {

							private ResultObject mResultObject;

							@Override
							public void onPreExcute() {
								mContext.showProgressDialog();
							}

							@Override
							public void onDoInBackground() {
								// The retyped value is sent, and it is equal to newPass here
								// because of the earlier check.
								mResultObject = CityzenNetUtils.changePassword(
										mContext,
										SettingManager.getUserId(mContext),
										retypeNewPass);
							}

							@Override
							public void onPostExcute() {
								mContext.dimissProgressDialog();
								if (mResultObject == null) {
									mContext.showToast(R.string.info_server_error);
								} else {
									String message = mResultObject.getMessage();
									// The stored password changes only after the server reports
									// success; on failure the fields keep their text so the user
									// can try again.
									if (mResultObject.isSuccess()) {
										// Save password
										SettingManager.setPassword(mContext,
												retypeNewPass);

										// Clear edittext
										mEdNewPass.setText("");
										mRetypeNewPass.setText("");
										
										// show toast info
										if (StringUtils.isEmptyString(message)) {
											message = getString(R.string.info_change_pass_ok);
										}
										mContext.showToast(message);

									} else {
										if (StringUtils.isEmptyString(message)) {
											message = getString(R.string.info_server_error);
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
	}
	
	
	/**
	 * Intentionally empty; the buttons use their own listeners set in findView.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
