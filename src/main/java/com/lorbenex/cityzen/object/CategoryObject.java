/*
 * An id and name pair for a category, set once in the constructor; FeedObject.getCategoryObject
 * resolves its catId to one of these.
 */
package com.lorbenex.cityzen.object;

public class CategoryObject {
	private String id;
	private String name;

	public CategoryObject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
