package com.lorbenex.location.utils;

import android.content.Context;
import android.content.Intent;

public class GoogleLocationUtils {

    /**
     * True when the Google location settings screen can be opened on this device.
     */
    public static boolean isAvailable(Context mContext) {
        Intent mIntent = new Intent("com.google.android.gsf.GOOGLE_LOCATION_SETTINGS");
        // Null means no installed activity handles this action.
        return mContext.getPackageManager().resolveActivity(mIntent, 0) != null;
    }
}
