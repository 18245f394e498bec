/*
 * Mutable record of one reported issue, filled through setters, that also works out derived values
 * on demand. getDate parses the stored creation string, getCategoryObject asks the shared
 * TotalDataManager for the category that matches catId, and getAbstractImageObject picks one image
 * for display. Media urls build up in listMedias through addMediaString in call order, so the
 * first one added becomes the fallback image.
 */
package com.lorbenex.cityzen.object;

import java.util.ArrayList;
import java.util.Date;

import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.utils.DateTimeUtils;

/**
 * One issue of the feed, as parsed from the server.
 */
public class FeedObject {
	private String id;
	private String description;
	private String catId;
	private String userId;
	private String dateCreated;
	private String status;
	private String address;
	private String typeMedia;
	private String thumb;
	private String userAvatar;
	private String userName;
	private double lat;
	private double lon;
	private double distance;
	private int supported;
	private int comment;
	private int isLike;
	/**
	 * Starts empty and only grows through addMediaString; getListMedias returns this same list, so
	 * callers can also change it directly.
	 */
	private ArrayList<String> listMedias = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTypeMedia() {
		return typeMedia;
	}

	public void setTypeMedia(String typeMedia) {
		this.typeMedia = typeMedia;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getSupported() {
		return supported;
	}

	public void setSupported(int supported) {
		this.supported = supported;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public int getIsLike() {
		return isLike;
	}

	public void setIsLike(int isLike) {
		this.isLike = isLike;
	}

	public void addMediaString(String media) {
		listMedias.add(media);
	}

	public ArrayList<String> getListMedias() {
		return listMedias;
	}

	/**
	 * Parses dateCreated with a fixed year-month-day hours:minutes:seconds pattern on each call. A
	 * null or non-matching string gives null, as DateTimeUtils.getDateFromString returns.
	 */
	public Date getDate() {
		return DateTimeUtils.getDateFromString(dateCreated, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Looks the category up on every call rather than caching it, so the result reflects whatever
	 * the data manager holds at that moment.
	 */
	public CategoryObject getCategoryObject() {
		return TotalDataManager.getInstance().getCategory(catId);
	}

	/**
	 * Image for the map marker: the thumbnail of a movie, else the first media; null if none.
	 */
	public String getAbstractImageObject() {
		// The match ignores case, so "Movie" or "MOVIE" also take the thumb branch. A null
		// typeMedia falls through without an exception because the constant is the receiver.
		if ("movie".equalsIgnoreCase(typeMedia)) {
			return thumb;
		}
		// For any other type, e.g. after two urls were added, it returns the first one added.
		return listMedias.size() > 0 ? listMedias.get(0) : null;
	}
}
