/*
 * Adds a url to ResultObject's status and message; the url stays null until setUrl runs.
 */
package com.lorbenex.cityzen.object;

public class UploadAvatarResult extends ResultObject {
	private String url;

	public UploadAvatarResult(int status, String message) {
		super(status, message);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
