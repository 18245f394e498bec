/*
 * Page entry whose id, title and url are set once in the constructor; only the title and url can
 * be read back.
 */
package com.lorbenex.cityzen.object;

public class PageObject {
	private String id;
	private String title;
	private String url;

	public PageObject(String id, String title, String url) {
		this.id = id;
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
