/*
 * Comment-post reply that adds an id and a media string to ResultObject's status and message; both
 * can only be written here.
 */
package com.lorbenex.cityzen.object;

public class ResultPostCommentObject extends ResultObject {
	private String id;
	private String media;

	public ResultPostCommentObject(int status, String message) {
		super(status, message);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMedia(String media) {
		this.media = media;
	}
}
