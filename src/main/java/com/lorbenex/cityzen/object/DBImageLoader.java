package com.lorbenex.cityzen.object;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * Image downloader of the app's image loader; images come by http(s) or file:// uris.
 */
public class DBImageLoader extends BaseImageDownloader {

	/**
	 * Only passes the context to the base downloader and changes none of its behaviour.
	 */
	public DBImageLoader(Context context) {
		super(context);
	}
}
