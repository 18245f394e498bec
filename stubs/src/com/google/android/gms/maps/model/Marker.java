// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker on a GoogleMap,
// made from the MarkerOptions given to GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	public Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
