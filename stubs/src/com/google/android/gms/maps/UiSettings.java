// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings. No map controls are drawn,
// so there is nothing to switch.
package com.google.android.gms.maps;

public class UiSettings {

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
