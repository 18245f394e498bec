/*
 * Result that carries a list of NotificationObject entries and is built from a status alone or
 * from a status and message.
 */
package com.lorbenex.cityzen.object;

import java.util.ArrayList;

public class ResultNotificationObject extends ResultObject {
	private ArrayList<NotificationObject> listNotificationObjects;

	public ResultNotificationObject(int status) {
		super(status);
	}

	public ResultNotificationObject(int status, String msg) {
		super(status, msg);
	}

	/**
	 * Returns null until setListNotificationObjects has been called.
	 */
	public ArrayList<NotificationObject> getListNotificationObjects() {
		return listNotificationObjects;
	}

	public void setListNotificationObjects(ArrayList<NotificationObject> listNotificationObjects) {
		this.listNotificationObjects = listNotificationObjects;
	}
}
