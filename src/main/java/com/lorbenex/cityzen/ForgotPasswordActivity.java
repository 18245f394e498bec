/*
 * Collects an email address, asks the server to start a password reset for it, and reports the
 * reply as a toast. onCreate binds the views and fonts. A click on the send button runs
 * startForgotPass, which checks connectivity and the address before running a DBTask whose
 * listener calls CityzenNetUtils.forgotPassword. A successful request and the back key both open a
 * fresh LoginActivity and finish this screen.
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
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.EmailUtils;
import com.lorbenex.utils.StringUtils;

public class ForgotPasswordActivity extends DBFragmentActivity implements
	ICityzenConstants, View.OnClickListener {
  
  public static final String TAG = ForgotPasswordActivity.class
      .getSimpleName();
  
  private EditText mEdEmail;
  private TextView mTvInfo;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_forgot_pass);
	
	TextView mTvHeader = (TextView) findViewById(R.id.tv_header);
	mTvHeader.setTypeface(mTypeFaceBold);
	
	Button mBtnSend = (Button) findViewById(R.id.btn_send);
	mBtnSend.setTypeface(mTypeFaceBold);
	
	mEdEmail = (EditText) findViewById(R.id.ed_email);
	mTvInfo = (TextView) findViewById(R.id.tv_info_forgot);
	
	mTvInfo.setTypeface(mTypeFaceRegular);
	mEdEmail.setTypeface(mTypeFaceRegular);
  }
  
  @Override
  public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_send:
	  startForgotPass();
	  break;
	
	default:
	  break;
	}
  }
  
  private void startForgotPass() {
	// The keyboard is hidden first, even when the request is then refused for being offline or for
	// an invalid address.
	ApplicationUtils.hiddenVirtualKeyboard(this, mEdEmail);
	if (!ApplicationUtils.isOnline(this)) {
	  showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
	} else {
	  
	  // input email
	  final String email = mEdEmail.getText().toString();
	  // Empty text or an address EmailUtils rejects stops here with a warning, and no task is
	  // created.
	  if (StringUtils.isEmptyString(email)
		  || !EmailUtils.isEmailAddressValid(email)) {
		
		showWarningDialog(R.string.title_warning, R.string.info_email_invalid);
		return;
	  }
	  DBTask mDbTask = new DBTask(new IDBTaskListener() {
		
		// Carries the server reply from onDoInBackground to onPostExcute; null there means no
		// usable reply and is shown as a server error.
		private ResultObject mResultObject;
		
		@Override
		public void onPreExcute() {
		  showProgressDialog();
		}
		
		@Override
		public void onDoInBackground() {
		  mResultObject = CityzenNetUtils.forgotPassword(
			  ForgotPasswordActivity.this, email);
		}
		
		@Override
		public void onPostExcute() {
		  dimissProgressDialog();
		  if (mResultObject == null) {
			showToast(R.string.info_server_error);
		  } else {
			// The server's text is shown when present; the local success or error string is used
			// only when it is empty.
			String message = mResultObject.getMessage();
			if (mResultObject.isSuccess()) {
			  if (StringUtils.isEmptyString(message)) {
				message = getString(R.string.info_forgot_pass_success);
			  }
			  showToast(message);
			  // Only success leaves the screen; on failure the user stays here with the email
			  // still typed in and can send again.
			  backToLogin();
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
  
  /**
   * LoginActivity finishes itself when it opens this screen, so it is not on the back stack to
   * return to; it is started again here and this activity is finished.
   */
  private void backToLogin() {
	Intent mIntent = new Intent(this, LoginActivity.class);
	startActivity(mIntent);
	finish();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back is consumed by returning true and redirected to backToLogin; every other key keeps the
	// default handling.
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	  backToLogin();
	  return true;
	
	default:
	  return super.onKeyDown(keyCode, event);
	}
  }
}
