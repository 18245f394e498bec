/*
 * Lets the user build a list of at most three photos for upload, taken with the camera or picked
 * from the gallery, and shows them in a grid until they are confirmed or dropped. findView copies
 * the photo list stored in TotalDataManager into a local list that the grid adapter reads and
 * wires the buttons. Done registers each photo the manager does not yet hold as an upload object,
 * while Back deletes the files of unregistered photos on a background task before leaving. Before
 * the camera or gallery opens, the local list is published as the manager's temp list; when
 * isNeedRefresh has been set, onResume redraws the grid. After any change the home camera fragment
 * is asked to reload its media.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.CaptureActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabCameraActivity;
import com.lorbenex.cityzen.adapter.GridUploadPhotoAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.ICameraListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class FragmentCameraUploadPhoto extends DBFragment implements
        ICityzenConstants, IDBConstantURL {
    public final static String TAG = FragmentCameraUploadPhoto.class
            .getSimpleName();
    private Button mBtBack;
    private Button mBtUploadPhoto, mBtUpload;
    private TextView mTvNumber, mTvAddPhoto;
    private GridView mGridView;
    /**
     * Upper bound on photos: the add button refuses once the list reaches it, and the gallery is
     * asked for the remaining slots, e.g. with one photo it asks for 3 - 1 = 2.
     */
    public final static int MAX_SELECTED_PHOTO = 3;
    private GridUploadPhotoAdapter mGridAdapter;
    /**
     * The adapter reads this same list object, so every change to it must be followed by
     * notifyDataSetChanged on the adapter.
     */
    private ArrayList<MediaObject> mListImageObjects;
    private TabCameraActivity mContext;
    /**
     * Static, so code outside this instance can ask for a grid refresh; onResume consumes and
     * resets it, and onDestroy clears it.
     */
    public static boolean isNeedRefresh = false;
    private ICameraListener mCallback;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_camera_uploadphoto,
                container, false);
        return mRootView;
    }

    @Override
    public void findView() {
        // The host must be a TabCameraActivity, whose typefaces, image options, toasts, progress
        // dialog and back stack are used throughout this class.
        mContext = (TabCameraActivity) getActivity();
        mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
        mBtBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // backStack runs only inside the callback, which fires after the background
                // deletion finishes, or at once when the list is empty.
                deleteAllTempImages(new IDBCallback() {

                    @Override
                    public void onAction() {
                        mContext.backStack(null);
                    }
                });
            }
        });

        mBtUploadPhoto = (Button) mRootView.findViewById(R.id.btn_add_photo);
        mBtUploadPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With three photos already listed, a toast is shown instead of the source dialog.
                if (mListImageObjects != null
                        && mListImageObjects.size() >= MAX_SELECTED_PHOTO) {
                    mContext.showToast(R.string.title_max_select_photo);
                } else {
                    showDiaglogImageSelected();
                }
            }
        });
        mBtUploadPhoto.setTypeface(mContext.mTypeFaceBold);
        TextView mTvTitle = (TextView) mRootView.findViewById(R.id.tv_header);
        mTvTitle.setTypeface(mContext.mTypeFaceBold);
        mGridView = (GridView) mRootView.findViewById(R.id.gallery_upload);
        mTvAddPhoto = (TextView) mRootView.findViewById(R.id.tv_no_images);
        mBtUpload = (Button) mRootView.findViewById(R.id.btn_done);
        mTvNumber = (TextView) mRootView.findViewById(R.id.tv_number);
        mTvNumber.setTypeface(mContext.mTypeFaceLight);
        mTvAddPhoto.setTypeface(mContext.mTypeFaceLight);
        // The manager's photos are copied one by one into a new list, so removing items locally
        // leaves the manager's list itself unchanged, though both lists share the MediaObject
        // instances.
        mListImageObjects = new ArrayList<MediaObject>();
        ArrayList<MediaObject> mOldListImageObjects = TotalDataManager
                .getInstance().getListUploadPhotos();
        // With no stored list yet, an empty one is put into the manager so later reads of it are
        // non-null.
        if (mOldListImageObjects == null) {
            mOldListImageObjects = new ArrayList<MediaObject>();
            TotalDataManager.getInstance().setListUploadPhotos(
                    mOldListImageObjects);
        } else {
            for (MediaObject mMediaObject : mOldListImageObjects) {
                mListImageObjects.add(mMediaObject);
            }
        }
        mGridAdapter = new GridUploadPhotoAdapter(mContext, mListImageObjects,
                mContext.mImgFeedOptions);
        mGridView.setAdapter(mGridAdapter);
        mGridAdapter
                .setOnGridUploadListener(new GridUploadPhotoAdapter.OnGridUploadListener() {

                    @Override
                    public void onViewPhoto(int index) {
                        if (mCallback != null) {
                            mCallback.onViewImage(
                                    mListImageObjects.get(index).getUri(), -1,
                                    "TAG_CAMERA_SELECT_PHOTO");
                        }
                    }

                    @Override
                    public void onDelete(int index) {
                        deletePhoto(index);
                    }
                });
        mBtUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only photos with a non-empty path that the manager does not already hold are
                // added, so pressing Done twice registers nothing twice; a failure on one photo is
                // printed and the loop moves on.
                for (MediaObject mImageObject : mListImageObjects) {
                    try {
                        String path = mImageObject.getUri();
                        if (!StringUtils.isEmptyString(path)) {
                            if (!TotalDataManager.getInstance()
                                    .isMediaUploadObject(path)) {
                                TotalDataManager.getInstance().addUploadObject(
                                        mImageObject);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The home fragment reloads before this screen is popped, so its thumbnails
                // already include the new uploads.
                invalidateThumbInHome();
                mContext.backStack(null);
            }
        });
        checkGridImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isNeedRefresh) {
            // The flag is reset before refreshing, so a single request causes a single redraw.
            isNeedRefresh = false;
            onRefreshGridView();
        }
    }

    private void invalidateThumbInHome() {
        // The home fragment is found by its container id; if none is attached, nothing is
        // reloaded.
        FragmentCameraHome mFragmentHome = (FragmentCameraHome) mContext
                .getSupportFragmentManager().findFragmentById(
                        R.id.fragment_home_camera);
        if (mFragmentHome != null) {
            mFragmentHome.onLoadMedia();
        }
    }

    /**
     * Delete all temp photos
     */
    private void deleteAllTempImages(final IDBCallback mDBCallback) {
        // Detaching the adapter first keeps the grid from drawing the list while the background
        // task empties it.
        mGridView.setAdapter(null);
        if (mListImageObjects != null && mListImageObjects.size() > 0) {
            DBTask mDbTask = new DBTask(new IDBTaskListener() {

                @Override
                public void onPreExcute() {
                    mContext.showProgressDialog();
                }

                @Override
                public void onDoInBackground() {
                    // Files the manager already holds as upload objects stay on disk; only
                    // unregistered paths are deleted.
                    for (MediaObject mImageObject : mListImageObjects) {
                        try {
                            String path = mImageObject.getUri();
                            if (!StringUtils.isEmptyString(path)) {
                                if (!TotalDataManager.getInstance()
                                        .isMediaUploadObject(path)) {
                                    File mFile = new File(path);
                                    mFile.delete();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The list is cleared in the background step, after its files have been
                    // processed.
                    mListImageObjects.clear();
                }

                @Override
                public void onPostExcute() {
                    mContext.dimissProgressDialog();
                    if (mDBCallback != null) {
                        mDBCallback.onAction();
                    }
                }
            });
            mDbTask.execute();
        } else {
            if (mDBCallback != null) {
                mDBCallback.onAction();
            }
        }
    }

    public void selectImageFromGallery() {
        if (!ApplicationUtils.hasSDcard()) {
            mContext.showToast(R.string.info_sdcard_error);
        } else {
            if (mCallback != null) {
                TotalDataManager.getInstance().setListTempUploadPhotos(
                        mListImageObjects);
                // Requests at most the number of free slots; -1 and the tag are passed to the
                // listener unchanged.
                mCallback.onSelectImageFromGallery(MAX_SELECTED_PHOTO
                        - mListImageObjects.size(), -1,
                        "TAG_CAMERA_SELECT_PHOTO");
            }
        }
    }

    public void selectImageFromCamera() {
        if (!ApplicationUtils.hasSDcard()) {
            mContext.showToast(R.string.info_sdcard_error);
        } else {
            TotalDataManager.getInstance().setListTempUploadPhotos(
                    mListImageObjects);
            // Started without a result code; the grid is redrawn on return only if isNeedRefresh
            // has been set.
            Intent mIntent = new Intent(mContext, CaptureActivity.class);
            startActivity(mIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static flag keeps a pending refresh from carrying over to a later instance
        // of this fragment.
        isNeedRefresh = false;
    }

    private void checkGridImage() {
        synchronized (mListImageObjects) {
            // A non-empty list shows the grid, the Done button and the count, formatted from
            // title_number_img with the size, e.g. "2" for two photos; an empty one shows only the
            // hint, and the count turns INVISIBLE so it keeps its space.
            if (mListImageObjects != null && mListImageObjects.size() > 0) {
                mTvAddPhoto.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mBtUpload.setVisibility(View.VISIBLE);
                mTvNumber.setVisibility(View.VISIBLE);
                mTvNumber.setText(String.format(
                        getString(R.string.title_number_img),
                        String.valueOf(mListImageObjects.size())));
            } else {
                mTvAddPhoto.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);
                mBtUpload.setVisibility(View.GONE);
                mTvNumber.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showDiaglogImageSelected() {
        AlertDialog mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_select_img)
                .setItems(R.array.list_add_photo_options,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Item 0 opens the camera and item 1 the gallery; any other index
                                // does nothing, and the cancel button only closes the dialog.
                                if (which == 0) {
                                    selectImageFromCamera();
                                } else if (which == 1) {
                                    selectImageFromGallery();
                                }
                            }
                        })
                .setPositiveButton(getString(R.string.title_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create();
        mDialog.show();
    }

    /**
     * index must be valid for the list: the size check only guards an empty list. The file is
     * deleted from disk and the object removed from the manager's uploads even if it was
     * registered.
     */
    private void deletePhoto(int index) {
        if (mListImageObjects != null && mListImageObjects.size() > 0) {
            MediaObject mMediaObject = mListImageObjects.get(index);
            if (mMediaObject != null) {
                try {
                    File mFile = new File(mMediaObject.getUri());
                    mFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TotalDataManager.getInstance().removeUploadObject(mMediaObject);
            }
            // Removal is guarded by the same lock that checkGridImage takes on this list.
            synchronized (mListImageObjects) {
                mListImageObjects.remove(index);
            }
            if (mGridAdapter != null) {
                mGridAdapter.notifyDataSetChanged();
            }
            invalidateThumbInHome();
            checkGridImage();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ICameraListener fails here, with a message naming the
            // activity.
            mCallback = (ICameraListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ICameraListener");
        }
    }

    public void onRefreshGridView() {
        checkGridImage();
        if (mGridAdapter != null) {
            mGridAdapter.notifyDataSetChanged();
        }
    }
}
