/*
 * Registration reply: ResultObject's status and message plus a user id, which stays null until
 * setUserId is called.
 */
package com.lorbenex.cityzen.object;

public class RegisterObject extends ResultObject {
	private String userId;

	public RegisterObject(int status, String message) {
		super(status, message);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
