/*
 * Extends ResultObject with the profile fields that a login reply carries. Status and message come
 * in through the constructor, while every profile field starts null and is filled by its own
 * setter.
 */
package com.lorbenex.cityzen.object;

/**
 * Login reply with the user profile; lat and lon stay strings as the server sends them.
 */
public class LoginObject extends ResultObject {
	private String name;
	private String userId;
	private String avatar;
	private String fbId;
	private String postalCode;
	/**
	 * Kept as unparsed text, so a number must be parsed from it before any numeric use; nothing
	 * here checks that it holds one.
	 */
	private String lat;
	private String lon;
	private String address;
	private String userStatus;
	private String userType;

	/**
	 * Only status and message are set here; the profile fields stay null until their setters run.
	 */
	public LoginObject(int status, String message) {
		super(status, message);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
}
