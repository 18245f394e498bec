/*
 * Describes one video album: its bucket id, display name and cover thumbnail path, plus a list of
 * MediaObject videos that starts empty rather than null.
 */
package com.lorbenex.cityzen.mediaMng;

import java.util.ArrayList;

public class VideoAlbumObject {
	private long id;
	private String thumbUri;
	private String name;
	private ArrayList<MediaObject> listVideoObjects=new ArrayList<MediaObject>();

	public VideoAlbumObject() {
	}
	/**
	 * getAllAlbumVideoFromGallery fills this from the bucket columns and then sets only the
	 * thumbnail, so the video list stays empty.
	 */
	public VideoAlbumObject(long id, String name) {
		this.id = id;
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<MediaObject> getListVideoObjects() {
		return listVideoObjects;
	}
	public void setListVideoObjects(ArrayList<MediaObject> listVideoObjects) {
		this.listVideoObjects = listVideoObjects;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getThumbUri() {
		return thumbUri;
	}
	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}


}
