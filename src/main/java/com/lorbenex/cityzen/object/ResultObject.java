package com.lorbenex.cityzen.object;

/**
 * Status and message of a server reply; status 1 means success.
 */
public class ResultObject {
	private int status;
	private String message;

	/**
	 * With this constructor, message stays null and getMessage() returns null.
	 */
	public ResultObject(int status) {
		this.status = status;
	}

	public ResultObject(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public boolean isSuccess() {
		return status == 1;
	}

	public String getMessage() {
		return message;
	}
}
