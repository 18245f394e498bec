/*
 * Reads photo and video albums and their items from the MediaStore on external storage. The two
 * album methods group rows by bucket and sort buckets by their newest date taken. The two item
 * methods filter by a given bucket id and sort by _ID. Each row triggers one extra thumbnail query
 * through getThumb or getThumbOfVideo, so cost grows with the row count. The list methods return
 * null, not an empty list, when the query yields no rows or throws.
 */
package com.lorbenex.cityzen.mediaMng;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorbenex.utils.DBLog;

import java.util.ArrayList;

public class MediaManager {
	public static final String TAG = MediaManager.class.getSimpleName();

	/**
	 * Builds one PhotoAlbumObject per image bucket, holding the bucket id, the display name and a
	 * thumbnail path for one image of that bucket.
	 */
	public static ArrayList<PhotoAlbumObject> getAllAlbumFromGallery(Activity mContext) {
		Cursor mImgCursor = null;
		try {
			String[] data = new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID };

			// Closes the WHERE clause early to group rows by bucket, giving one row per album
			String selection1 = "1) GROUP BY 1,(2";

			// The provider wraps the selection in parentheses, so the SQL reads WHERE (1) GROUP BY
			// 1,(2) and groups on the first two projected columns, BUCKET_ID and
			// BUCKET_DISPLAY_NAME. MAX(DATE_TAKEN) DESC then puts the bucket with the most recent
			// image first.
			mImgCursor = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data, selection1, null,
					"MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

			// No rows is handled like a failed query: the cursor is closed and null is returned,
			// so callers must check for null.
			if (mImgCursor != null && mImgCursor.getCount() > 0) {
				ArrayList<PhotoAlbumObject> listAlbum = new ArrayList<PhotoAlbumObject>();

				int bucketColumn = mImgCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameColumn = mImgCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int imgIdColumn = mImgCursor.getColumnIndex(MediaStore.Images.Media._ID);
				while (mImgCursor.moveToNext()) {
					long bucket_id = mImgCursor.getLong(bucketColumn);
					String bucket_name = mImgCursor.getString(bucketNameColumn);
					// The grouped row's _ID belongs to one image of the bucket, and that image's
					// thumbnail becomes the album cover; thumbUri is null when no thumbnail
					// exists.
					long img_id = mImgCursor.getLong(imgIdColumn);
					String thumbUri = getThumb(mContext, img_id);
					PhotoAlbumObject mAlbumObject = new PhotoAlbumObject(bucket_id, bucket_name);
					mAlbumObject.setThumbUri(thumbUri);
					listAlbum.add(mAlbumObject);
				}
				mImgCursor.close();
				DBLog.d(TAG, "==============>listAlbum=" + listAlbum.size());

				return listAlbum;

			} else {

				if (mImgCursor != null) {
					mImgCursor.close();
				}
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (mImgCursor != null) {
				mImgCursor.close();
			}
			return null;
		}

	}

	/**
	 * Video counterpart of getAllAlbumFromGallery: it uses the same GROUP BY selection on the
	 * video table and takes VideoAlbumObject covers from getThumbOfVideo.
	 */
	public static ArrayList<VideoAlbumObject> getAllAlbumVideoFromGallery(Activity mContext) {
		Cursor mVideoCursor = null;
		try {
			String[] data = new String[] { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media._ID };

			// Closes the WHERE clause early to group rows by bucket, giving one row per album
			String selection1 = "1) GROUP BY 1,(2";

			mVideoCursor = mContext.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, data, selection1, null,
					"MAX(" + MediaStore.Video.Media.DATE_TAKEN + ") DESC");

			if (mVideoCursor != null && mVideoCursor.getCount() > 0) {
				ArrayList<VideoAlbumObject> listAlbum = new ArrayList<VideoAlbumObject>();

				int bucketColumn = mVideoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				int bucketNameColumn = mVideoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				int videoIdColumn = mVideoCursor.getColumnIndex(MediaStore.Images.Media._ID);
				while (mVideoCursor.moveToNext()) {
					long bucket_id = mVideoCursor.getLong(bucketColumn);
					String bucket_name = mVideoCursor.getString(bucketNameColumn);
					long video_id = mVideoCursor.getLong(videoIdColumn);
					String thumbUri = getThumbOfVideo(mContext, video_id);
					VideoAlbumObject mAlbumObject = new VideoAlbumObject(bucket_id, bucket_name);
					mAlbumObject.setThumbUri(thumbUri);
					listAlbum.add(mAlbumObject);
				}
				mVideoCursor.close();
				DBLog.d(TAG, "==============>listVideoAlbum=" + listAlbum.size());

				return listAlbum;

			} else {

				if (mVideoCursor != null) {
					mVideoCursor.close();
				}
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (mVideoCursor != null) {
				mVideoCursor.close();
			}
			return null;
		}

	}

