/*
 * Follows one GPS fix through the location pipeline. With TabMainActivity set up and
 * TrackLocationService started, a simulated fix must go out as an UPDATE_MY_LOCATION broadcast
 * carrying KEY_LAT and KEY_LNG. It must then appear as TotalDataManager's current location. The
 * broadcast is checked right after the main looper is idled, but the stored location is polled
 * because it is written off the main thread.
 */
package com.lorbenex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorbenex.cityzen.TabMainActivity;
import com.lorbenex.cityzen.dataMng.TotalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void locationUpdateReachesCurrentLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers TrackLocationBroadcast for the location action.
        Robolectric.buildActivity(TabMainActivity.class).setup();
        // The service has to be started before simulateLocation, so that a listener exists to
        // receive the fix.
        Robolectric.buildService(TrackLocationService.class).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3521);
        fix.setLongitude(103.8198);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling runs the callbacks and broadcasts that were queued on the main looper, so the
        // assertions below see them.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, because setup may already have sent others.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.ypyproductions.location.UPDATE_MY_LOCATION", last.getAction());
        assertEquals(1.3521, last.getDoubleExtra("KEY_LAT", 0), 1e-9);
        assertEquals(103.8198, last.getDoubleExtra("KEY_LNG", 0), 1e-9);

        // The receiver stores the fix from the shared action queue's worker thread.
        Location current = null;
        // Polls up to 50 times at 100 ms intervals, about 5 s, before giving up with a null
        // location.
        for (int i = 0; i < 50 && current == null; i++) {
            Thread.sleep(100);
            current = TotalDataManager.getInstance().getCurrentLocation();
        }
        assertNotNull(current);
        assertEquals(1.3521, current.getLatitude(), 1e-9);
        assertEquals(103.8198, current.getLongitude(), 1e-9);
    }
}
