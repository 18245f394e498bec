// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: where a camera move goes,
// either a camera position or a box to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	final CameraPosition mPosition;
	final LatLngBounds mBounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		mPosition = position;
		mBounds = bounds;
	}
}