	/**
	 * Lists one bucket's images as MediaObject entries holding the image id and its DATA file
	 * path, in ascending _ID order.
	 */
	public static ArrayList<MediaObject> getAllImagesOfAlbum(Activity mContext, long bucket_id) {

		Cursor mImgCursor = null;
		try {
			String[] data = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_TAKEN };

			// bucket_id is a long, so the concatenation yields an unquoted numeric test such as
			// bucket_id=42.
			String selection1 = MediaStore.Images.Media.BUCKET_ID + "=" + bucket_id;

			mImgCursor = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data, selection1, null,
					MediaStore.Images.Media._ID);

			if (mImgCursor != null && mImgCursor.getCount() > 0) {
				ArrayList<MediaObject> mListImageObjects = new ArrayList<MediaObject>();

				int imgIdColumn = mImgCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int dataColumn = mImgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				while (mImgCursor.moveToNext()) {

					long img_id = mImgCursor.getLong(imgIdColumn);
					String img_data = mImgCursor.getString(dataColumn);
					String thumbUri = getThumb(mContext, img_id);
					MediaObject mImageObject = new MediaObject(img_id, img_data);
					DBLog.d(TAG, "==============>thumbUri=" + thumbUri);
					mImageObject.setThumbUri(thumbUri);
					mListImageObjects.add(mImageObject);
				}
				mImgCursor.close();
				DBLog.d(TAG, "==============>mListImageObjects=" + mListImageObjects.size());

				return mListImageObjects;

			} else {

				if (mImgCursor != null) {
					mImgCursor.close();
				}
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (mImgCursor != null) {
				mImgCursor.close();
			}
			return null;
		}

	}

	/**
	 * Video version of getAllImagesOfAlbum: one MediaObject per video in the bucket, with its id,
	 * its DATA path and a thumbnail from getThumbOfVideo.
	 */
	public static ArrayList<MediaObject> getAllVideosOfAlbum(Activity mContext, long bucket_id) {

		Cursor mVideoCursor = null;
		try {
			String[] data = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DATE_TAKEN };

			String selection1 = MediaStore.Video.Media.BUCKET_ID + "=" + bucket_id;

			mVideoCursor = mContext.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, data, selection1, null,
					MediaStore.Video.Media._ID);

			if (mVideoCursor != null && mVideoCursor.getCount() > 0) {
				ArrayList<MediaObject> mListVideoObjects = new ArrayList<MediaObject>();

				int videoIdColumn = mVideoCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int dataColumn = mVideoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				while (mVideoCursor.moveToNext()) {

					long video_id = mVideoCursor.getLong(videoIdColumn);
					String video_data = mVideoCursor.getString(dataColumn);
					String thumbUri = getThumbOfVideo(mContext, video_id);
					MediaObject mVideoObject = new MediaObject(video_id, video_data);
					mVideoObject.setThumbUri(thumbUri);
					mListVideoObjects.add(mVideoObject);
				}
				mVideoCursor.close();
				DBLog.d(TAG, "==============>mListVideoObjects=" + mListVideoObjects.size());

				return mListVideoObjects;

			} else {

				if (mVideoCursor != null) {
					mVideoCursor.close();
				}
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (mVideoCursor != null) {
				mVideoCursor.close();
			}
			return null;
		}

	}

	/**
	 * Returns the file path of the MINI_KIND thumbnail stored for photoId, reading only the first
	 * row. It returns null when no thumbnail row exists or any exception occurs.
	 */
	private static String getThumb(Activity mContext, long photoId) {
		try {
			Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), photoId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);

			String path = null;
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				// Thumbnail rows keep their path in a column with the same name as the image DATA
				// column, so this index is valid on the thumbnail cursor.
				int column_path_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

				path = cursor.getString(column_path_index);

				cursor.close();

				return path;

			} else if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	};
	/**
	 * Finds the thumbnail row whose VIDEO_ID matches video_id and returns its DATA path, or null
	 * when there is none or the query throws.
	 */
	private static String getThumbOfVideo(Activity mContext, long video_id) {
		try {
			String[] data = new String[] { MediaStore.Video.Thumbnails.VIDEO_ID,
					MediaStore.Video.Thumbnails.DATA };

			String selection1 = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + video_id;
			// The "external" volume matches the EXTERNAL_CONTENT_URI used when the videos
			// themselves are listed.
			Uri mVideoThumbUri=MediaStore.Video.Thumbnails.getContentUri("external");;
			Cursor mVideoThumbCursor = mContext.getContentResolver().query(
					mVideoThumbUri, data, selection1, null, null);

			String path = null;
			if (mVideoThumbCursor != null && mVideoThumbCursor.getCount() > 0) {
				mVideoThumbCursor.moveToFirst();

				int column_path_index = mVideoThumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);

				path = mVideoThumbCursor.getString(column_path_index);

				mVideoThumbCursor.close();

				return path;

			} else if (mVideoThumbCursor != null) {
				mVideoThumbCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	};
	/**
	 * Resolves a content Uri to the file path in its DATA column. The activity manages the query,
	 * so the cursor is not closed here. The Uri must resolve to at least one row, because the
	 * first row is read directly.
	 */
	public static String getRealPathFromURI(Activity mActivity, Uri contentUri) {
		 String[] proj = { MediaStore.Images.Media.DATA };
	        Cursor cursor = mActivity.managedQuery(contentUri, proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	 }
}
