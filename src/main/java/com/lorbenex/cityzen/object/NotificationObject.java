/*
 * Mutable record of one notification, filled through setters. userId and userName can be set but
 * not read back, and userType is exposed only through isContractor.
 */
package com.lorbenex.cityzen.object;

public class NotificationObject {
	private String id;
	private String userId;
	private String postId;
	private String message;
	private String dateCreated;
	private String avatar;
	private String userName;
	/**
	 * Kept as the raw string from its setter; no boolean conversion is done here.
	 */
	private String viewed;
	private String type;
	private String userType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getViewed() {
		return viewed;
	}

	public void setViewed(String viewed) {
		this.viewed = viewed;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * An exact, case-sensitive comparison with the constant as the receiver, so a null userType or
	 * "Contractor" gives false.
	 */
	public boolean isContractor() {
		return "contractor".equals(userType);
	}
}
