package com.lorbenex.utils;

import android.content.Context;

import java.io.File;

public class IOUtils {

    /**
     * The external cache folder when the SD card is mounted, else the internal one.
     */
    public static File getDiskCacheDir(Context mContext, String uniqueName) {
        File mCacheDir = ApplicationUtils.hasSDcard() ? mContext.getExternalCacheDir() : null;
        // The external cache can be null even when mounted, so the internal cache is the fallback.
        if (mCacheDir == null) {
            mCacheDir = mContext.getCacheDir();
        }
        // The folder is not created here.
        return new File(mCacheDir, uniqueName);
    }
}
