/*
 * Result that carries a list of CommentObject entries. It can be built from a status alone or from
 * a status and message, and the list is null until set.
 */
package com.lorbenex.cityzen.object;

import java.util.ArrayList;

public class ResultCommentObject extends ResultObject {
	private ArrayList<CommentObject> listCommentObjects;

	public ResultCommentObject(int status, String msg) {
		super(status, msg);
	}
	public ResultCommentObject(int status) {
		super(status);
	}
	public ArrayList<CommentObject> getListCommentObjects() {
		return listCommentObjects;
	}

	public void setListCommentObjects(ArrayList<CommentObject> listCommentObjects) {
		this.listCommentObjects = listCommentObjects;
	}

}
