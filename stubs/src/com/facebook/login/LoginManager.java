// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. No sign-in screen opens:
// logInWithReadPermissions answers the registered callback on the main looper, with onSuccess
// for the account a test or run has set through setTestAccount (not in the real API), else
// onCancel.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static LoginManager sInstance;
	private static AccessToken sTestAccount;

	private FacebookCallback<LoginResult> mCallback;

	public static LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	/** Sets the account the next sign-ins sign in as; a null id signs nobody in (onCancel). */
	public static void setTestAccount(String id, String name, String email) {
		sTestAccount = id == null ? null : new AccessToken(id, name, email);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		// The callback manager is ignored. The SDK answers through the manager's onActivityResult
		// instead.
		mCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = mCallback;
		final AccessToken account = sTestAccount;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account == null) {
					callback.onCancel();
				} else {
					callback.onSuccess(new LoginResult(account));
				}
			}
		});
	}
}
