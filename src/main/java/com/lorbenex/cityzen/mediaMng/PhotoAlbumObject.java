/*
 * Holds an album's id, name, thumbnail path and its image list. The id and name are fixed at
 * construction, while the thumbnail and the list can be replaced later.
 */
package com.lorbenex.cityzen.mediaMng;

import java.util.ArrayList;

/**
 * Album of images, one bucket, with a thumbnail path taken from one of its images.
 */
public class PhotoAlbumObject {
	private long id;
	private String thumbUri;
	private String name;
	private ArrayList<MediaObject> listImageObjects=new ArrayList<MediaObject>();

	public PhotoAlbumObject(long id, String name) {
		this.id = id;
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public ArrayList<MediaObject> getListImageObjects() {
		return listImageObjects;
	}
	public void setListImageObjects(ArrayList<MediaObject> listImageObjects) {
		this.listImageObjects = listImageObjects;
	}
	public long getId() {
		return id;
	}
	public String getThumbUri() {
		return thumbUri;
	}
	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}
	/**
	 * Empties the list in place, so any caller still holding the list from getListImageObjects
	 * sees it empty too.
	 */
	public void onDestroy() {
		listImageObjects.clear();
	}
}
