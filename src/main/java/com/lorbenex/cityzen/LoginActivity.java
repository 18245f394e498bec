/*
 * Signs a user in with email and password or through Facebook, then stores the returned profile in
 * SettingManager, loads categories, registers for push, and opens either the main tabs or code
 * activation. Email login runs startLogin directly. Facebook login goes through
 * authenticateWithFB; LoginManager returns through onActivityResult to the callback built in
 * onCreate, which asks the Graph /me endpoint for name, id and email and passes them to
 * startLoginUsingFB. In both paths a DBTask performs the login and all follow-up saving and
 * fetching in its background step, while its post step only chooses the next screen from the
 * stored user status. The sign-up and forgot-password links finish this activity after starting
 * the next one.
 */
package com.lorbenex.cityzen;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.gcm.GCMManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.LoginObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.EmailUtils;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends DBFragmentActivity implements
		ICityzenConstants, View.OnClickListener {

	public static final String TAG = LoginActivity.class.getSimpleName();

	private EditText mEdEmail;
	private EditText mEdPassword;
	private TextView mTvForgotPass;
	private TextView mTvLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_login);

		TextView mTvHeader = (TextView) findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mTypeFaceBold);

		Button mBtnLogin = (Button) findViewById(R.id.btn_sign_in);
		mBtnLogin.setTypeface(mTypeFaceBold);
		Button mBtnLoginFB = (Button) findViewById(R.id.btn_sign_in_fb);
		mBtnLoginFB.setTypeface(mTypeFaceBold);

		mEdEmail = (EditText) findViewById(R.id.ed_email);
		mEdPassword = (EditText) findViewById(R.id.ed_password);

		mTvLink = (TextView) findViewById(R.id.tv_link_sign_up);
		// The string is parsed as HTML, so any markup in it is rendered as styled text.
		mTvLink.setText(Html.fromHtml(getString(R.string.title_not_member)));
		mTvForgotPass = (TextView) findViewById(R.id.tv_forgot_pass);

		mTvLink.setOnClickListener(this);
		mTvForgotPass.setOnClickListener(this);

		mTvLink.setTypeface(mTypeFaceRegular);
		mTvForgotPass.setTypeface(mTypeFaceRegular);

		mEdEmail.setTypeface(mTypeFaceRegular);
		mEdPassword.setTypeface(mTypeFaceRegular);
		// Created before the callback is registered and kept in a field, because onActivityResult
		// must forward Facebook's result to this same manager.
		mFBCallbackManager = CallbackManager.Factory.create();
	    LoginManager.getInstance().registerCallback(mFBCallbackManager,
	        new FacebookCallback<LoginResult>() {
	          @Override
	          public void onSuccess(LoginResult loginResult) {
	            dimissProgressDialog();
	            AccessToken accessToken = loginResult.getAccessToken();
	            // make request to the /me API
	            GraphRequest.newMeRequest(accessToken,
	                new GraphRequest.GraphJSONObjectCallback() {
	                  @Override
	                  public void onCompleted(JSONObject user,
	                      GraphResponse graphResponse) {
	                    // A null user means the Graph call returned no profile, so the flow stops
	                    // with a server error toast.
	                    if (user == null) {
	                      showToast(R.string.info_server_error);
	                      return;
	                    }
	                    String name = user.optString("name");
	                    String fbId = user.optString("id");
	                    String email = user.optString("email");
	                    DBLog.d(TAG, "=============>name =" + name);
	                    DBLog.d(TAG, "=============>fbId =" + fbId);
	                    DBLog.d(TAG, "=============>email =" + email);
	                    // Fallbacks keep the login call supplied: a missing name becomes the
	                    // localized unknown title, and a missing email becomes an address built
	                    // from the Facebook id, e.g. id 42 gives one starting with fb_42@.
	                    if (StringUtils.isEmptyString(name)) {
	                      name = getString(R.string.title_unknown);
	                    }
	                    if (StringUtils.isEmptyString(email)) {
	                      email = "fb_" + fbId + "@mail.example";
	                    }
	                    startLoginUsingFB(name, fbId, email);
	                  }
	                }).executeAsync();
	          }

	          // With empty cancel and error handlers, the screen simply stays as it was.
	          @Override
	          public void onCancel() {
	          }

	          @Override
	          public void onError(FacebookException exception) {

	          }
	        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume, so returning to this screen while offline shows the
		// lost-connection dialog again.
		if (!ApplicationUtils.isOnline(this)) {
			showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
		}
	}

	@Override
	public void onClick(View v) {
		Intent mIntent;
		switch (v.getId()) {
		case R.id.btn_sign_in:
			startLogin();
			break;
		case R.id.btn_sign_in_fb:
		  authenticateWithFB();
		  break;
		// This activity is finished here; ForgotPasswordActivity starts LoginActivity again when
		// it goes back.
		case R.id.tv_link_sign_up:
			mIntent = new Intent(this, RegisterActivity.class);
			startActivity(mIntent);
			finish();
			break;
		case R.id.tv_forgot_pass:
			mIntent = new Intent(this, ForgotPasswordActivity.class);
			startActivity(mIntent);
			finish();
			break;

		default:
			break;
		}
	}
	
	private void authenticateWithFB() {
	    if (!ApplicationUtils.isOnline(this)) {
	      showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
	    } else {
	      try {
	        DBLog.d(TAG, "=================>authenticateWithFB");
	        // Asks for public profile, friends and email read permissions; the outcome comes back
	        // through onActivityResult. Any exception is printed and the screen stays idle.
	        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(
	            "public_profile", "user_friends", "email"));
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  }
	
	private void startLoginUsingFB(final String name, final String fbId, final String email) {
	    if (!ApplicationUtils.isOnline(this)) {
	      showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
	    } else {
	      DBTask mDBTask = new DBTask(new IDBTaskListener() {
	        
	        // Set in onDoInBackground and read in onPostExcute; it stays null when the login call
	        // returns nothing.
	        private LoginObject mResultObject;
	        
	        @Override
	        public void onPreExcute() {
	          showProgressDialog();
	        }
	        
	        @Override
	        public void onDoInBackground() {
	      	  mResultObject = CityzenNetUtils.onLoginUsingFB(LoginActivity.this, name, email, fbId);
	      	  // Everything is saved only on a successful reply, and the email and Facebook id
	      	  // stored are the values that were sent, not values taken from the reply.
	      	  if (mResultObject != null && mResultObject.isSuccess()) {
	      		SettingManager.setName(LoginActivity.this, mResultObject.getName());
	      		SettingManager.setEmail(LoginActivity.this, email);
	      		SettingManager.setFBId(LoginActivity.this, fbId);
	        	SettingManager.setUserId(LoginActivity.this, mResultObject.getUserId());
	        	SettingManager.setUserType(LoginActivity.this, mResultObject.getUserType());
	        	// When the account has no avatar, the large Facebook picture URL for this id is
	        	// sent to the server and stored locally only if the server accepts it.
	        	if(!StringUtils.isEmptyString(mResultObject.getAvatar())) {
	    		  SettingManager.setAvatar(LoginActivity.this, mResultObject.getAvatar());
	    		} else {
	    		  String avatar = String.format("https://graph.facebook.com/%1$s/picture?type=large", fbId);
	    		  ResultObject mResult = CityzenNetUtils.changeFBAvatar(LoginActivity.this,
	            		  mResultObject.getUserId(), avatar);
	    		  if(mResult != null && mResult.isSuccess()) {
	    		    SettingManager.setAvatar(LoginActivity.this, avatar);
	    		  }
	    		}
	        	SettingManager.setUserStatus(LoginActivity.this, mResultObject.getUserStatus());
	        	if (!StringUtils.isEmptyString(mResultObject.getPostalCode())) {
	              SettingManager.setPostalCode(LoginActivity.this,
	          		  mResultObject.getPostalCode());
	            }
	        	if (!StringUtils.isEmptyString(mResultObject.getAddress())) {
	              SettingManager.setAddressPostalCode(LoginActivity.this,
	          	      mResultObject.getAddress());
	            }
	        	// Latitude and longitude arrive as strings and are stored as doubles; empty values
	        	// leave the stored coordinates untouched.
	        	if (!StringUtils.isEmptyString(mResultObject.getLat())) {
	          	  SettingManager.setLat(LoginActivity.this,
	          		  Double.parseDouble(mResultObject.getLat()));
	          	}
	          	if (!StringUtils.isEmptyString(mResultObject.getLon())) {
	          	  SettingManager.setLon(LoginActivity.this,
	          	  	  Double.parseDouble(mResultObject.getLon()));
	          	}
	          	// get all categories
	        	ArrayList<CategoryObject> mListCategories = CityzenNetUtils.getAllCategories(LoginActivity.this);
	        	// A null category list leaves TotalDataManager's cached list as it was. Push
	        	// registration comes after setUserId because GCMIntentService.onRegistered sends
	        	// the registration id together with SettingManager.getUserId.
	        	if(mListCategories != null) {
	        	  TotalDataManager.getInstance().setListCategoryObjects(mListCategories);
	        	}
	          	// register for gcm
	        	GCMManager.registerId(LoginActivity.this);
	      	  }
	        }
	        
	        @Override
	        public void onPostExcute() {
	          dimissProgressDialog();
	          if (mResultObject == null) {
	            showToast(R.string.info_server_error);
	          } else {
	            String message = mResultObject.getMessage();
	            if (mResultObject.isSuccess()) {
	            	// The status is read back from SettingManager, which onDoInBackground has just
	            	// written on success; "1" opens TabMainActivity and any other value, e.g. "0",
	            	// opens ActivateCodeActivity.
	            	if (SettingManager.getUserStatus(LoginActivity.this).equals("1")) {
	                	Intent mIntent = new Intent(LoginActivity.this,
	                		  TabMainActivity.class);
	                	startActivity(mIntent);
	                	finish();
	                  } else {
	                	Intent mIntent = new Intent(LoginActivity.this,
	                		  ActivateCodeActivity.class);
	                	startActivity(mIntent);
	                	finish(); 
	                  }
	            } else {
	              // A failed login keeps the user here and shows the server's message, or a
	              // generic server error when it sent none.
	              if (StringUtils.isEmptyString(message)) {
	                message = getString(R.string.info_server_error);
	              }
	              showToast(message);
	            }
	          }
	        }
	      });
	      mDBTask.execute();
	    }
	  }

	  /**
	   * Set in onCreate before any Facebook login can start.
	   */
	  private CallbackManager mFBCallbackManager;
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding lets the Facebook SDK recognise its own request code and fire the callback
	    // registered in onCreate.
	    mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
	  }
	
	private void startLogin() {
		// The keyboards for both fields are hidden before validation, even if the checks below
		// then reject the input.
		ApplicationUtils.hiddenVirtualKeyboard(this, mEdPassword);
		ApplicationUtils.hiddenVirtualKeyboard(this, mEdEmail);

		if (!ApplicationUtils.isOnline(this)) {
			showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
		} else {
			// input email
			String email = mEdEmail.getText().toString();
			final String password = mEdPassword.getText().toString();
			

			// The checks run in this order: empty fields, email format, then password characters;
			// the first failure shows its own warning, and no request is made.
			if (StringUtils.isEmptyString(email)
					|| StringUtils.isEmptyString(password)) {
				showWarningDialog(R.string.title_warning,
						R.string.info_email_password_empty);
				return;
			}

			if (!EmailUtils.isEmailAddressValid(email)) {
				showWarningDialog(R.string.title_warning,
						R.string.info_email_invalid);
				return;
			}
			// A password containing characters that StringUtils treats as special is refused
			// before any request.
			if(StringUtils.isContainsSpecialCharacter(password)) {
			  showWarningDialog(R.string.title_warning, R.string.info_password_special_char);
			  return;
			}
			DBTask mDbTask = new DBTask(new IDBTaskListener() {

				private LoginObject mResultObject;

				@Override
				public void onPreExcute() {
					showProgressDialog();
				}

				@Override
				public void onDoInBackground() {
					// Unlike the Facebook path, this stores the typed password and takes the
					// Facebook id from the reply, saving it only if it is non-empty; the avatar is
					// stored only when the reply includes one.
					mResultObject = CityzenNetUtils.onLogin(LoginActivity.this,
							email, password);
					if (mResultObject != null && mResultObject.isSuccess()) {
						SettingManager.setName(LoginActivity.this, mResultObject.getName());
						SettingManager.setEmail(LoginActivity.this, email);
						SettingManager.setPassword(LoginActivity.this, password);
						SettingManager.setUserId(LoginActivity.this,
								mResultObject.getUserId());
						SettingManager.setUserType(LoginActivity.this,
								mResultObject.getUserType());
						if (!StringUtils.isEmptyString(mResultObject
								.getAvatar())) {
							SettingManager.setAvatar(LoginActivity.this,
									mResultObject.getAvatar());
						}
						if(!StringUtils.isEmptyString(mResultObject.getFbId())) {
						  SettingManager.setFBId(LoginActivity.this, mResultObject.getFbId());
						}
						SettingManager.setUserStatus(LoginActivity.this,
								mResultObject.getUserStatus());
						if (!StringUtils.isEmptyString(mResultObject
								.getPostalCode())) {
							SettingManager.setPostalCode(LoginActivity.this,
									mResultObject.getPostalCode());
						}
						if (!StringUtils.isEmptyString(mResultObject
								.getAddress())) {
							SettingManager.setAddressPostalCode(
									LoginActivity.this,
									mResultObject.getAddress());
						}
						if (!StringUtils.isEmptyString(mResultObject.getLat())) {
							SettingManager.setLat(LoginActivity.this,
									Double.parseDouble(mResultObject.getLat()));
						}
						if (!StringUtils.isEmptyString(mResultObject.getLon())) {
							SettingManager.setLon(LoginActivity.this,
									Double.parseDouble(mResultObject.getLon()));
						}
						// get all categories
			        	ArrayList<CategoryObject> mListCategories = CityzenNetUtils.getAllCategories(LoginActivity.this);
			        	// Category caching and push registration follow the same order as in the
			        	// Facebook path.
			        	if(mListCategories != null) {
			        	  TotalDataManager.getInstance().setListCategoryObjects(mListCategories);
			        	}
						// register for gcm
						GCMManager.registerId(LoginActivity.this);
					}
				}

				@Override
				public void onPostExcute() {
					dimissProgressDialog();
					if (mResultObject == null) {
						showToast(R.string.info_server_error);
					} else {
						String message = mResultObject.getMessage();
						if (mResultObject.isSuccess()) {
							// if account user is still not activate the code, then
							// forward to ActivateCodeActivity
							if(SettingManager.getUserStatus(LoginActivity.this).equals("1")) {
								Intent mIntent = new Intent(LoginActivity.this,
										TabMainActivity.class);
								startActivity(mIntent);
								finish();
							} else {
								Intent mIntent = new Intent(LoginActivity.this,
										ActivateCodeActivity.class);
								startActivity(mIntent);
								finish();	
							}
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
	  
	@Override
  public void onDestroyData() {
		// After the base cleanup, calls onDestroy on the TotalDataManager and DBListExcuteAction
		// singletons and marks the app offline, which makes GCMIntentService open later
		// notifications through SplashActivity.
		super.onDestroyData();
		TotalDataManager.getInstance().onDestroy();
		DBListExcuteAction.getInstance().onDestroy();
		SettingManager.setOnline(this, false);
	}
}
