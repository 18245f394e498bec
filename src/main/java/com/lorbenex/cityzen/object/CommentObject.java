/*
 * Mutable holder for one comment on a post, filled field by field through setters. The id, userId
 * and postId fields have setters but no getters, so only the content, date, avatar, media and user
 * name can be read back.
 */
package com.lorbenex.cityzen.object;

public class CommentObject {
	private String id;
	private String userId;
	private String postId;
	private String content;
	/**
	 * Kept as the raw string; nothing here parses it.
	 */
	private String dateCreated;
	private String avatar;
	private String media;
	private String userName;

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
