/*
 * Result that carries a list of FeedObject entries and is built from a status with or without a
 * message; the list is null until set.
 */
package com.lorbenex.cityzen.object;

import java.util.ArrayList;

public class ResultFeedObject extends ResultObject {
	private ArrayList<FeedObject> listFeedObjects;

	public ResultFeedObject(int status) {
		super(status);
	}
	public ResultFeedObject(int status,String msg) {
		super(status,msg);
	}
	public ArrayList<FeedObject> getListFeedObjects() {
		return listFeedObjects;
	}

	public void setListFeedObjects(ArrayList<FeedObject> listFeedObjects) {
		this.listFeedObjects = listFeedObjects;
	}

}
