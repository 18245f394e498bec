// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (support-v4 Fragment).
// Its view is an empty FrameLayout (no tiles drawn); getMap gives the fragment's one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public final GoogleMap getMap() {
		// The real getMap can give null. This one never does.
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}
}
