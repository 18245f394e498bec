// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds and its Builder:
// the smallest box holding the included points (no wrapping across the date line).
package com.google.android.gms.maps.model;

/**
 * Building with no included points gives infinite bounds whose center is NaN, unlike the Maps SDK,
 * which throws IllegalStateException.
 */
public class LatLngBounds {
	private final LatLng mSouthwest;
	private final LatLng mNortheast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		mSouthwest = southwest;
		mNortheast = northeast;
	}

	public LatLng getCenter() {
		return new LatLng((mSouthwest.latitude + mNortheast.latitude) / 2,
				(mSouthwest.longitude + mNortheast.longitude) / 2);
	}

	public static final class Builder {
		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.POSITIVE_INFINITY;
		private double mEast = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
