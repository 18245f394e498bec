/*
 * Shows the signed-in user's profile screen: name, email and avatar come from SettingManager, and
 * the header, account and action views are bound once, on the first onStart. Every tap except
 * logout is passed to the host activity through IProfileListener, tagged with
 * R.id.fragment_home_profile as the container id. Logout first asks for confirmation, then runs a
 * DBTask that calls the server in the background and, on success, unregisters the device from GCM.
 * The host activity must be a TabProfileActivity, for fonts, dialogs and image options, and must
 * implement IProfileListener, or onAttach throws.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabProfileActivity;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IProfileListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.gcm.GCMManager;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.cityzen.view.DBCircleImageView;
import com.lorbenex.dialog.utils.AlertDialogUtils;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FragmentProfileHome extends Fragment implements ICityzenConstants, IDBConstantURL, View.OnClickListener {
	public static final String TAG = FragmentProfileHome.class.getSimpleName();

	private View mRootView;
	private TabProfileActivity mContext;
	private TextView mTvHeader;
	private Button mBtnLogout;
	private Button mBtnSettings;

	private TextView mTvName;
	private TextView mTvEmail;
	private TextView mTvChangePass;
	private TextView mTvChangeEmail;
	private TextView mTvHeaderAccount;

	private IProfileListener mCallback;
	private DBCircleImageView mCircelAvatar;
	private DBTask mDBTask;

	/**
	 * Set on the first onStart so that findView binds views and listeners only once for this
	 * fragment instance.
	 */
	private boolean isFindView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_profile_home, container, false);
		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views are bound in onStart rather than onCreateView, once mRootView exists and
		// getActivity() can be cast to TabProfileActivity for its typefaces.
		if (!isFindView) {
			isFindView = true;
			findView();
		}
	}

	private void findView() {
		mContext = (TabProfileActivity) getActivity();

		mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);

		mBtnLogout = (Button) mRootView.findViewById(R.id.btn_logout);
		mBtnLogout.setTypeface(mContext.mTypeFaceBold);
		mBtnLogout.setOnClickListener(this);

		mRootView.findViewById(R.id.btn_info).setOnClickListener(this);

		mBtnSettings = (Button) mRootView.findViewById(R.id.btn_settings);
		mBtnSettings.setOnClickListener(this);

		// The settings button is shown for every user type except "contractor".
		mBtnSettings.setVisibility(!SettingManager.getUserType(mContext)
				.equals("contractor") ? View.VISIBLE : View.GONE);
		mRootView.findViewById(R.id.layout_manage_data).setVisibility(
				SettingManager.getUserType(mContext).equals("contractor") ? View.GONE : View.VISIBLE);

		mCircelAvatar = (DBCircleImageView) mRootView.findViewById(R.id.img_avatar);
		mCircelAvatar.setOnClickListener(this);

		mTvEmail = (TextView) mRootView.findViewById(R.id.tv_email);
		mTvName = (TextView) mRootView.findViewById(R.id.tv_account_name);
		mTvChangePass = (TextView) mRootView.findViewById(R.id.tv_changepass);
		mTvChangeEmail = (TextView) mRootView.findViewById(R.id.tv_changeemail);
		mTvHeaderAccount = (TextView) mRootView.findViewById(R.id.tv_title_account);
		mTvHeaderAccount.setTypeface(mContext.mTypeFaceBold);

		mTvName.setTypeface(mContext.mTypeFaceBold);
		mTvEmail.setTypeface(mContext.mTypeFaceBold);
		mTvChangePass.setTypeface(mContext.mTypeFaceRegular);
		mTvChangeEmail.setTypeface(mContext.mTypeFaceRegular);

		((TextView) mRootView.findViewById(R.id.tv_name)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_email_name)).setTypeface(mContext.mTypeFaceRegular);
		((TextView) mRootView.findViewById(R.id.tv_manage_data)).setTypeface(mContext.mTypeFaceRegular);

		// The stored name is URL-decoded before display; the email is shown as stored.
		mTvName.setText(StringUtils.urlDecodeString(SettingManager.getName(mContext)));
		mTvEmail.setText(SettingManager.getEmai(mContext));

		mRootView.findViewById(R.id.layout_change_pass).setOnClickListener(this);
		mRootView.findViewById(R.id.layout_change_email).setOnClickListener(this);

		mRootView.findViewById(R.id.layout_manage_data).setVisibility(View.GONE);
		mRootView.findViewById(R.id.layout_manage_data).setOnClickListener(this);

		// Runs last because it needs both mContext and mCircelAvatar set above.
		updateAvatar();
	}

	/**
	 * Refreshes only the email text from SettingManager; it must not run before findView has set
	 * mTvEmail and mContext.
	 */
	public void updateEmail() {
		mTvEmail.setText(SettingManager.getEmai(mContext));
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each navigation case is silently ignored when no listener was attached; only logout is
		// handled inside this fragment.
		switch (v.getId()) {
		case R.id.img_avatar:
			if (mCallback != null)
				mCallback.onChangeAvatar("", R.id.fragment_home_profile);
			break;

		case R.id.btn_settings:
			if (mCallback != null)
				mCallback.onGoToSetting("", R.id.fragment_home_profile);
			break;

		case R.id.btn_info:
			if (mCallback != null)
				mCallback.onGoToAboutUs("", R.id.fragment_home_profile, "");
			break;

		case R.id.layout_change_email:
			if (mCallback != null)
				mCallback.onChangeEmail("", R.id.fragment_home_profile);
			break;
		case R.id.layout_change_pass:
			if (mCallback != null)
				mCallback.onChangePass("", R.id.fragment_home_profile);
			break;
		case R.id.layout_manage_data:
			if (mCallback != null)
				mCallback.onGoToManagedData("", R.id.fragment_home_profile);
			break;

		case R.id.btn_logout:
			showDialogLogout();
			break;

		default:
			break;
		}
	}

	/**
	 * With a stored avatar URL, ImageLoader fills the view cropped to its circle using the
	 * activity's mAvatarOptions. With an empty one, the bundled default drawable is centred
	 * without cropping.
	 */
	public void updateAvatar() {
		String avatar = SettingManager.getAvatar(mContext);
		if (!StringUtils.isEmptyString(avatar)) {
			mCircelAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(avatar, mCircelAvatar, mContext.mAvatarOptions);
		} else {
			mCircelAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mCircelAvatar.setImageResource(R.drawable.avatar_default);
		}
	}

	private void showDialogLogout() {
		// The -1 and the string ids are passed straight to AlertDialogUtils; only the positive
		// button acts, by starting the logout request, while the negative one just closes the
		// dialog.
		Dialog mAlertDialog = AlertDialogUtils.createFullDialog(mContext, -1, R.string.title_warning,
				R.string.title_logout, R.string.title_cancel, R.string.info_logout,
				new AlertDialogUtils.IOnDialogListener() {

					@Override
					public void onClickButtonPositive() {
						startLogOut();
					}

					@Override
					public void onClickButtonNegative() {

					}
				});
		mAlertDialog.show();
	}

	/**
	 * Logs the user out on the server.
	 */
	private void startLogOut() {
		// Offline devices get the lost-connection dialog and no request is made.
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(DIALOG_LOSE_CONNECTION);
		} else {
			mDBTask = new DBTask(new IDBTaskListener() {

				// Written on the background thread in onDoInBackground and read afterwards in
				// onPostExcute, so the result passes between the two through this field.
				private ResultObject mResultObject;

				@Override
				public void onPreExcute() {
					mContext.showProgressDialog();
				}

				@Override
				public void onPostExcute() {
					// Only null and unsuccessful results are handled here: both close the progress
					// dialog and show a toast. A failure without a server message falls back to
					// the generic server-error text.
					if (mResultObject == null) {
						mContext.dimissProgressDialog();
						mContext.showToast(R.string.info_server_error);
					} else {
						String message = mResultObject.getMessage();
						if (!mResultObject.isSuccess()) {
							mContext.dimissProgressDialog();
							if (StringUtils.isEmptyString(message)) {
								message = mContext.getString(R.string.info_server_error);
							}
							mContext.showToast(message);
						}
					}
				}

				@Override
				public void onDoInBackground() {
					mResultObject = CityzenNetUtils.onLogout(mContext, SettingManager.getUserId(mContext));
					if (mResultObject != null) {
						if (mResultObject.isSuccess()) {
							// GCM is unregistered only after the server confirms the logout; a
							// failed or null result leaves the registration in place.
							GCMManager.unRegisterId(mContext);
						}
					}
				}
			});
			mDBTask.execute(new Void[] {});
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
