/*
 * Collects a name, email and password for a new account, checks them locally, and sends them to
 * the server in a background task. The sign-up link and the back key both return to the login
 * screen. On success, the background step stores the account details and user id in settings,
 * loads the category list into the shared data manager and calls GCMManager.registerId. The
 * activity then moves to activation-code entry. Otherwise a toast shows the server's message or a
 * generic error.
 */
package com.lorbenex.cityzen;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.gcm.GCMManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.RegisterObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.EmailUtils;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

public class RegisterActivity extends DBFragmentActivity implements ICityzenConstants, View.OnClickListener
{

    /** TAG for class **/

    public static final String TAG = RegisterActivity.class.getSimpleName();

    private EditText mEdEmail, mEdPassword, mEdRetypePassword, mEdName;

    private TextView mTvLink;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the title bar is removed
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_signup);
        TextView mTvHeader = (TextView)findViewById(R.id.tv_header);
        mTvHeader.setTypeface(mTypeFaceBold);
        Button mBtnSignUp = (Button)findViewById(R.id.btn_sign_up);
        mBtnSignUp.setTypeface(mTypeFaceBold);
        mEdEmail = (EditText)findViewById(R.id.ed_email);
        mEdPassword = (EditText)findViewById(R.id.ed_password);
        mEdRetypePassword = (EditText)findViewById(R.id.ed_retype_password);
        mEdName = (EditText)findViewById(R.id.ed_name);
        mTvLink = (TextView)findViewById(R.id.tv_link_login);
        // The link text is parsed as HTML so markup in the string resource is rendered.
        mTvLink.setText(Html.fromHtml(getString(R.string.title_have_account)));
        mTvLink.setOnClickListener(this);
        mTvLink.setTypeface(mTypeFaceRegular);
        mEdName.setTypeface(mTypeFaceRegular);
        mEdPassword.setTypeface(mTypeFaceRegular);
        mEdRetypePassword.setTypeface(mTypeFaceRegular);
        mEdEmail.setTypeface(mTypeFaceRegular);
    }
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Connectivity is checked on every resume, so the lost-connection dialog appears again
    	// each time the user returns while offline.
    	if(!ApplicationUtils.isOnline(this)){
    		showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
    	}
    }
    /**
     * Starts login and finishes this activity, so it is removed from the back stack.
     */
    private void backToLogin()
    {
        Intent mIntent = new Intent(this, LoginActivity.class);
        startActivity(mIntent);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_sign_up:
            startSignUp();
            break;
        case R.id.tv_link_login:
            backToLogin();
            break;
        default:
            break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed here and leads to login instead of the default back behavior.
            backToLogin();
        }
        else
        {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    private void startSignUp()
    {
        // The keyboard is hidden for each field because any of them may hold focus.
        ApplicationUtils.hiddenVirtualKeyboard(this, mEdEmail);
        ApplicationUtils.hiddenVirtualKeyboard(this, mEdPassword);
        ApplicationUtils.hiddenVirtualKeyboard(this, mEdRetypePassword);
        ApplicationUtils.hiddenVirtualKeyboard(this, mEdName);
        // Being offline stops sign-up before any field is validated.
        if (!ApplicationUtils.isOnline(this))
        {
            showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
            return;
        }
        final String name = mEdName.getText().toString();
        final String password = mEdPassword.getText().toString();
        final String retypePass = mEdRetypePassword.getText().toString();
        final String email = mEdEmail.getText().toString();
        // Checks run in order and stop at the first failure with a single warning: empty fields,
        // email format, special characters, length under 8, then mismatch. For example, a
        // 7-character password with no special characters fails the length check even when both
        // entries match.
        if(StringUtils.isEmptyString(name) || StringUtils.isEmptyString(password) || StringUtils.isEmptyString(email) || StringUtils.isEmptyString(retypePass)){
        	showWarningDialog(R.string.title_warning, R.string.info_email_username_password_empty);
        	return;
        }
        if(!EmailUtils.isEmailAddressValid(email)){
        	showWarningDialog(R.string.title_warning, R.string.info_email_invalid);
        	return;
        }
        if(StringUtils.isContainsSpecialCharacter(password)){
        	showWarningDialog(R.string.title_warning, R.string.info_password_special_char);
        	return;
        }
        if(password.length() < 8){
        	showWarningDialog(R.string.title_warning, R.string.info_password_short);
        	return;
        }
        if(!retypePass.equals(password)){
        	showWarningDialog(R.string.title_warning, R.string.info_password_notmatch);
        	return;
        }
        // mResultObject is written in onDoInBackground and read in onPostExcute, carrying the
        // server reply between the two steps.
        DBTask mDbTask = new DBTask(new IDBTaskListener()
        {
            private RegisterObject mResultObject;
            @Override
            public void onPreExcute()
            {
                showProgressDialog();
            }

            @Override
            public void onDoInBackground()
            {
            	/**encode name to avoid special character*/
            	mResultObject = CityzenNetUtils.signUp(RegisterActivity.this,email, password,StringUtils.urlEncodeString(name));
                // Local account data is saved only when the server reports success; a null reply
                // leaves settings unchanged.
                if(mResultObject != null && mResultObject.isSuccess()){
                    /**create account success, save account*/
                	SettingManager.setName(RegisterActivity.this, StringUtils.urlEncodeString(name));
                	SettingManager.setEmail(RegisterActivity.this, email);
                	SettingManager.setPassword(RegisterActivity.this, password);
                	SettingManager.setUserId(RegisterActivity.this, mResultObject.getUserId());
                	// A null category list is ignored, leaving whatever list the data manager
                	// already holds.
                	ArrayList<CategoryObject> mListCategories = CityzenNetUtils.getAllCategories(RegisterActivity.this);
                	if(mListCategories != null){
                		TotalDataManager.getInstance().setListCategoryObjects(mListCategories);
                	}
                	GCMManager.registerId(RegisterActivity.this);
                }
            }

            @Override
            public void onPostExcute()
            {
                dimissProgressDialog();
                // A null result means there was no usable reply, so a generic server error is
                // shown.
                if(mResultObject == null){
                    showToast(R.string.info_server_error);
                }else{
                    String message = mResultObject.getMessage();
                    if(mResultObject.isSuccess()){
                    	Intent mIntent = new Intent(RegisterActivity.this, ActivateCodeActivity.class);
                        startActivity(mIntent);
                        finish();
                        return;
                    }else{
                        // An empty server message falls back to the generic error text, so the
                        // toast is never blank.
                        if(StringUtils.isEmptyString(message)){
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
