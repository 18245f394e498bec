// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent and its Builder.
// Nothing is posted, so the content keeps only what is read back: the description and image URL.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
	private final String mContentDescription;
	private final Uri mImageUrl;

	private ShareLinkContent(Builder builder) {
		mContentDescription = builder.mContentDescription;
		mImageUrl = builder.mImageUrl;
	}

	public String getContentDescription() {
		return mContentDescription;
	}

	public Uri getImageUrl() {
		return mImageUrl;
	}

	public static final class Builder {
		private String mContentDescription;
		private Uri mImageUrl;

		public Builder setContentUrl(Uri contentUrl) {
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			mContentDescription = contentDescription;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			mImageUrl = imageUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
