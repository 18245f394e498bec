/*
 * Shows the user's current avatar and lets them pick a new image from the camera or the gallery,
 * shrink it to a local JPEG, preview it, and upload it. Picking from the camera starts
 * CaptureActivity with request code 125, and onActivityResult passes the returned file path to
 * processImageFromCamera. That method resizes the image in a DBTask and hands the new path to
 * updateAvatar, which stores it in mFinalPathImage and shows the Done button. Done calls
 * startChangeAvatar, which uploads the file at mFinalPathImage, saves the returned URL in
 * SettingManager and refreshes the profile home fragment. The local JPEG at mFinalPathImage is
 * deleted before each new image is processed and again when the fragment is destroyed.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.CaptureActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabProfileActivity;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IProfileListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.UploadAvatarResult;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.cityzen.view.DBCircleImageView;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.DBMultiPartEntity.OnProgressListener;
import com.lorbenex.utils.IOUtils;
import com.lorbenex.utils.ImageProcessingUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Avatar editing screen hosted by TabProfileActivity; the host must also implement
 * IProfileListener.
 */
public class FragmentProfileChangeAvatar extends DBFragment implements
		ICityzenConstants, IDBConstantURL, OnClickListener {

	public static final String TAG = FragmentProfileChangeAvatar.class.getSimpleName();
	
	/**
	 * Assigned in findView from getActivity(), so every handler here assumes findView has already
	 * run.
	 */
	private TabProfileActivity mContext;
	/**
	 * Assigned in onAttach; until then it is null and selectImageFromGallery does nothing.
	 */
	private IProfileListener mCallback;

	private DBCircleImageView mCircelAvatar;

	/**
	 * Absolute path of the resized JPEG waiting to be uploaded; an empty or null value means there
	 * is nothing to send, and deleteOldAvatar removes whatever file it names.
	 */
	protected String mFinalPathImage;

	private Button mBtBack;
	private Button mBtDone;
	private Button mBtChange;
	
	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_profile_update_avatar,
				container, false);
		return mRootView;
	}

	@Override
	public void findView() {
		// The cast throws ClassCastException if the fragment is placed in any other activity.
		mContext = (TabProfileActivity) getActivity();
		
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtDone = (Button) mRootView.findViewById(R.id.btn_done);
		
		mBtBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});
		
		mBtDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startChangeAvatar();
			}
		});
		
		mBtChange = (Button) mRootView.findViewById(R.id.btn_change);
		mBtChange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDiaglogImageSelected();
			}
		});
		
		mCircelAvatar = (DBCircleImageView) mRootView
				.findViewById(R.id.img_avatar);

		// Update typefont
		TextView tvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		tvHeader.setTypeface(mContext.mTypeFaceBold);
		mBtChange.setTypeface(mContext.mTypeFaceBold);
		
		// Init avatar
		String avatarUrl = SettingManager.getAvatar(mContext);
        // A saved URL is loaded cropped to fill the circle, while the bundled default image is
        // shown centred inside without cropping.
        if(!StringUtils.isEmptyString(avatarUrl)) {
        	mCircelAvatar.setScaleType(ScaleType.CENTER_CROP);
        	ImageLoader.getInstance().displayImage(avatarUrl, mCircelAvatar, mContext.mAvatarOptions);
        } else {
        	mCircelAvatar.setScaleType(ScaleType.CENTER_INSIDE);
        	mCircelAvatar.setImageResource(R.drawable.avatar_default);
        }
	}
	
	/**
	 * Only runs after an image has been processed; with no network it shows the lost-connection
	 * dialog and never reaches the upload.
	 */
	private void startChangeAvatar() {
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(DIALOG_LOSE_CONNECTION);
		} else {
			// With no processed image the Done tap has no effect, no message and no task.
			if(!StringUtils.isEmptyString(mFinalPathImage)) {
				DBTask mDBTask = new DBTask(new IDBTaskListener() {
					
					private UploadAvatarResult mResultObject;
					@Override
					public void onPreExcute() {
						mContext.showProgressDialog();
					}
					
					@Override
					public void onDoInBackground() {
						// Sends the user id and the local file path; the result stays null if the
						// request produced nothing, which onPostExcute reports as a server error.
						mResultObject = CityzenNetUtils.changeAvatar(mContext, SettingManager.getUserId(mContext), mFinalPathImage, new OnProgressListener() {
							
							@Override
							public void onTransferred(final long num, final long totalSize) {
								// Progress is reported from inside the upload, so the dialog text
								// is set through runOnUiThread, which runs it on the UI thread.
								mContext.runOnUiThread(new Runnable() {
				                    public void run() {
				                            // Float math keeps the fraction, for example num 250
				                            // of totalSize 1000 gives 25 and the text "Uploading
				                            // 25%".
				                            int percent = (int)(100.0f * num / totalSize);
				                            String info = "Uploading " + percent +"%";
				                            mContext.showProgressDialog(info);
				                    }
				                });
							}
							
							@Override
							public boolean onCheckCanceled() {
								// Returning false means the upload is never cancelled from this
								// screen.
								return false;
							}
						});
					}
					
					@Override
					public void onPostExcute() {
						mContext.dimissProgressDialog();
						if (mResultObject == null) {
							mContext.showToast(R.string.info_server_error);
						} else {
							String message = mResultObject.getMessage();
							// On success the server URL replaces the saved avatar, and the
							// server's message is shown, or the default success text when that
							// message is empty.
							if (mResultObject.isSuccess()) {
								// Save avatar
								SettingManager.setAvatar(mContext, mResultObject.getUrl());
								
								// Show successed info.
								if(StringUtils.isEmptyString(message)) {
									message = mContext.getString(R.string.info_update_success);
								}
								mContext.showToast(message);
								
								// Update avatar to home screen.
								FragmentProfileHome mFragment = (FragmentProfileHome)mContext.getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile);
								if(mFragment != null) {
									mFragment.updateAvatar();
								}
								
								// Hiding Done after success keeps the same file from being sent
								// twice until a new image is picked.
								mBtDone.setVisibility(View.GONE);
							} else {
								if(StringUtils.isEmptyString(message)) {
									message = mContext.getString(R.string.info_server_error);
								}
								mContext.showToast(message);
							}
						}
					}
				});
				mDBTask.execute();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 125 matches the one used in selectImageFromCamera; cancelled or other
		// results are ignored.
		if (requestCode == 125 && resultCode == Activity.RESULT_OK) {
			try {
				// Get path file return from Capture activity.
				String mPath = data.getStringExtra("data");
				DBLog.d(TAG, "===================>mPath=" +mPath);
				
				if(!StringUtils.isEmptyString(mPath)) {
					File mTempPathImage = new File(mPath);
					if(mTempPathImage.exists() && mTempPathImage.isFile()) {
						// Show info select picture from camera success.
						mContext.showToast(R.string.info_select_image_finish);
						
						// Process image
						if (mTempPathImage != null) {
							processImageFromCamera(mTempPathImage.getAbsolutePath());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mContext.showToast(R.string.info_select_image_error);
			}
		}
	}


	private void showDiaglogImageSelected() {
		AlertDialog mDialog = new AlertDialog.Builder(mContext).setTitle(
				R.string.title_select_img).setItems(
				R.array.list_add_photo_options,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 0: camera, 1: gallery
						if (which == 0) {
							selectImageFromCamera();
						} else if (which == 1) {
							selectImageFromGallery();
						}
					}
				}).setPositiveButton(getString(R.string.title_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		mDialog.show();
	}

	private void selectImageFromGallery() {
		// Go to gallery.
		if (mCallback != null) {
			// Gallery selection is delegated to the host through the callback, tagged with this
			// screen's name.
			mCallback.onGoToGallery("TAG_PROFILE_CHANGE_AVATAR", -1);
		}
	}

	public void selectImageFromCamera() {
		// Without external storage the camera is not opened and only a toast is shown.
		if(!ApplicationUtils.hasSDcard()){
			mContext.showToast(R.string.info_sdcard_error);
		} else{
			// Go to camera
			Intent mIntent = new Intent(mContext,CaptureActivity.class);
			mIntent.putExtra("actrivity_result", true);
			// Started from the fragment so that the result comes back to this fragment's
			// onActivityResult.
			startActivityForResult(mIntent, 125);
		}
	}
	
	/**
	 * Deletes the file at mFinalPathImage, which is the previously processed JPEG; errors are only
	 * printed because losing a cache file is not fatal.
	 */
	private void deleteOldAvatar() {
		try {
			if (!StringUtils.isEmptyString(mFinalPathImage)) {
				File mFile = new File(mFinalPathImage);
				if (mFile.exists()) {
					mFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the file work inside a DBTask behind a progress dialog, then shows the result through
	 * updateAvatar.
	 */
	private void processImageFromCamera(final String path) {

		DBTask mDBTask = new DBTask(new IDBTaskListener() {
			private String mPathImage;
			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {
				// The old file is deleted before mFinalPathImage changes; if processing throws,
				// mPathImage stays null and updateAvatar shows the error state.
				try{
					// Delete old avatar
					deleteOldAvatar();
	
					// Resize image and save it to the cache
					mPathImage = processImage(path);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExcute() {
				mContext.dimissProgressDialog();
				// A null path from a failed resize switches the screen back to the default avatar
				// and hides Done.
				updateAvatar(mPathImage);
			}
		});
		mDBTask.execute();


	}

	/**
	 * Public entry point that records the image to upload and updates the preview and the Done
	 * button; empty input clears the upload and shows an error toast.
	 */
	public void updateAvatar(String mFinalPathImage) {
		this.mFinalPathImage = mFinalPathImage;
		if (!StringUtils.isEmptyString(mFinalPathImage)) {
			mCircelAvatar.setScaleType(ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage("file://"+mFinalPathImage, mCircelAvatar, mContext.mAvatarOptions);
			mBtDone.setVisibility(View.VISIBLE);
		} else {
			mContext.showToast(R.string.info_select_image_error);
			mBtDone.setVisibility(View.GONE);
			
			// Set default avatar.
			mCircelAvatar.setScaleType(ScaleType.CENTER_INSIDE);
        	mCircelAvatar.setImageResource(R.drawable.avatar_default);
		}
	}

	
	/**
	 * Decodes the image at the given path at reduced size, writes it as a new JPEG in the cache,
	 * deletes the source and returns the new path, or null on any failure.
	 */
	private String processImage(String mPathImage) {
		
		DBLog.d(TAG, "--------------->mPathImage="	+ mPathImage);
		if (!StringUtils.isEmptyString(mPathImage)) {
			// Init image file
			File mImgFile = new File(mPathImage);
			if (mImgFile.exists() && mImgFile.isFile()) {
				
				// Get image resize
				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				// This first decode only reads the width and height into mOptions without
				// allocating pixels.
				mOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mPathImage, mOptions);

				// Calculate insample size
				int inSampleSize = ImageProcessingUtils.calculateInSampleSize(
						mOptions, 400, 400);
				// The sample size comes from the real bounds and a 400 by 400 target, so large
				// photos are decoded at a fraction of their size.
				mOptions.inSampleSize = inSampleSize;
				mOptions.inJustDecodeBounds = false;
				
				DBLog.d(TAG, "--------------->inSampleSize=" + inSampleSize);
				
				try {
					
					Bitmap mBitmap = BitmapFactory.decodeFile(mPathImage,mOptions);
					if (mBitmap != null) {
						// Output goes to imageCache/upload under the disk cache directory, and
						// both folders are created if they are missing.
						File mCacheFile = IOUtils.getDiskCacheDir(mContext,"imageCache");
						if (!mCacheFile.exists()) {
							mCacheFile.mkdirs();
						}
						
						// Create upload folder if need.
						File mEditDir = new File(mCacheFile, "upload");
						if (!mEditDir.exists()) {
							mEditDir.mkdirs();
						}
						
						// Create file to save bitmap.
						File mNewFile = new File(mEditDir, "avatar"+ "_"+ System.currentTimeMillis()+ ".jpg");

						// The name carries the current time in milliseconds, for example
						// avatar_1700000000000.jpg, so each processed image gets its own file.
						FileOutputStream mFileOutputStream = new FileOutputStream(mNewFile);

						// Quality 100 keeps the JPEG at full quality; the size reduction comes
						// only from the sample size.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,mFileOutputStream);
						mFileOutputStream.flush();
						mFileOutputStream.close();

						mBitmap.recycle();
						// The source file from the camera is deleted once the copy is written, so
						// only the processed JPEG remains.
						mImgFile.delete();

						return mNewFile.getAbsolutePath();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for an empty path, a missing file, a failed decode or a write error.
		return null;
	}

	
	/**
	 * Intentionally empty; each button has its own anonymous listener set in findView.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the local JPEG when the screen goes away, whether or not it was uploaded.
		deleteOldAvatar();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (IProfileListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IShowProfileListener");
		}
	}
}
