// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: where the camera
// looks and its zoom. Nothing is drawn, so tilt and bearing are not kept.
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
	}
}
