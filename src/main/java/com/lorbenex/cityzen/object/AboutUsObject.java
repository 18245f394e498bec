/*
 * Result that carries a list of PageObject entries alongside the status and message passed to
 * ResultObject; the list is null until set.
 */
package com.lorbenex.cityzen.object;

import java.util.ArrayList;

public class AboutUsObject extends ResultObject {
	private ArrayList<PageObject> listPageObjects;

	public AboutUsObject(int status, String msg) {
		super(status, msg);
	}

	public ArrayList<PageObject> getListPageObjects() {
		return listPageObjects;
	}

	public void setListPageObjects(ArrayList<PageObject> listPageObjects) {
		this.listPageObjects = listPageObjects;
	}


}
