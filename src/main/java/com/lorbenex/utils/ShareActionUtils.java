package com.lorbenex.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class ShareActionUtils {

    /**
     * Shares through the Twitter app when installed, else opens Twitter's web intent.
     */
    public static void shareToTwitter(Activity mContext, String text) {
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_TEXT, text);
        for (ResolveInfo mInfo : mContext.getPackageManager().queryIntentActivities(mIntent, 0)) {
            if (mInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                mIntent.setClassName(mInfo.activityInfo.packageName, mInfo.activityInfo.name);
                mContext.startActivity(mIntent);
                return;
            }
        }
        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text))));
    }
}
