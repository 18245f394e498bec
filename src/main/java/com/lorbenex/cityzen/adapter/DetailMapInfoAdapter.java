/*
 * Renders a custom info window for map markers by filling one layout, inflated once in the
 * constructor, with the marker's text and reusing that same view for every marker. The title is
 * shown in the bold typeface unless the snippet holds a bar, in which case the decoded name before
 * the last bar replaces it.
 */
package com.lorbenex.cityzen.adapter;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lorbenex.cityzen.R;
import com.lorbenex.utils.StringUtils;

public class DetailMapInfoAdapter implements GoogleMap.InfoWindowAdapter {

	public static final String	TAG	= DetailMapInfoAdapter.class.getSimpleName();

	private Typeface			mTypeFaceRobotoBold;

	private View				mWindow;

	public DetailMapInfoAdapter(FragmentActivity context, Typeface typeface) {
		mWindow = context.getLayoutInflater().inflate(R.layout.custom_detail_info_window, null, false);
		mTypeFaceRobotoBold = typeface;
	}

	/**
	 * The map only asks for contents when getInfoWindow returns null, which this adapter never
	 * does.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		render(marker);
		return mWindow;
	}

    private void render(Marker mMarker) {
		String title = mMarker.getTitle();
		// A marker with no title shows an empty label instead of passing null to setText.
		if (title == null) {
			title = "";
		}
		TextView mTvLocation = (TextView) mWindow.findViewById(R.id.tv_location);
		mTvLocation.setText(title);
		mTvLocation.setTypeface(mTypeFaceRobotoBold);

		// A snippet of the form "name|id" overrides the title with its decoded name part
		String snippet = mMarker.getSnippet();
		if (!StringUtils.isEmptyString(snippet) && snippet.contains("|")) {
			// Everything before the last bar is the name, so "A|B|x" yields "A|B", then
			// URL-decoded.
			mTvLocation.setText(StringUtils.urlDecodeString(snippet.substring(0, snippet.lastIndexOf("|"))));
		}
	}
}
