/*
 * Static helpers for Android locations: range and freshness checks, rounded distance, decoding an
 * encoded polyline into map points, and a query for whether GPS is enabled. isLocationOld reuses
 * isValidLocation, and decodePoly rebuilds absolute points from running deltas.
 */
package com.lorbenex.location.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

/**
 * Class contains static Location Utils functions
 */
public class LocationUtils {
    private static final long MAX_LOCATION_AGE_MS = 60000L;

    private LocationUtils() {
    }

    public static boolean isValidLocation(Location location) {
        boolean valid = false;
        // A null location fails, as does a latitude or longitude outside its range.
        if ((location != null) && (Math.abs(location.getLatitude()) <= 90.0D) && (Math
                .abs(location.getLongitude()) <= 180.0D)) {
            valid = true;
        }

        return valid;
    }

    public static boolean isLocationOld(Location location) {
        // Invalid locations also count as old, as do ages over one minute.
        if ((!isValidLocation(location)) || (System.currentTimeMillis() - location.getTime()
                > MAX_LOCATION_AGE_MS)) {
            return true;
        }

        return false;
    }

    public static float calculateDistance(Location l1, Location l2) {
        if ((l1 == null) || (l2 == null)) {
            // -1 flags a missing location; otherwise the distance is rounded to whole metres, e.g.
            // 12.6 m becomes 13.
            return -1.0F;
        }
        return Math.abs(Math.round(l2.distanceTo(l1)));
    }

    public static ArrayList<LatLng> decodePoly(String encoded) {
        if (StringUtils.isEmptyString(encoded)) {
            return null;
        }

        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;

        // Each pass reads a latitude delta and then a longitude delta into running totals.
        while (index < len) {
            int shift = 0;
            int result = 0;

            while (true) {
                // Each character minus 63 gives five value bits, lowest group first; a value of 32
                // or more means another group follows.
                int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;

                if (b < 32) {
                    break;
                }
            }

            // The lowest bit is the sign: result 4 adds 2, while result 3 adds 1 XOR -1, which is
            // -2.
            lat += (result & 1) != 0 ? (result >> 1 ^ 0xFFFFFFFF) : result >> 1;

            shift = 0;
            result = 0;
            while (true) {
                int b = encoded.charAt(index++) - 63;
                result |= (b & 0x1F) << shift;
                shift += 5;

                if (b < 32) {
                    break;
                }
            }

            lng += (result & 1) != 0 ? (result >> 1 ^ 0xFFFFFFFF) : result >> 1;

            // Totals are in units of 1e-5 degrees, so 3850000 becomes 38.5.
            LatLng p = new LatLng(lat / 100000.0D, lng / 100000.0D);
            poly.add(p);
        }

        return poly;
    }

    public static boolean isEnableGPS(Context mContext) {
        try {
            // Returns false when GPS is off or when the lookup throws.
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context
                    .LOCATION_SERVICE);
            // getting GPS status
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
