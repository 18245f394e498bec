/*
 * Records a short video from the device camera and returns the saved file's path to the activity
 * that started this one. onCreate checks for camera hardware and an SD card, then looks up the
 * views. onResume gets the camera and hands it to the preview. onClick on the capture button
 * switches between startRecord and stopRecord. startRecord configures a MediaRecorder through
 * prepareVideoRecorder and starts a one-second timer chain, and stopRecord finishes the file and
 * ends with RESULT_OK. The isRecording flag, count and mTempFile are shared by these methods, and
 * onPause resets them and releases the recorder and camera.
 */
package com.lorbenex.cityzen;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbenex.cityzen.camera.DBCameraPreview;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.MediaUtils;

import java.io.File;
import java.io.IOException;

public class RecorderActivity extends DBFragmentActivity implements ICityzenConstants, View.OnClickListener
{

    /** TAG for class **/

    public static final String TAG = RecorderActivity.class.getSimpleName();

    /**
     * Camera obtained in onResume; it is unlocked while the recorder uses it and locked again when
     * the recorder is released.
     */
    private Camera mCamera;

    private DBCameraPreview mCameraPreview;

    private MediaRecorder mMediaRecorder;

    private RelativeLayout mProgressBar;

    private Button mBtnCapture;

    private TextView mTvTime;

    /**
     * Runs the per-second timer callbacks; its pending callbacks are cleared in onPause and
     * onDestroy so the timer cannot fire after the screen is gone.
     */
    private Handler mHandler = new Handler();

    private boolean isRecording = false;

    /**
     * Seconds elapsed in the current recording, shown as 00:SS and capped at 10 by
     * startUpdateTime.
     */
    private int count = 0;

    /**
     * Output file chosen in prepareVideoRecorder; its path is the result returned on success, and
     * it is deleted when stopping fails.
     */
    private File mTempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);
        // Without a camera or SD card the activity shows a message and finishes before any view is
        // looked up, so the view fields stay null.
        if (!MediaUtils.checkCameraHardware(this))
        {
            showToast(R.string.info_camera_error);
            finish();
        }
        else if (!ApplicationUtils.hasSDcard())
        {
            showToast(R.string.info_sdcard_error);
            finish();
        }else{
            mTvTime = (TextView)findViewById(R.id.tv_time);
            mCameraPreview = (DBCameraPreview)findViewById(R.id.cameraPreview1);
            mBtnCapture = (Button)findViewById(R.id.btn_capture);
            /*Get progress view*/
            mProgressBar = (RelativeLayout)findViewById(R.id.layout_process);
            // Consuming every touch lets the progress overlay block taps on the views beneath it
            // while it is visible.
            mProgressBar.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            mProgressBar.setVisibility(View.GONE);
        }

    }
    /**
     * Returns false when no camera was obtained or when prepare() throws; in the second case the
     * recorder is released, which also relocks the camera. The calls follow the order
     * MediaRecorder requires: camera, sources, profile, output file, preview, then prepare.
     */
    private boolean prepareVideoRecorder(){
    	boolean result = true;
    	if(mCamera != null){
		    mMediaRecorder = new MediaRecorder();
		
		    // Step 1: Unlock and set camera to MediaRecorder
		    mCamera.unlock();
		    mMediaRecorder.setCamera(mCamera);
		
		    // Step 2: Set sources
		    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		    mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		    // Step 3: Set a CamcorderProfile
		    mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
		    mTempFile = MediaUtils.getOutputMediaFile(MediaUtils.MEDIA_TYPE_VIDEO, getString(R.string.app_name));
		    // Step 4: Set output file
		    mMediaRecorder.setOutputFile(mTempFile.getAbsolutePath());
		
		    // Step 5: Set the preview output
		    mMediaRecorder.setPreviewDisplay(mCameraPreview.getSurfaceView().getHolder().getSurface());
		
		    // Step 6: Prepare configured MediaRecorder
		    try {
		    	mMediaRecorder.prepare();
		    } catch (IllegalStateException e) {
		        Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
		        releaseMediaRecorder();
		        return false;
		    } catch (IOException e) {
		        Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
		        releaseMediaRecorder();
		        return false;
		    }
    	}else{
    		result = false;
    	}
	    return result;
    }
    
    /**
     * Does nothing when no recorder exists, so onPause, onDestroy and the failure paths can all
     * call it; otherwise it resets and frees the recorder and relocks the camera so the preview
     * can use it again.
     */
    private void releaseMediaRecorder(){
    	if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // The camera is fetched again on every resume because onPause releases it; if none is
            // returned, prepareVideoRecorder later returns false and recording does not start.
            mCamera = MediaUtils.getCameraInstance();
            if (mCamera != null)
            {
                mCameraPreview.setCamera(mCamera);
                mCameraPreview.resumeCamera();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_capture:
           // The same button starts and stops recording, chosen by isRecording.
           if(isRecording){
        	   stopRecord();
           }else{
        	   startRecord();
           }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	// Back always cancels, so the caller receives RESULT_CANCELED and no file path.
        	setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onPause()
    {
        // Leaving the screen abandons any recording in progress: recorder and camera are released,
        // the timer stops, and the button, counter and label return to their idle state.
        super.onPause();
        releaseMediaRecorder();
        mCameraPreview.releaseCamera();
        mHandler.removeCallbacksAndMessages(null);
        mBtnCapture.setBackgroundResource(R.drawable.circle_white);
        count = 0;
        mTvTime.setText("00:00");
        isRecording = false;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        releaseMediaRecorder();
        if (mCameraPreview != null)
        {
            mCameraPreview.releaseCamera();
        }
    }
    /**
     * Updates the elapsed time label every second and stops recording after ten seconds.
     */
    private void startUpdateTime(){
    	// Each callback raises count and schedules this method again, so the label reads 00:01,
    	// 00:02 and so on. When count is 9, the callback raises it to 10, shows 00:10 and calls
    	// back in, which now takes the else branch.
    	if(count < 10){
    		mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					count++;
					String time = String.valueOf(count);
					// Pads single-digit seconds, so 7 becomes 07 and the label reads 00:07.
					if(time.length() == 1){
						time = "0"+time;
					}
					mTvTime.setText("00:"+time);
					startUpdateTime();
				}
			}, 1000);
    	}else{
    		stopRecord();
    	}
    }
    
    private void stopRecord(){
    	 // isRecording is cleared first, so a later call, such as one from the timer, does
    	 // nothing.
    	 if (mMediaRecorder != null && isRecording) {
         	isRecording = false;
                // stop recording and release camera
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no frames were recorded yet: the file holds no video
                mTempFile.delete();
                releaseMediaRecorder();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // On success the recorder is released and the file path is returned under the extra
            // key "data" before the activity finishes.
            releaseMediaRecorder();
            mCamera.lock();
            mBtnCapture.setBackgroundResource(R.drawable.circle_white);
            Intent mIntent = new Intent();
            mIntent.putExtra("data", mTempFile.getAbsolutePath());
            setResult(RESULT_OK, mIntent);
            finish();
         }
    }
    
    private void startRecord(){
 	   // isRecording is set before start() so the button and the timer see the recording state; if
 	   // preparation fails, the button and flag go back to idle.
 	   if(prepareVideoRecorder()){
 		  isRecording = true;
 		  startUpdateTime();
          mMediaRecorder.start();
          mBtnCapture.setBackgroundResource(R.drawable.circle_red);
        }else{
        	mBtnCapture.setBackgroundResource(R.drawable.circle_white);
        	isRecording = false;
            releaseMediaRecorder();
        }
    }
}
