/*
 * Lets the user pick photos from the device gallery: first a list of albums, then a grid of one
 * album's images. When the views are bound, a task loads every album and its images into
 * mListAlbumObjects, which the album list, the grid adapter and the selection task all share. The
 * selection count and limit live in this fragment and are pushed to the grid adapter by
 * invalidateView. Done starts a second task that saves a downscaled copy of each selected image
 * and passes the paths to the avatar fragment or to the upload fragment, depending on
 * single-choice mode, then leaves.
 */
package com.lorbenex.cityzen.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.adapter.GridGalleryPhotoAdapter;
import com.lorbenex.cityzen.adapter.ListPhotoGalleryAlbumAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.mediaMng.MediaManager;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.mediaMng.PhotoAlbumObject;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.IOUtils;
import com.lorbenex.utils.ImageProcessingUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FragmentPhotoGallery extends DBFragment implements
	ICityzenConstants, IDBConstantURL {
	public static final String TAG = FragmentPhotoGallery.class.getSimpleName();
	private DBFragmentActivity mContext;

	private GridView mGridView;
	private ListView mListView;
	private TextView mTvNoImages;
	private ProgressBar mProgressBar;

	private TextView mTvHeader;
	/**
	 * Upper bound for count in multi-choice mode, read from the "max" argument; without arguments
	 * it stays 0.
	 */
	private int mMaxSelected;
	private boolean isSingleChoice;
	/**
	 * Number of selected images, kept between 0 and mMaxSelected. In multi-choice mode it is not
	 * reset when switching albums, so it spans picks in several albums.
	 */
	private int count;
	private Button mBtBack;
	private Button mBtDone;

	private GridGalleryPhotoAdapter mGridAdapter;
	private ArrayList<PhotoAlbumObject> mListAlbumObjects = null;
	private DisplayImageOptions mImgGalleryOptions;

	private ListPhotoGalleryAlbumAdapter mListAlbumAdapter;
	private PhotoAlbumObject mSelectedAlbumObject;

	private DBTask mDBDbTask;
	/**
	 * Written in onDestroy and read by the task callbacks, hence volatile, so callbacks that run
	 * late leave the views and the album list alone.
	 */
	private volatile boolean isDetroy;

	@Override
	public void onExtractData() {
		super.onExtractData();
		Bundle mBundle = getArguments();
		if (mBundle != null) {
			// A missing "max" key gives 0, so invalidateView passes false to setAllowMultiSelect
			// even before anything is picked.
			mMaxSelected = mBundle.getInt("max");
			isSingleChoice = mBundle.getBoolean("KEY_SINGLE_CHOICE");
		}
	}

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_photo_gallery,
				container, false);
		return mRootView;
	}

	@Override
	public void findView() {
		mContext = (DBFragmentActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From the grid this returns to the album list; from the album list it leaves the
				// fragment.
				goBackToHome(true);
			}
		});

		// Shared by the album list and grid adapters: a placeholder shows while loading, images
		// are cached in memory and on disk, and EXIF orientation is applied.
		mImgGalleryOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_default)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		mGridView = (GridView) mRootView.findViewById(R.id.grid_image);
		mListView = (ListView) mRootView.findViewById(R.id.list_album);
		mTvNoImages = (TextView) mRootView.findViewById(R.id.tv_result);
		mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar1);
		mBtDone = (Button) mRootView.findViewById(R.id.btn_done);
		mBtDone.setVisibility(View.GONE);
		mTvHeader.setText(String.format(getString(R.string.format_selected),
				String.valueOf(count)));

		mTvNoImages.setTypeface(mContext.mTypeFaceRegular);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);

		mBtDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectImages();
			}
		});
		// Loading starts only after every view field used by the task callbacks has been assigned.
		startGetImageFromGallery();
	}

	private void startGetImageFromGallery() {
		mDBDbTask = new DBTask(new IDBTaskListener() {

			@Override
			public void onPreExcute() {
				mProgressBar.setVisibility(View.VISIBLE);
				mTvNoImages.setVisibility(View.GONE);
			}

			@Override
			public void onDoInBackground() {
				// Each album's images are fetched here, up front, so opening an album later reuses
				// the stored list. Once isDetroy is set, these per-album queries are skipped.
				mListAlbumObjects = MediaManager.getAllAlbumFromGallery(mContext);
				if ((isDetroy == false) && (mListAlbumObjects != null)
						&& (mListAlbumObjects.size() > 0)) {
					for (PhotoAlbumObject mAlbumObject : mListAlbumObjects) {
						ArrayList<MediaObject> listImgObjects = MediaManager
								.getAllImagesOfAlbum(mContext,
										mAlbumObject.getId());
						// When an album's image query returns null, that album keeps whatever list
						// it already had.
						if (listImgObjects == null)
							continue;
						mAlbumObject.setListImageObjects(listImgObjects);
					}
				}
			}

			@Override
			public void onPostExcute() {
				// The progress bar is hidden before the destroy check, so it also goes away on a
				// destroyed fragment.
				mProgressBar.setVisibility(View.GONE);
				if (isDetroy)
					return;
				// A null or empty result shows the no-images text, and the list view is left
				// without an adapter.
				if ((mListAlbumObjects == null)
						|| (mListAlbumObjects.size() == 0)) {
					mTvNoImages.setVisibility(View.VISIBLE);
					return;
				}

				mListAlbumAdapter = new ListPhotoGalleryAlbumAdapter(
						mContext, mListAlbumObjects, mImgGalleryOptions);
				mListView.setAdapter(mListAlbumAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes the same list the adapter was built from.
						mSelectedAlbumObject = mListAlbumObjects.get(position);
						displayImageInAlbum(mSelectedAlbumObject);
					}

				});
			}
		});
		mDBDbTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag is set before the task is cancelled and the albums are freed, so callbacks that
		// are still running see it.
		isDetroy = true;
		mImgGalleryOptions = null;
		if (mDBDbTask != null) {
			mDBDbTask.cancel(true);
		}
		// A selection still going through the albums finishes first; it holds the same lock.
		synchronized (this) {
			if (mListAlbumObjects != null) {
				for (PhotoAlbumObject mPhotoAlbumObject : mListAlbumObjects)
					mPhotoAlbumObject.onDestroy();
				mListAlbumObjects.clear();
				mListAlbumObjects = null;
			}
		}
	}

	private void displayImageInAlbum(PhotoAlbumObject mAlbumObject) {
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
		mTvHeader.setText(String.format(getString(R.string.format_selected),
				String.valueOf(count)));
		ArrayList<MediaObject> mListImages = mAlbumObject.getListImageObjects();
		if ((mListImages != null) && (mListImages.size() > 0)) {
			// A new grid adapter is built each time an album is opened. The picks are stored on
			// the MediaObjects themselves through setSelected.
			mGridAdapter = new GridGalleryPhotoAdapter(mContext, mListImages,
					mImgGalleryOptions);
			mGridView.setAdapter(mGridAdapter);
			mGridAdapter
					.setOnGridGalleryListener(new GridGalleryPhotoAdapter.OnGridGalleryListener() {

						@Override
						public void onSelect(MediaObject mImgObject,
								boolean isSelected) {
							// The count is clamped at both ends. With mMaxSelected 3 and count 3,
							// another select leaves count at 3, and a deselect at 0 leaves it at
							// 0.
							if (!isSelected) {
								count -= 1;
								if (count <= 0)
									count = 0;
								mImgObject.setSelected(false);
							} else {
								count += 1;
								if (count >= mMaxSelected)
									count = mMaxSelected;
								mImgObject.setSelected(true);
							}
							invalidateView();
						}
					});
			invalidateView();
			mTvNoImages.setVisibility(View.GONE);
		} else {
			mBtDone.setVisibility(View.GONE);
			mTvNoImages.setVisibility(View.VISIBLE);
		}
	}

	private void invalidateView() {
		if (mGridAdapter != null) {
			// In multi-choice mode, with mMaxSelected 5, a count of 4 gives true and a count of 5
			// gives false. Single-choice mode ignores the count and always sets single mode.
			if (!isSingleChoice)
				mGridAdapter.setAllowMultiSelect(count < mMaxSelected);
			else
				mGridAdapter.setSingleMode(true);
		}
		// Done is offered only while at least one image is selected.
		mBtDone.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		mTvHeader.setText(String.format(getString(R.string.format_selected),
				String.valueOf(count)));
	}

	private void goBackToHome(boolean isNeedCheck) {
		// Passing false skips returning to the album list, so the fragment is left even while the
		// grid is showing.
		if ((mGridView.getVisibility() == View.VISIBLE) && isNeedCheck) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mTvHeader.setText(String.format(getString(R.string.format_selected),
					String.valueOf(count)));
			mTvNoImages.setVisibility(View.GONE);
			// In single-choice mode, leaving an album asks the adapter to reset its data and drops
			// the one pick from the count, for example from 1 to 0.
			if (isSingleChoice) {
				if (mGridAdapter != null) {
					mGridAdapter.onResetData();
				}
				count -= 1;
				if (count <= 0)
					count = 0;
			}
			invalidateView();
			// The adapter is detached and dropped, so the next album gets a fresh one.
			mGridView.setAdapter(null);
			mGridAdapter = null;
		} else {
			mContext.backStack(null);
		}
	}

	private void selectImages() {
		DBTask mDBTask = new DBTask(new IDBTaskListener() {

			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {
				// Every album is scanned, so picks made in several albums are all processed, not
				// just those in the open one. The lock keeps onDestroy from clearing the albums
				// meanwhile.
				synchronized (FragmentPhotoGallery.this) {
					if ((mListAlbumObjects != null) && (mListAlbumObjects.size() > 0)) {
						for (PhotoAlbumObject mAlbumObject : mListAlbumObjects) {
							final ArrayList<MediaObject> mListImagesOfAlbum = mAlbumObject
									.getListImageObjects();
						
							for (MediaObject mImg : mListImagesOfAlbum) {
								if (mImg.isSelected()) {
									// processImage runs once for each selected image and may
									// return null.
									final String mPathImage = processImage(mImg
											.getUri());
									// In single-choice mode the path goes to the avatar fragment
									// found by its tag. The update is posted to the UI thread
									// because it touches another fragment's views.
									if (isSingleChoice) {
										final FragmentProfileChangeAvatar mFragment = (FragmentProfileChangeAvatar) mContext
												.getSupportFragmentManager()
												.findFragmentByTag(
														"TAG_PROFILE_CHANGE_AVATAR");
										if (mFragment != null)
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													mFragment
															.updateAvatar(mPathImage);
												}
											});
									} else {
										// In multi-choice mode, a null or empty path is skipped.
										// Each saved copy becomes a MediaObject keyed by the
										// current time and is added to the shared temporary upload
										// list.
										if (!StringUtils.isEmptyString(mPathImage)) {
											MediaObject mMediaObject = new MediaObject(
													System.currentTimeMillis(),
													mPathImage);
											TotalDataManager.getInstance()
													.addTempUploadObject(
															mMediaObject);
											final FragmentCameraUploadPhoto mFragment = (FragmentCameraUploadPhoto) mContext
													.getSupportFragmentManager()
													.findFragmentByTag(
															"TAG_CAMERA_SELECT_PHOTO");
											// If no fragment has that tag, the object stays queued
											// and only the refresh is skipped.
											if (mFragment != null) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														mFragment
																.onRefreshGridView();
													}
												});
											}
										}
									}
								}
							}
						}
					}
				}
			}

			@Override
			public void onPostExcute() {
				mContext.dimissProgressDialog();
				// A fragment already left with Back pops nothing more.
				if (isDetroy)
					return;
				// Passing false leaves the fragment even from the grid, returning to the screen
				// that opened the gallery.
				goBackToHome(false);
			}
		});
		mDBTask.execute();
	}

	// Decodes a downscaled copy of the image and saves it as a JPEG in the upload cache
	private String processImage(String mPathImage){
		DBLog.d(TAG, "--------------->mPathImage="+mPathImage);
		if(!StringUtils.isEmptyString(mPathImage)){
			File mImgFile = new File(mPathImage);
			if(mImgFile.exists() && mImgFile.isFile()){
				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				// The first decode reads only the image dimensions, so no pixels are loaded.
				mOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mPathImage, mOptions);
				// The sample size for a 400 by 400 target, worked out from those dimensions, is
				// used for the real decode.
				int inSampleSize = ImageProcessingUtils.calculateInSampleSize(
						mOptions, 400, 400);
				mOptions.inSampleSize = inSampleSize;
				mOptions.inJustDecodeBounds = false;
				DBLog.d(TAG, "--------------->inSampleSize="+inSampleSize);
				try {
					Bitmap mBitmap = BitmapFactory.decodeFile(mPathImage, mOptions);
					if(mBitmap!=null){
						File mCacheFile = IOUtils.getDiskCacheDir(mContext, "imageCache");
						if(!mCacheFile.exists()){
							mCacheFile.mkdirs();
						}
						File mEditDir = new File(mCacheFile, "upload");
						if(!mEditDir.exists()){
							mEditDir.mkdirs();
						}
						// The file name carries the current time in milliseconds, so saves in
						// different milliseconds do not overwrite each other. The "avatar_" prefix
						// is used in both modes.
						File mNewFile = new File(mEditDir,"avatar_"+System.currentTimeMillis()+".jpg");
						FileOutputStream mFileOutputStream = new FileOutputStream(mNewFile);
						try {
							// JPEG quality 100 keeps as much detail as possible from the already
							// downscaled bitmap.
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutputStream);
							mFileOutputStream.flush();
						} finally {
							// The bitmap is recycled and the stream closed even when writing throws.
							mBitmap.recycle();
							mFileOutputStream.close();
						}
						return mNewFile.getAbsolutePath();
					}
				} catch (Exception e) {
					// Any failure while decoding or writing falls through to the null return.
					e.printStackTrace();
				}
			}
		}
		// Null is returned for an empty path, a missing or non-regular file, a failed decode, or
		// an exception.
		return null;
	}
}
