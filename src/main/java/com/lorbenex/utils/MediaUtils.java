/*
 * Camera and media-file helpers: checking for a camera feature, opening the default camera, and
 * choosing a fresh file path under the shared Pictures directory.
 */
package com.lorbenex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    /**
     * Any other type value, not only MEDIA_TYPE_VIDEO, gives a video path.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static boolean checkCameraHardware(Context mContext) {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Null when the camera is in use or missing.
     */
    public static Camera getCameraInstance() {
        try {
            // Opens the first back-facing camera; the caller then holds it and must release it.
            return Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new time-stamped file in Pictures/folderName: IMG_*.jpg for MEDIA_TYPE_IMAGE, else
     * VID_*.mp4.
     */
    public static File getOutputMediaFile(int type, String folderName) {
        File mMediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folderName);
        // Missing parent folders are created on first use.
        if (!mMediaDir.exists()) {
            mMediaDir.mkdirs();
        }
        // The stamp goes down to the millisecond, so two names collide only within the same
        // millisecond; the file itself is not created here.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            return new File(mMediaDir, "IMG_" + timeStamp + ".jpg");
        }
        return new File(mMediaDir, "VID_" + timeStamp + ".mp4");
    }
}
