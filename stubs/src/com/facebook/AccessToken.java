// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the signed-in account.
// It carries the account's id, name and e-mail, which GraphRequest.newMeRequest answers with.
package com.facebook;

public class AccessToken {
	final String mUserId;
	final String mName;
	final String mEmail;

	public AccessToken(String userId, String name, String email) {
		mUserId = userId;
		mName = name;
		mEmail = email;
	}
}
