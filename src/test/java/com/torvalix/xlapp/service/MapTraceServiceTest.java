/*
 * Starts MapTraceService as if the map had begun recording a trace, then feeds it fixes through
 * the static field and the broadcast that GpsService uses. Only fixes from the GPS provider that
 * lie at least 3 m from the last kept point are stored under the trace's row. The distances
 * between kept points are summed into MapFragment.mMi.
 */
package com.torvalix.xlapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.hosts.AndroidHost;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.fragments.MapFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The recorder keeps a GPS fix only when it lies 3 m or more from the last kept one, and sums those steps. */
@RunWith(RobolectricTestRunner.class)
public class MapTraceServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void recorderStops() {
        // Undoes the recording the test started, so later tests begin without it.
        AndroidHost.forgetRecording();
    }

    @Test
    public void fixesCloserThanThreeMetresAreNotStored() {
        TraceDBHelper db = new TraceDBHelper(app);
        // The statics are set before the service starts, with mMi and mLineCount at zero, so that
        // mMi below holds only this test's sum.
        MapFragment.mTraceDbId = db.insertMain("test", "2026-12-14 08:00:00");
        db.close();
        MapFragment.mState = MapFragment.STATE_CODE.start;
        MapFragment.mMi = 0;
        MapFragment.mLineCount = 0;
        Robolectric.buildService(MapTraceService.class, new Intent().putExtra("id", MapFragment.mTraceDbId))
                .create().startCommand(0, 1);

        // Kept: 0 (the first fix). 2 is 2 m from 0, dropped. 4 is 4 m away, kept. 6 is 2 m from 4,
        // dropped. 10 is 6 m from 4, kept.
        for (double m : new double[] { 0, 2, 4, 6, 10 }) {
            fix(LocationManager.GPS_PROVIDER, m);
        }
        // Far beyond 3 m, yet not stored, because it comes from the network provider.
        fix(LocationManager.NETWORK_PROVIDER, 50);

        db = new TraceDBHelper(app);
        List<Double> stored = new ArrayList<Double>();
        for (MyOverlayItem p : db.getPointByMainId(MapFragment.mTraceDbId)) {
            // Turns each stored latitude back into whole metres north of 39.9, using the same
            // 111195 m per degree as the helper.
            stored.add((double) Math.round((p.lat - 39.9) * 111195.0));
        }
        db.close();
        assertEquals(List.of(0.0, 4.0, 10.0), stored);
        // The sum of the kept steps: 4 + 6 = 10 m.
        assertEquals(10, MapFragment.mMi, 0.05);
    }

    /** A fix n metres north of 39.9N 116.4E, as GpsService stores and broadcasts it. */
    private void fix(String provider, double metres) {
        Location l = new Location(provider);
        // Moving along the meridian only keeps the distance between two fixes equal to the
        // difference of their metre values.
        l.setLatitude(39.9 + metres / 111195.0);
        l.setLongitude(116.4);
        GpsService.location = l;
        app.sendBroadcast(new Intent(GpsService.BROADCAST_LOC_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
