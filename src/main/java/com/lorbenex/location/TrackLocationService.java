/*
 * Runs location tracking as a service that can be both started and bound. startTracking registers
 * this object as the listener on whichever of the GPS and network providers exist, then broadcasts
 * the newest cached fix at once. Later fixes arrive in onLocationChanged and go out through the
 * same sendLocation path. The isTracking flag means a repeated start or stop does nothing more,
 * and onDestroy unregisters the listener.
 */
package com.lorbenex.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * Listens to the GPS and network providers and broadcasts each fix as
 * ACTION_UPDATE_MY_LOCATION with double extras KEY_LAT and KEY_LNG (UNKNOWN_COORDINATE when no
 * fix is known). The last known fix is sent as soon as tracking starts.
 */
public class TrackLocationService extends Service implements LocationListener {

    public static final String ACTION_UPDATE_MY_LOCATION = "com.ypyproductions.location.UPDATE_MY_LOCATION";
    public static final String KEY_LAT = "KEY_LAT";
    public static final String KEY_LNG = "KEY_LNG";
    /**
     * Lies outside every real latitude and longitude range (±90, ±180), so receivers can tell it
     * apart from a real fix.
     */
    public static final double UNKNOWN_COORDINATE = -1000;

    private static final int MIN_DISTANCE = 10;
    /**
     * In milliseconds: 30000 asks each provider for updates about every 30 seconds, and
     * MIN_DISTANCE asks for 10 metres of movement.
     */
    private static final long MIN_INTERVAL = 30000L;

    private final IBinder mBinder = new LocalBinder();
    private LocationManager mLocationManager;
    private boolean isTracking;

    public class LocalBinder extends Binder {
        public TrackLocationService getService() {
            return TrackLocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTracking();
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }

    public void startTracking() {
        // A repeated start, e.g. a second startService, returns here, so the listener is not
        // registered twice.
        if (isTracking) {
            return;
        }
        isTracking = true;
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> mProviders = mLocationManager.getAllProviders();
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            // Only providers present on the device are requested, so a device without GPS still
            // gets network updates.
            if (mProviders.contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, MIN_INTERVAL, MIN_DISTANCE, this);
            }
        }
        sendLocation(new DBLastLocationFinder(this).getLastBestLocation());
    }

    public void stopTracking() {
        if (isTracking) {
            isTracking = false;
            // mLocationManager is non-null here, because isTracking becomes true only after
            // startTracking has assigned it.
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        sendLocation(location);
    }

    private void sendLocation(Location location) {
        Intent mIntent = new Intent(ACTION_UPDATE_MY_LOCATION);
        mIntent.putExtra(KEY_LAT, location != null ? location.getLatitude() : UNKNOWN_COORDINATE);
        mIntent.putExtra(KEY_LNG, location != null ? location.getLongitude() : UNKNOWN_COORDINATE);
        sendBroadcast(mIntent);
    }
}
