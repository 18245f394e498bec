/*
 * Process-wide singleton holding shared app state: categories, current and setting locations, the
 * loaded feed list, media chosen for upload, a temporary image value, an upload video and the feed
 * opened from a notification. getInstance creates the instance lazily. onDestroy deletes the
 * upload-photo files, clears the lists and drops the instance, so the next getInstance starts
 * fresh with isDestroy reset to false. The category list is static, so it survives onDestroy.
 * Lookups scan lists linearly and return the first match.
 */
package com.lorbenex.cityzen.dataMng;

import android.location.Location;

import com.lorbenex.cityzen.fragment.FragmentMapHome;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class TotalDataManager {

	public static final String TAG = TotalDataManager.class.getSimpleName();
	/**
	 * Set true by onDestroy and back to false when getInstance builds a new instance.
	 */
	public static boolean isDestroy = false;

	private static TotalDataManager totalDataManager;
	/**
	 * Static, unlike the other fields, so onDestroy leaves it in place and a new instance still
	 * returns the same categories.
	 */
	private static ArrayList<CategoryObject> listCategoryObjects;

	private Location currentLocation;
	private String imageTemp;
	private ArrayList<FeedObject> listFeedObjects;
	/**
	 * Starts as an empty list, so addUploadObject works on a fresh instance. listTempUploadPhotos
	 * starts null, and addTempUploadObject does nothing until setListTempUploadPhotos supplies a
	 * list.
	 */
	private ArrayList<MediaObject> listUploadPhotos = new ArrayList<MediaObject>();
	private ArrayList<MediaObject> listTempUploadPhotos;
	private MediaObject uploadVideoObject;
	private FeedObject currentNotiFeed;

	private Location settingLocation;

	public static TotalDataManager getInstance() {
		if (totalDataManager == null) {
			totalDataManager = new TotalDataManager();
			isDestroy = false;
		}
		return totalDataManager;
	}

	private TotalDataManager() {

	}

	/**
	 * Each entry's URI is used as a file path and the file is deleted. A failure on one entry is
	 * printed and the loop goes on with the rest.
	 */
	public void onDestroy() {
		settingLocation = null;
		if (listUploadPhotos != null) {
			for (MediaObject mImageObject : listUploadPhotos) {
				try {
					String path = mImageObject.getUri();
					if (!StringUtils.isEmptyString(path)) {
						File mFile = new File(path);
						mFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			listUploadPhotos.clear();
			listUploadPhotos = null;
		}

		if (listTempUploadPhotos != null) {
			listTempUploadPhotos.clear();
			listTempUploadPhotos = null;
		}

		if (listFeedObjects != null) {
			listFeedObjects.clear();
			listFeedObjects = null;
		}

		isDestroy = true;
		uploadVideoObject = null;
		currentNotiFeed = null;
		// Dropping the static reference makes the next getInstance call build a new object. Any
		// references kept elsewhere still point to this emptied one.
		totalDataManager = null;
	}

	public String getImageTemp() {
		return imageTemp;
	}

	public void setImageTemp(String imageTemp) {
		this.imageTemp = imageTemp;
	}

	public ArrayList<CategoryObject> getListCategoryObjects() {
		return listCategoryObjects;
	}

	public void setListCategoryObjects(ArrayList<CategoryObject> listCategoryObjects) {
		TotalDataManager.listCategoryObjects = listCategoryObjects;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location location) {
		this.currentLocation = location;
	}

	public ArrayList<MediaObject> getListUploadPhotos() {
		return listUploadPhotos;
	}

	public void setListUploadPhotos(ArrayList<MediaObject> listUploadPhotos) {
		this.listUploadPhotos = listUploadPhotos;
	}

	/**
	 * Matches URIs case-insensitively and skips entries with empty URIs. An empty query, or an
	 * empty or null list, returns false.
	 */
	public boolean isMediaUploadObject(String uri) {
		if (listUploadPhotos != null && listUploadPhotos.size() > 0) {
			if (!StringUtils.isEmptyString(uri)) {
				for (MediaObject mMediaObject : listUploadPhotos) {
					if (StringUtils.isEmptyString(mMediaObject.getUri())) {
						continue;
					}
					if (mMediaObject.getUri().equalsIgnoreCase(uri)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first category whose id equals catId, or null when none match or the list is
	 * unset.
	 */
	public CategoryObject getCategory(String catId) {
		if (listCategoryObjects != null && listCategoryObjects.size() > 0) {
			for (CategoryObject mCategoryObject : listCategoryObjects) {
				if (mCategoryObject.getId().equals(catId)) {
					return mCategoryObject;
				}
			}
		}
		return null;
	}

	public boolean isMediaTempObject(String uri) {
		if (listTempUploadPhotos != null && listTempUploadPhotos.size() > 0) {
			if (!StringUtils.isEmptyString(uri)) {
				for (MediaObject mMediaObject : listTempUploadPhotos) {
					if (StringUtils.isEmptyString(mMediaObject.getUri())) {
						continue;
					}
					if (mMediaObject.getUri().equalsIgnoreCase(uri)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Does the same file deletion as onDestroy, but replaces the list with an empty one so uploads
	 * can go on. Does nothing when the list is null.
	 */
	public void clearAllUploadPhoto() {
		if (listUploadPhotos != null) {
			for (MediaObject mImageObject : listUploadPhotos) {
				try {
					String path = mImageObject.getUri();
					if (!StringUtils.isEmptyString(path)) {
						File mFile = new File(path);
						mFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			listUploadPhotos.clear();
			listUploadPhotos = null;

			listUploadPhotos = new ArrayList<MediaObject>();
		}
	}

	public void addTempUploadObject(MediaObject mediaObject) {
		if (listTempUploadPhotos != null) {
			listTempUploadPhotos.add(mediaObject);
		}
	}

	/**
	 * Uses the list's equals-based remove, so only the first equal element is removed.
	 */
	public void removeUploadObject(MediaObject mediaObject) {
		if (listUploadPhotos != null && listUploadPhotos.size() > 0) {
			try {
				listUploadPhotos.remove(mediaObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addUploadObject(MediaObject mediaObject) {
		if (listUploadPhotos != null) {
			listUploadPhotos.add(mediaObject);
		}
	}

	public ArrayList<MediaObject> getListTempUploadPhotos() {
		return listTempUploadPhotos;
	}

	public void setListTempUploadPhotos(ArrayList<MediaObject> listTempUploadPhotos) {
		this.listTempUploadPhotos = listTempUploadPhotos;
	}

	public MediaObject getUploadVideoObject() {
		return uploadVideoObject;
	}

	public void setUploadVideoObject(MediaObject uploadVideoObject) {
		if (uploadVideoObject != null) {
			this.uploadVideoObject = null;
		}
		this.uploadVideoObject = uploadVideoObject;
	}

	public ArrayList<FeedObject> getListFeedObjects() {
		return listFeedObjects;
	}

	/**
	 * Sets FragmentMapHome.isNeedUpdate on every call, even with the same or a null list, so the
	 * map screen treats its data as changed.
	 */
	public void setListFeedObjects(ArrayList<FeedObject> listFeedObjects) {
		this.listFeedObjects = listFeedObjects;
		FragmentMapHome.isNeedUpdate = true;
	}

	public FeedObject getFeedObject(String id) {
		if (listFeedObjects != null && listFeedObjects.size() > 0) {
			for (FeedObject mFeedObject : listFeedObjects) {
				if (mFeedObject.getId().equals(id)) {
					return mFeedObject;
				}
			}
		}
		return null;
	}

	/**
	 * Updates the first feed with a matching id and returns true. Returns false when none match or
	 * the list is empty or null.
	 */
	public boolean updateNumberLikeFeedObject(String id, int numberLike) {
		if (listFeedObjects != null && listFeedObjects.size() > 0) {
			for (FeedObject mFeedObject : listFeedObjects) {
				if (mFeedObject.getId().equals(id)) {
					mFeedObject.setSupported(numberLike);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes through the iterator so the list is not changed behind the loop; only the first
	 * matching feed is removed.
	 */
	public boolean removeFeedHasId(String id) {
		if (listFeedObjects != null && listFeedObjects.size() > 0) {
			Iterator<FeedObject> mIterator = listFeedObjects.iterator();

			while (mIterator.hasNext()) {
				FeedObject feedObject = mIterator.next();
				if (feedObject.getId().equals(id)) {
					mIterator.remove();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only touches the current notification feed when ids match; sets its count and like flag.
	 */
	public void updateLikeNotiFeed(String id, int numberLike, int isLike) {
		if (currentNotiFeed != null && currentNotiFeed.getId().equals(id)) {
			currentNotiFeed.setSupported(numberLike);
			currentNotiFeed.setIsLike(isLike);
		}
	}

	public FeedObject getCurrentNotiFeed() {
		return currentNotiFeed;
	}

	public void setCurrentNotiFeed(FeedObject currentNotiFeed) {
		this.currentNotiFeed = currentNotiFeed;
	}

	public Location getSettingLocation() {
		return settingLocation;
	}

	public void setSettingLocation(Location settingLocation) {
		this.settingLocation = settingLocation;
	}

}
