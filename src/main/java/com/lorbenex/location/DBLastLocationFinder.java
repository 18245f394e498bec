/*
 * Wraps LocationManager and Geocoder around one stored Context. getLastBestLocation scans cached
 * fixes, and getLocationFromAddress turns text into a coordinate. getAddressLocation and the two
 * getNameLocation overloads turn a coordinate into an Address and then into one comma-joined
 * string. An IOException from Geocoder is printed and reported as null, so callers check for null
 * rather than catch.
 */
package com.lorbenex.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Last known location and address lookups. The Geocoder calls block, so they run off the UI
 * thread.
 */
public class DBLastLocationFinder {

    private Context mContext;

    public DBLastLocationFinder(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * The newest last known fix of all providers, or null.
     */
    public Location getLastBestLocation() {
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location mBestLocation = null;
        // Every provider is asked, enabled or not. E.g. a gps fix at time 1000 and a network fix
        // at 2000 give the network fix; on a tie the first one seen stays, because the comparison
        // is strict.
        for (String provider : mLocationManager.getAllProviders()) {
            Location mLocation = mLocationManager.getLastKnownLocation(provider);
            if (mLocation != null && (mBestLocation == null || mLocation.getTime() > mBestLocation.getTime())) {
                mBestLocation = mLocation;
            }
        }
        return mBestLocation;
    }

    public Location getLocationFromAddress(String address) {
        try {
            // Asks for at most one match, and only its latitude and longitude are used.
            List<Address> mAddresses = new Geocoder(mContext, Locale.getDefault()).getFromLocationName(address, 1);
            if (mAddresses != null && mAddresses.size() > 0) {
                // The result carries no real provider name; only its coordinates are set.
                Location mLocation = new Location("");
                mLocation.setLatitude(mAddresses.get(0).getLatitude());
                mLocation.setLongitude(mAddresses.get(0).getLongitude());
                return mLocation;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Address getAddressLocation(Location mLocation) {
        try {
            // mLocation must be non-null, because its coordinates are read without a check.
            List<Address> mAddresses = new Geocoder(mContext, Locale.getDefault()).getFromLocation(
                    mLocation.getLatitude(), mLocation.getLongitude(), 1);
            if (mAddresses != null && mAddresses.size() > 0) {
                return mAddresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getNameLocation(Location mLocation) {
        // Chains the reverse lookup into the formatter; a failed or empty lookup passes null on,
        // so the result is null.
        return getNameLocation(getAddressLocation(mLocation));
    }

    /**
     * The address lines joined with ", "; null for a null address.
     */
    public String getNameLocation(Address mAddress) {
        if (mAddress == null) {
            return null;
        }
        StringBuilder mBuilder = new StringBuilder();
        // The bound is inclusive because getMaxAddressLineIndex is the last index, and it is -1
        // when there are no lines, which gives an empty string. E.g. the lines "Main St" and
        // "Springfield" give "Main St, Springfield".
        for (int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                mBuilder.append(", ");
            }
            mBuilder.append(mAddress.getAddressLine(i));
        }
        return mBuilder.toString();
    }
}
