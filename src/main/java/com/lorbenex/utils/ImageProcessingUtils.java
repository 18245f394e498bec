/*
 * Helper for BitmapFactory downscaling, meant to be read after a bounds-only decode has filled
 * outWidth and outHeight.
 */
package com.lorbenex.utils;

import android.graphics.BitmapFactory;

public class ImageProcessingUtils {

    /**
     * Largest power of two that keeps both sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options mOptions, int reqWidth, int reqHeight) {
        int height = mOptions.outHeight;
        int width = mOptions.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // E.g. 4000x3000 for 1000x750: the halves 2000x1500 still cover the request at 1 and 2
            // but not at 4, so the loop stops and returns 4.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
