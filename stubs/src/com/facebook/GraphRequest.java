// Stand-in for the Facebook SDK's com.facebook.GraphRequest: only the /me request, answered from
// the access token's account with keys "id", "name" and "email" on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	/**
	 * Returns nothing here, while the SDK's executeAsync returns the GraphRequestAsyncTask it
	 * starts.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> me = new HashMap<String, String>();
				me.put("id", mAccessToken.mUserId);
				me.put("name", mAccessToken.mName);
				me.put("email", mAccessToken.mEmail);
				mCallback.onCompleted(new JSONObject(me), new GraphResponse());
			}
		});
	}
}
