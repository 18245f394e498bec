/*
 * Drives the camera while this screen is in the foreground. onResume opens a camera and hands it
 * to DBCameraPreview, and onPause releases it and clears mCamera; every click and touch handler
 * checks mCamera for null. SettingManager persists the chosen facing and flash mode, so they
 * survive restarts and camera switches. The isCapturing flag allows only one takePicture at a
 * time. onPictureTaken writes the JPEG bytes to a new media file, then either returns the path or
 * adds the photo to the upload list.
 */
package com.lorbenex.cityzen;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorbenex.cityzen.camera.DBCameraPreview;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentCameraUploadPhoto;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.cityzen.view.DBAutoFocusView;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes still photos. Started with "actrivity_result" it returns the path of one photo in "data";
 * otherwise each photo joins TotalDataManager's temporary upload list, up to
 * FragmentCameraUploadPhoto.MAX_SELECTED_PHOTO. Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends DBFragmentActivity implements ICityzenConstants, View.OnClickListener,
        Camera.PictureCallback
{

    public static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * Null before onResume, after onPause, and when no camera could be opened.
     */
    private Camera mCamera;

    private DBCameraPreview mCameraPreview;

    private DBAutoFocusView mFocusView;

    private Button mBtnFlash;

    private TextView mTvNumberPhoto;

    /**
     * Read once in onCreate from the "actrivity_result" extra; it chooses between returning one
     * path and filling the upload list.
     */
    private boolean isActivityResult;

    /**
     * Set when takePicture is issued and cleared in onPictureTaken, on a camera switch and in
     * onPause, so repeated taps cannot start a second capture.
     */
    private boolean isCapturing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // The screen needs both camera hardware and external storage; if either is absent it shows
        // a toast and finishes.
        if (!MediaUtils.checkCameraHardware(this))
        {
            showToast(R.string.info_camera_error);
            finish();
        }
        else if (!ApplicationUtils.hasSDcard())
        {
            showToast(R.string.info_sdcard_error);
            finish();
        }
        else
        {
            isActivityResult = getIntent().getBooleanExtra("actrivity_result", false);
            mCameraPreview = (DBCameraPreview) findViewById(R.id.camera_preview);
            mFocusView = (DBAutoFocusView) findViewById(R.id.focus_view);
            mBtnFlash = (Button) findViewById(R.id.btn_flash);
            mBtnFlash.setOnClickListener(this);
            Button mBtnSwitch = (Button) findViewById(R.id.btn_switch_camera);
            mBtnSwitch.setOnClickListener(this);
            // The switch button is offered only when the device reports more than one camera.
            mBtnSwitch.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
            Button mBtnDone = (Button) findViewById(R.id.btn_done);
            mBtnDone.setOnClickListener(this);
            mTvNumberPhoto = (TextView) findViewById(R.id.tv_number_photo);
            mTvNumberPhoto.setTypeface(mTypeFaceRegular);
            // A photo for a result ends the screen at once, so it has no Done button and no count.
            mBtnDone.setVisibility(isActivityResult ? View.GONE : View.VISIBLE);
            mTvNumberPhoto.setVisibility(isActivityResult ? View.GONE : View.VISIBLE);
            // Shows the current size of the upload list on entry, since earlier visits may already
            // have added photos.
            updateNumberPhoto();

            mFocusView.setOnAutoFocusListener(new DBAutoFocusView.OnAutoFocusListener()
            {
                @Override
                public void onPreAnimFocus()
                {
                }

                @Override
                public void onCompleteAnimFocus()
                {
                    // The focus marker resets 500 ms after its animation ends, so it stays visible
                    // briefly and is then ready for the next tap.
                    mFocusView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mFocusView.onResetAnim();
                        }
                    }, 500);
                }
            });
            mCameraPreview.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Only a finger lift starts focusing, and only when a camera is open and the
                    // focus view accepts a new start.
                    if (event.getAction() == MotionEvent.ACTION_UP && mCamera != null && mFocusView.isAllowStartShow())
                    {
                        mFocusView.setPositionToShow(event.getX(), event.getY());
                        mFocusView.startShow();
                        try
                        {
                            // The callback is null because the marker follows its own animation
                            // rather than the focus result; failures are caught so a tap cannot
                            // crash the screen.
                            mCamera.autoFocus(null);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Always consumed, so the preview receives the rest of each gesture.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The camera is reopened on every resume because onPause releases it.
        startCamera();
    }

    /**
     * Opens the camera facing the saved way (SettingManager.getTypeCamera), or the default one,
     * applies the saved flash mode and starts the preview.
     */
    private void startCamera()
    {
        try
        {
            // Cleared first so the loop below can use null as its "not found yet" test.
            mCamera = null;
            CameraInfo mInfo = new CameraInfo();
            // Stops at the first camera whose facing matches the saved setting; for example, a
            // saved front facing on a device with back camera 0 and front camera 1 opens camera 1.
            for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++)
            {
                Camera.getCameraInfo(i, mInfo);
                if (mInfo.facing == SettingManager.getTypeCamera(this))
                {
                    mCamera = Camera.open(i);
                }
            }
            // If no camera faces the saved way, the default instance from MediaUtils is used
            // instead.
            if (mCamera == null)
            {
                mCamera = MediaUtils.getCameraInstance();
            }
            if (mCamera != null)
            {
                setUpFlash();
                mCameraPreview.setCamera(mCamera);
                mCameraPreview.resumeCamera();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setUpFlash()
    {
        // The saved mode is applied only when this camera lists it among its supported modes. The
        // button shows the mode string (for example "auto"), and it is hidden when the camera has
        // no flash modes or lacks the saved one; the setting itself stays stored.
        String mode = SettingManager.getFlashModeCamera(this);
        Parameters mParameters = mCamera.getParameters();
        List<String> mListModes = mParameters.getSupportedFlashModes();
        if (mListModes != null && mListModes.contains(mode))
        {
            mParameters.setFlashMode(mode);
            mCamera.setParameters(mParameters);
            mBtnFlash.setText(mode);
            mBtnFlash.setVisibility(View.VISIBLE);
        }
        else
        {
            mBtnFlash.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_capture:
            // Ignored while a capture is pending or no camera is open.
            if (mCamera != null && !isCapturing)
            {
                isCapturing = true;
                mCamera.takePicture(null, null, this);
            }
            break;
        case R.id.btn_flash:
            // off -> auto -> on -> off
            String mode = SettingManager.getFlashModeCamera(this);
            // Any saved mode other than off or auto, such as torch, wraps round to off.
            if (mode.equals(Parameters.FLASH_MODE_OFF))
            {
                mode = Parameters.FLASH_MODE_AUTO;
            }
            else if (mode.equals(Parameters.FLASH_MODE_AUTO))
            {
                mode = Parameters.FLASH_MODE_ON;
            }
            else
            {
                mode = Parameters.FLASH_MODE_OFF;
            }
            SettingManager.setFlashModeCamera(this, mode);
            // The new mode is saved even without an open camera, so startCamera applies it on the
            // next resume.
            if (mCamera != null)
            {
                setUpFlash();
            }
            break;
        case R.id.btn_switch_camera:
            // Any saved facing other than back switches to back, and back switches to front.
            SettingManager.setTypeCamera(this, SettingManager.getTypeCamera(this) == CameraInfo.CAMERA_FACING_BACK
                    ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK);
            // The current camera must be released before startCamera opens another one.
            mCameraPreview.releaseCamera();
            isCapturing = false;
            startCamera();
            break;
        case R.id.btn_done:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // Cleared first, so a failed save does not block further captures.
        isCapturing = false;
        // A new file is created for each shot; the bytes arrive as a complete JPEG.
        File mFile = MediaUtils.getOutputMediaFile(MediaUtils.MEDIA_TYPE_IMAGE, getString(R.string.app_name));
        try
        {
            FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
            mFileOutputStream.write(data);
            mFileOutputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            showToast(R.string.info_select_image_error);
            return;
        }
        // In result mode the first photo ends the screen, with its absolute path in "data" and
        // RESULT_OK.
        if (isActivityResult)
        {
            Intent mIntent = new Intent();
            mIntent.putExtra("data", mFile.getAbsolutePath());
            setResult(RESULT_OK, mIntent);
            finish();
        }
        else
        {
            // The capture time in milliseconds serves as the MediaObject's first value, and the
            // upload list is owned by TotalDataManager.
            TotalDataManager.getInstance().addTempUploadObject(new MediaObject(System.currentTimeMillis(), mFile.getAbsolutePath()));
            // Tells the upload screen to reload its list when it next shows.
            FragmentCameraUploadPhoto.isNeedRefresh = true;
            // The count includes the photo just added; with a limit of 5, a fifth photo shows the
            // limit toast and closes the screen.
            if (updateNumberPhoto() >= FragmentCameraUploadPhoto.MAX_SELECTED_PHOTO)
            {
                showToast(R.string.title_max_select_photo);
                finish();
            }
            else
            {
                // Android stops the preview after takePicture, so it is restarted here to allow
                // the next shot.
                camera.startPreview();
            }
        }
    }

    /** Shows how many photos the upload list holds and returns that number. */
    private int updateNumberPhoto()
    {
        ArrayList<MediaObject> mListPhotos = TotalDataManager.getInstance().getListTempUploadPhotos();
        // A null list counts as zero photos.
        int number = mListPhotos != null ? mListPhotos.size() : 0;
        mTvNumberPhoto.setText(String.format(getString(R.string.title_number_img), String.valueOf(number)));
        return number;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // releaseCamera stops the preview and releases the camera, and clearing mCamera makes the
        // touch and click handlers ignore input until onResume.
        mCameraPreview.releaseCamera();
        mCamera = null;
        isCapturing = false;
    }
}
