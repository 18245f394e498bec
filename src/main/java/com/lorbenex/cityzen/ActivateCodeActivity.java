/*
 * Screen where the user enters an activation code. The Activate button hides the keyboard, then
 * checks connectivity and that the code is not empty, then runs CityzenNetUtils.activeAccount on a
 * DBTask. On success, SettingManager records user status "1" and the app moves on to
 * UpdatePostalCodeActivity. On failure, the server's message is shown, or a generic error when the
 * message is empty. Both the login link and the Back key replace this screen with LoginActivity
 * rather than closing the app.
 */
package com.lorbenex.cityzen;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;

public class ActivateCodeActivity extends DBFragmentActivity implements
	ICityzenConstants, View.OnClickListener {
  
  public static final String TAG = ActivateCodeActivity.class
      .getSimpleName();
  
  private EditText mEdCode;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_activate_code);
	
	TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
	mTvTitle.setTypeface(mTypeFaceBold);
	
	Button mBtnActivate = (Button) findViewById(R.id.btn_activate);
	mBtnActivate.setTypeface(mTypeFaceBold);
	
	TextView mTvLinkLogin = (TextView) findViewById(R.id.tv_link_login);
	mTvLinkLogin.setTypeface(mTypeFaceRegular);
	mTvLinkLogin.setOnClickListener(this);
	
	mEdCode = (EditText) findViewById(R.id.edit_code);
	TextView mTvInfo = (TextView) findViewById(R.id.tv_info);
	
	mTvInfo.setTypeface(mTypeFaceRegular);
	mEdCode.setTypeface(mTypeFaceRegular);
  }
  
  @Override
  public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_activate:
	  startActivate();
	  break;
	case R.id.tv_link_login:
	  backToLogin();
	  break;
	
	default:
	  break;
	}
  }
  
  private void startActivate() {
	ApplicationUtils.hiddenVirtualKeyboard(this, mEdCode);
	if (!ApplicationUtils.isOnline(this)) {
	  showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
	} else {
	  
	  // Kept final so the background callback can read the code the user typed.
	  final String code = mEdCode.getText().toString();
	  if (StringUtils.isEmptyString(code)) {
		showWarningDialog(R.string.title_warning, R.string.info_empty_code);
		return;
	  }
	  // onPreExcute shows the progress dialog, onDoInBackground makes the network call, and
	  // onPostExcute dismisses the dialog and reacts; mResultObject carries the reply from the
	  // second step to the third.
	  DBTask mDbTask = new DBTask(new IDBTaskListener() {
		
		private ResultObject mResultObject;
		
		@Override
		public void onPreExcute() {
		  showProgressDialog();
		}
		
		@Override
		public void onDoInBackground() {
		  mResultObject = CityzenNetUtils.activeAccount(
			  ActivateCodeActivity.this, code);
		}
		
		@Override
		public void onPostExcute() {
		  dimissProgressDialog();
		  // A null result means no usable reply came back, so only the generic server error is
		  // shown.
		  if (mResultObject == null) {
			showToast(R.string.info_server_error);
		  } else {
			String message = mResultObject.getMessage();
			if (mResultObject.isSuccess()) {
			  // Status "1" is stored before leaving, so the saved user now counts as activated.
			  SettingManager.setUserStatus(ActivateCodeActivity.this, "1");
			  if (StringUtils.isEmptyString(message)) {
				message = getString(R.string.info_activate_success);
			  }
			  showToast(message);
			  Intent mIntent = new Intent(ActivateCodeActivity.this,
				  UpdatePostalCodeActivity.class);
			  startActivity(mIntent);
			  // Finishing keeps this screen out of the back stack once activation has succeeded.
			  finish();
			} else {
			  if (StringUtils.isEmptyString(message)) {
				message = getString(R.string.info_server_error);
			  }
			  showToast(message);
			}
		  }
		}
	  });
	  mDbTask.execute();
	}
  }
  
  private void backToLogin() {
	Intent mIntent = new Intent(this, LoginActivity.class);
	startActivity(mIntent);
	finish();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	  // Overrides the base Back handling, which would tear down the shared data and close the app.
	  backToLogin();
	  return true;
	
	default:
	  return super.onKeyDown(keyCode, event);
	}
  }
}
