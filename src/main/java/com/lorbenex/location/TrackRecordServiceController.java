/*
 * Process-wide singleton that keeps one Context and one ServiceConnection. bindTrackingService
 * binds, startTracking then starts the same service, stopTracking reaches into the bound instance,
 * and unbindTrackingServiceAndStop ends both. Call order matters: startTracking uses the Context
 * stored by bindTrackingService, and stopTracking does nothing until onServiceConnected has filled
 * mService.
 */
package com.lorbenex.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorbenex.net.task.IDBCallback;

/**
 * Binds, starts and stops the TrackLocationService for the main tab screen.
 */
public class TrackRecordServiceController {

    private static TrackRecordServiceController mInstance;

    private Context mContext;
    /**
     * Set later by the connection callback, so it is still null right after bindService returns.
     */
    private TrackLocationService mService;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other kind is ignored, which leaves mService null.
            if (service instanceof TrackLocationService.LocalBinder) {
                mService = ((TrackLocationService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static TrackRecordServiceController getInstance() {
        if (mInstance == null) {
            mInstance = new TrackRecordServiceController();
        }
        return mInstance;
    }

    private TrackRecordServiceController() {
    }

    /**
     * The callback is unused; the only caller passes null.
     */
    public void bindTrackingService(Context mContext, IDBCallback mCallback) {
        this.mContext = mContext;
        mContext.bindService(new Intent(mContext, TrackLocationService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Started as well as bound, so the service runs its location updates until stopped.
     */
    public void startTracking() {
        mContext.startService(new Intent(mContext, TrackLocationService.class));
    }

    public void stopTracking() {
        if (mService != null) {
            mService.stopTracking();
        }
    }

    public void unbindTrackingServiceAndStop(Context mContext) {
        mContext.unbindService(mConnection);
        // Unbinding alone would leave a started service running, so the service is also stopped.
        mContext.stopService(new Intent(mContext, TrackLocationService.class));
        mService = null;
    }

    /**
     * Clears the singleton so the next getInstance builds a fresh controller; it does not unbind
     * or stop the service itself.
     */
    public void onDestroy() {
        mContext = null;
        mInstance = null;
    }
}
