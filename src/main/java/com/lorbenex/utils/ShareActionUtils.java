package com.lorbenex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareActionUtils {

    /**
     * Opens Twitter's web intent with the text; the Twitter app takes it when installed.
     */
    public static void shareToTwitter(Activity mContext, String text) {
        // Uri.encode escapes spaces, '&' and '#', so the whole text stays inside the single text
        // parameter.
        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text))));
    }
}
