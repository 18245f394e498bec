// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the signed-in account.
// It also carries the account's name and e-mail, which GraphRequest.newMeRequest answers with.
package com.facebook;

public class AccessToken {
	private final String mToken;
	final String mUserId;
	final String mName;
	final String mEmail;

	public AccessToken(String token, String userId, String name, String email) {
		mToken = token;
		mUserId = userId;
		mName = name;
		mEmail = email;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}
}
