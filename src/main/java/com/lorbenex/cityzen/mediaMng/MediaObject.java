/*
 * Plain value holder: the id is set only by the two-argument constructor and has no getter, while
 * both paths and the selection flag can be changed through setters.
 */
package com.lorbenex.cityzen.mediaMng;

/**
 * One image or video file; uri and thumbUri are plain file-system paths.
 */
public class MediaObject {
	private long id;
	private String uri;
	private String thumbUri;
	private boolean isSelected;

	public MediaObject() {
	}
	public MediaObject(long id, String uri) {
		this.id = id;
		this.uri = uri;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getThumbUri() {
		return thumbUri;
	}
	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
