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
    public static final double UNKNOWN_COORDINATE = -1000;

    private static final int MIN_DISTANCE = 10;
    private static final long MIN_INTERVAL = 30000L;
    private static final long MAX_INTERVAL = 240000L;

    private final IBinder mBinder = new LocalBinder();
    private final TrackPolicy mPolicy = new TrackPolicy();
    private LocationManager mLocationManager;
    private boolean isTracking;
    private long mLastFixTime;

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
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }

    public void startTracking() {
        if (isTracking) {
            return;
        }
        isTracking = true;
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        requestUpdates();
        sendLocation(new DBLastLocationFinder(this).getLastBestLocation());
    }

    public void stopTracking() {
        if (isTracking) {
            isTracking = false;
            mLocationManager.removeUpdates(this);
        }
    }

    private void requestUpdates() {
        List<String> mProviders = mLocationManager.getAllProviders();
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (mProviders.contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, mPolicy.getDesiredPollingInterval(),
                        mPolicy.getMinDistance(), this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        long interval = mPolicy.getDesiredPollingInterval();
        if (mLastFixTime > 0) {
            mPolicy.updateIdleTime(now - mLastFixTime);
        }
        mLastFixTime = now;
        if (interval != mPolicy.getDesiredPollingInterval()) {
            mLocationManager.removeUpdates(this);
            requestUpdates();
        }
        sendLocation(location);
    }

    private void sendLocation(Location location) {
        Intent mIntent = new Intent(ACTION_UPDATE_MY_LOCATION);
        mIntent.putExtra(KEY_LAT, location != null ? location.getLatitude() : UNKNOWN_COORDINATE);
        mIntent.putExtra(KEY_LNG, location != null ? location.getLongitude() : UNKNOWN_COORDINATE);
        sendBroadcast(mIntent);
    }

    /**
     * Fixes come only after MIN_DISTANCE of movement, so a long wait between them means the user
     * stands still: polling slows down (doubling up to MAX_INTERVAL) and is fast again once fixes
     * come at the normal pace.
     */
    private static class TrackPolicy implements LocationListenerPolicy {
        private long mInterval = MIN_INTERVAL;

        @Override
        public int getMinDistance() {
            return MIN_DISTANCE;
        }

        @Override
        public long getDesiredPollingInterval() {
            return mInterval;
        }

        @Override
        public void updateIdleTime(long idleTime) {
            mInterval = idleTime > 2 * mInterval ? Math.min(2 * mInterval, MAX_INTERVAL) : MIN_INTERVAL;
        }
    }
}
