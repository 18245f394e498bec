/*
 * Static helpers over system services and the package manager: network state, storage state, the
 * app's version name, a signature key hash and hiding the soft keyboard. Lookups that can fail are
 * caught and turned into a fallback value instead of an exception.
 */
package com.lorbenex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;

public class ApplicationUtils {

    public static boolean isOnline(Context mContext) {
        ConnectivityManager mConnectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivity.getActiveNetworkInfo();
        // There is no active network info when nothing is connected, so that case also counts as
        // offline.
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    public static boolean hasSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getVersionName(Context mContext) {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Gives an empty string rather than null when the package cannot be found.
        return "";
    }

    /**
     * Base64 of the SHA digest of the signing certificate (the key hash Facebook asks for).
     */
    public static String getHashKey(Context mContext) {
        try {
            Signature[] mSignatures = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (mSignatures != null && mSignatures.length > 0) {
                // In Java digest names "SHA" is SHA-1, which gives 20 bytes and so a 28-character
                // Base64 string with padding.
                MessageDigest mDigest = MessageDigest.getInstance("SHA");
                // Only the first signature is hashed, even if the package is signed with several.
                mDigest.update(mSignatures[0].toByteArray());
                return Base64.encodeToString(mDigest.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void hiddenVirtualKeyboard(Context mContext, View mView) {
        InputMethodManager mImm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // mView must be attached to a window to have a token; without one, no keyboard is hidden.
        mImm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }
}
