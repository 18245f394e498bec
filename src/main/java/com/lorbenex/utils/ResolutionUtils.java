/*
 * Static helpers that turn display metrics into pixel values: dp are scaled by the screen's
 * densityDpi over 160, and an activity's default display supplies the screen size.
 */
package com.lorbenex.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class ResolutionUtils {

    public static float convertDpToPixel(Context mContext, float dp) {
        DisplayMetrics mMetrics = mContext.getResources().getDisplayMetrics();
        // The factor is densityDpi divided by 160; for example, densityDpi 480 gives 3, so 16 dp
        // becomes 48 px.
        return dp * (mMetrics.densityDpi / 160f);
    }

    /**
     * [0] is the width and [1] the height in pixels.
     */
    public static int[] getDeviceResolution(Activity mContext) {
        DisplayMetrics mMetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        return new int[] { mMetrics.widthPixels, mMetrics.heightPixels };
    }
}
