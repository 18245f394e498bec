// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: what a Marker is made
// from. Nothing is drawn, so the icon is not kept.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng mPosition;
	String mTitle;
	String mSnippet;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	/**
	 * Google Maps keeps this icon for getIcon(); this stub ignores it.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
