package com.lorbenex.cityzen.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Holds the SurfaceView the camera previews on. The preview starts once both a camera is set and
 * the surface exists, whichever comes last.
 */
public class DBCameraPreview extends FrameLayout implements SurfaceHolder.Callback {

	private SurfaceView		mSurfaceView;
	private Camera			mCamera;
	private boolean			isSurfaceReady;

	public DBCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceView = new SurfaceView(context);
		addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The callbacks keep isSurfaceReady in step with the surface.
		mSurfaceView.getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		// Only stores the camera; resumeCamera starts the preview.
		mCamera = camera;
	}

	public void resumeCamera() {
		// Before the surface exists this does nothing, and surfaceCreated calls it again.
		if (mCamera != null && isSurfaceReady) {
			try {
				mCamera.setPreviewDisplay(mSurfaceView.getHolder());
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Safe to call again: the camera is dropped after the first release.
	 */
	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceReady = true;
		resumeCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera stays held until releaseCamera.
		isSurfaceReady = false;
	}
}
