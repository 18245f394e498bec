/*
 * Lets the user attach one video for upload, recorded through RecorderActivity or picked from the
 * gallery through the host's ICameraListener, and shows it as a thumbnail. mTempVideoUpload holds
 * the working video path and thumbnail path: findView seeds it from the video stored in
 * TotalDataManager, and processVideo fills it after a background task creates a thumbnail and
 * writes it as a JPEG into the disk cache. Done stores the working object in the manager only when
 * both paths are set, Delete clears it together with the manager's video, and both then ask the
 * home camera fragment to reload its media. The decoded thumbnail is kept in mThumnailBitmap and
 * recycled whenever it is replaced or the fragment is destroyed.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.RecorderActivity;
import com.lorbenex.cityzen.TabCameraActivity;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.ICameraListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.IOUtils;
import com.lorbenex.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

public class FragmentCameraUploadVideo extends DBFragment implements
        ICityzenConstants, IDBConstantURL {

    public final static String TAG = FragmentCameraUploadVideo.class
            .getSimpleName();
    private View mRootView;
    private ICameraListener mCallback;
    private Button mBtBack;
    private Button mBtUploadVideo;
    private TextView mTvAddVideo;
    private Button mBtnUpload;
    private TabCameraActivity mContext;
    private RelativeLayout mLayoutVideo;
    private Bitmap mThumnailBitmap;
    private ImageView mImageThumb;
    private ImageButton mBtnDelete;
    private File mTempFileVideo;
    /**
     * Starts as an empty object, so the thumbnail click and startUploadVideo have an object to
     * read before any video is chosen.
     */
    private MediaObject mTempVideoUpload = new MediaObject();

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_camera_uploadvideo,
                container, false);
        return mRootView;
    }

    @Override
    public void findView() {
        mContext = (TabCameraActivity) getActivity();
        mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
        mBtBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back passes false, which drops the working object but leaves the manager's
                // stored video alone, so a video confirmed earlier survives leaving the screen.
                onDeleteObjectVideo(false);
                mContext.backStack(null);
            }
        });
        mBtUploadVideo = (Button) mRootView.findViewById(R.id.btn_add_video);
        mBtUploadVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDiaglogVideoSelected();
            }
        });
        mBtUploadVideo.setTypeface(mContext.mTypeFaceBold);
        TextView mTvTitle = (TextView) mRootView.findViewById(R.id.tv_header);
        mTvTitle.setTypeface(mContext.mTypeFaceBold);

        mTvAddVideo = (TextView) mRootView.findViewById(R.id.tv_no_videos);
        mBtnUpload = (Button) mRootView.findViewById(R.id.btn_done);
        mLayoutVideo = (RelativeLayout) mRootView.findViewById(R.id.layout_video);
        mImageThumb = (ImageView) mRootView.findViewById(R.id.img_thumb);

        mTvAddVideo.setTypeface(mContext.mTypeFaceLight);
        mBtnUpload.setTypeface(mContext.mTypeFaceBold);
        mBtnDelete = (ImageButton) mRootView.findViewById(R.id.bt_delete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete passes true: an empty object replaces the working one and the manager's
                // video is cleared, so the refresh finds no thumbnail path and shows the empty
                // state.
                onDeleteObjectVideo(true);
                onRefreshVideoUpload();

                invalidateThumbInHome();
            }
        });
        MediaObject mOldVideoUpload = TotalDataManager.getInstance()
                .getUploadVideoObject();
        // Only the two paths are copied, so changing the working object before Done does not alter
        // the stored video object.
        if (mOldVideoUpload != null) {
            mTempVideoUpload.setUri(mOldVideoUpload.getUri());
            mTempVideoUpload.setThumbUri(mOldVideoUpload.getThumbUri());
        }
        mBtnUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startUploadVideo();
            }
        });

        mImageThumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTempVideoUpload != null) {
                    if (!StringUtils.isEmptyString(mTempVideoUpload.getUri())) {
                        try {
                            Intent tostart = new Intent(
                                    Intent.ACTION_VIEW);
                            tostart.setDataAndType(Uri
                                            .parse(mTempVideoUpload.getUri()),
                                    "video/*");
                            startActivity(tostart);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        onRefreshVideoUpload();
    }

    private void invalidateThumbInHome() {
        FragmentCameraHome mFragmentHome = (FragmentCameraHome) mContext
                .getSupportFragmentManager().findFragmentById(
                        R.id.fragment_home_camera);
        if (mFragmentHome != null) {
            mFragmentHome.onLoadMedia();
        }
    }

    /**
     * When the working object is already null, nothing changes, including the manager's stored
     * video.
     */
    public void onDeleteObjectVideo(boolean isDestroyAll) {
        if (mTempVideoUpload != null) {
            mTempVideoUpload = null;
            if (isDestroyAll) {
                mTempVideoUpload = new MediaObject();
                TotalDataManager.getInstance().setUploadVideoObject(null);
            }
        }
    }

    /**
     * Nothing happens when the working object is null. With a thumbnail path set but a file that
     * fails to decode, the old bitmap is still cleared but the visibility of the views is left as
     * it was.
     */
    private void onRefreshVideoUpload() {
        if (mTempVideoUpload != null) {
            String uri = mTempVideoUpload.getThumbUri();
            // The previous bitmap is recycled and detached from the view before a new one is
            // decoded.
            if (mThumnailBitmap != null) {
                mThumnailBitmap.recycle();
                mThumnailBitmap = null;
                mImageThumb.setImageBitmap(null);
            }
            if (!StringUtils.isEmptyString(uri)) {
                mThumnailBitmap = BitmapFactory.decodeFile(uri);
                if (mThumnailBitmap != null) {
                    mImageThumb.setImageBitmap(mThumnailBitmap);
                    displayVideo(true);
                }
            } else {
                displayVideo(false);
            }
        }
    }

    public interface OnUploadVideoListener {
        public void onProgress(int value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThumnailBitmap != null) {
            mThumnailBitmap.recycle();
            mThumnailBitmap = null;
        }
        // The view is also cleared when no bitmap was held, so it keeps no reference to a recycled
        // bitmap.
        mImageThumb.setImageBitmap(null);
    }

    public void selectVideoFromGallery() {
        if (!ApplicationUtils.hasSDcard()) {
            mContext.showToast(R.string.info_sdcard_error);
        } else {
            if (mCallback != null) {
                // -1 and the tag are passed to the listener unchanged.
                mCallback.onSelectVideoFromGallery(-1, "TAG_CAMERA_SELECT_VIDEO");
            }
        }
    }

    public void selectVideoFromCamera() {
        if (!ApplicationUtils.hasSDcard()) {
            mContext.showToast(R.string.info_sdcard_error);
        } else {
            Intent mIntent = new Intent(mContext, RecorderActivity.class);
            // Request code 125 is the one onActivityResult checks for.
            startActivityForResult(mIntent, 125);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the recorder is handled; the path comes from the "data"
        // extra and must name an existing regular file, else nothing happens. Any exception,
        // including a null intent, shows the error toast.
        if (requestCode == 125
                && resultCode == Activity.RESULT_OK) {
            try {
                String mPath = data.getStringExtra("data");
                DBLog.d(TAG, "===================>mPath=" + mPath);
                if (!StringUtils.isEmptyString(mPath)) {
                    mTempFileVideo = new File(mPath);
                    if (mTempFileVideo.exists()
                            && mTempFileVideo.isFile()) {
                        mContext.showToast(R.string.info_select_video_finish);
                        processVideo(mTempFileVideo.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mContext.showToast(R.string.info_select_video_error);
            }
        }
    }

    /**
     * Checks the path itself, so an empty path or a missing or non-regular file is ignored
     * whatever the caller.
     */
    public void processVideo(final String mPath) {
        if (!StringUtils.isEmptyString(mPath)) {
            File mFile = new File(mPath);
            if (mFile.exists() && mFile.isFile()) {
                mTempFileVideo = mFile;
                // The old bitmap is recycled and the view cleared before the background step
                // replaces mThumnailBitmap, so the view never draws a recycled bitmap.
                if (mThumnailBitmap != null) {
                    mThumnailBitmap.recycle();
                    mThumnailBitmap = null;
                }
                mImageThumb.setImageBitmap(null);
                DBTask mTask = new DBTask(new IDBTaskListener() {

                    private String mThumbVideoPath;

                    @Override
                    public void onPreExcute() {
                        mContext.showProgressDialog();
                    }

                    @Override
                    public void onDoInBackground() {
                        // If no thumbnail can be made, the bitmap is null, saveThumbVideo returns
                        // null and the working object keeps its previous paths.
                        mThumnailBitmap = ThumbnailUtils
                                .createVideoThumbnail(mPath,
                                        MediaStore.Video.Thumbnails.MINI_KIND);
                        try {
                            mThumbVideoPath = saveThumbVideo();
                            if (!StringUtils.isEmptyString(mThumbVideoPath)) {
                                // Video path and thumbnail path are set together only after the
                                // thumbnail was saved, which is what startUploadVideo requires.
                                mTempVideoUpload.setUri(mTempFileVideo
                                        .getAbsolutePath());
                                mTempVideoUpload.setThumbUri(mThumbVideoPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostExcute() {
                        mContext.dimissProgressDialog();
                        // The thumbnail is shown and the video state entered only when both the
                        // bitmap and its saved file exist.
                        if (mThumnailBitmap != null
                                && !StringUtils.isEmptyString(mThumbVideoPath)) {
                            mImageThumb.setImageBitmap(mThumnailBitmap);
                            displayVideo(true);
                        }
                    }
                });
                mTask.execute();
            }
        }
    }

    /**
     * true shows the thumbnail area and Done button and relabels the add button as change; false
     * shows the hint and hides both.
     */
    private void displayVideo(boolean hasVideo) {
        if (hasVideo) {
            mTvAddVideo.setVisibility(View.GONE);
            mBtnUpload.setVisibility(View.VISIBLE);
            mLayoutVideo.setVisibility(View.VISIBLE);
            mBtUploadVideo.setText(R.string.title_change_video);
        } else {
            mBtUploadVideo.setText(R.string.title_add_video);
            mTvAddVideo.setVisibility(View.VISIBLE);
            mBtnUpload.setVisibility(View.GONE);
            mLayoutVideo.setVisibility(View.GONE);
        }
    }

    public void showDiaglogVideoSelected() {
        AlertDialog mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_select_video)
                .setItems(R.array.list_add_video_options,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Item 0 records with the camera and item 1 opens the gallery; any
                                // other index does nothing, and the cancel button only closes the
                                // dialog.
                                if (which == 0) {
                                    selectVideoFromCamera();
                                } else if (which == 1) {
                                    selectVideoFromGallery();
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ICameraListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement ICameraListener fails here, with a message naming the
            // activity.
            throw new ClassCastException(activity.toString()
                    + " must implement IShowProfileListener");
        }
    }

    /**
     * Writes the current bitmap as a quality-100 JPEG to imageCache/upload/thumbvideo_<current
     * millis>.jpg in the disk cache dir, creating folders as needed; returns its absolute path, or
     * null when there is no bitmap or any step throws. The timestamp gives each save its own file
     * name.
     */
    private String saveThumbVideo() {
        try {
            if (mThumnailBitmap != null) {
                File mCacheFile = IOUtils
                        .getDiskCacheDir(mContext, "imageCache");
                if (!mCacheFile.exists()) {
                    mCacheFile.mkdirs();
                }
                File mEditDir = new File(mCacheFile, "upload");
                if (!mEditDir.exists()) {
                    mEditDir.mkdirs();
                }
                File mNewFile = new File(mEditDir, "thumbvideo_"
                        + System.currentTimeMillis() + ".jpg");
                FileOutputStream mFileOutputStream = new FileOutputStream(
                        mNewFile);
                try {
                    mThumnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                            mFileOutputStream);
                    mFileOutputStream.flush();
                } finally {
                    mFileOutputStream.close();
                }
                return mNewFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the working object itself, not a copy, and only when both paths are non-empty; the
     * screen is popped in every case.
     */
    private void startUploadVideo() {
        if (mTempVideoUpload != null) {
            String mPathVideo = mTempVideoUpload.getUri();
            String mThumbVideoPath = mTempVideoUpload.getThumbUri();
            if (!StringUtils.isEmptyString(mPathVideo) && !StringUtils.isEmptyString(mThumbVideoPath)) {
                TotalDataManager.getInstance().setUploadVideoObject(mTempVideoUpload);
                invalidateThumbInHome();
            }
        }
        mContext.backStack(null);
    }
}
