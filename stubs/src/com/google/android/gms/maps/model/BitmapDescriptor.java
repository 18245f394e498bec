// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: a marker icon.
// Nothing is drawn, so it holds no image.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
