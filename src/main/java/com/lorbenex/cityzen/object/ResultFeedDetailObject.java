/*
 * Result that holds a single FeedObject and is built from a status with or without a message; the
 * feed is null until setFeedObject is called.
 */
package com.lorbenex.cityzen.object;

public class ResultFeedDetailObject extends ResultObject {
	public static final String TAG=ResultFeedDetailObject.class.getSimpleName();
	private FeedObject feedObject;

	public ResultFeedDetailObject(int status) {
		super(status);
	}
	public ResultFeedDetailObject(int status,String msg) {
		super(status,msg);
	}
	public FeedObject getFeedObject() {
		return feedObject;
	}

	public void setFeedObject(FeedObject feedObject) {
		this.feedObject = feedObject;
	}

}
