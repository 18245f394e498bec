// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. Nothing is posted:
// show keeps the content, and getShownContent (not in the real API) gives a test the last one.
// As the SDK's web dialog, it can show any link content.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	private static ShareLinkContent sShownContent;

	public ShareDialog(Activity activity) {
	}

	public boolean canShow(ShareLinkContent content) {
		return content != null;
	}

	public void show(ShareLinkContent content) {
		sShownContent = content;
	}

	public static ShareLinkContent getShownContent() {
		return sShownContent;
	}
}
