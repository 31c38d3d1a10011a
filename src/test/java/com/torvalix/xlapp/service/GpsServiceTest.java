/*
 * Creates GpsService under Robolectric with location permissions granted, then feeds it one GPS
 * fix through the shadow LocationManager. The service must store the fix in its static location
 * field. It must also broadcast BROADCAST_LOC_CHANGE, marked as a phone fix, with coordinates that
 * return to the input values after the coordinate conversions.
 */
package com.torvalix.xlapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torvalix.xlapp.hosts.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A phone fix reaches GpsService through the Baidu LocationClient and is broadcast in WGS-84. */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    @Test
    public void phoneFixIsStoredAndBroadcastInWgs84() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fresh singletons and real bindings, so the ComService released in finally belongs to
        // this test.
        AndroidHost.forgetProcessSingletons();
        AndroidHost.bindServicesForReal(app);
        // Only create is called; the service is neither started nor destroyed.
        ServiceController<GpsService> controller = Robolectric.buildService(GpsService.class).create();
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.907475);
            fix.setLongitude(116.391262);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(fix);
            // Delivers the simulated fix, and any work it posts, before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            // Baidu hands GCJ-02 back; GpsService turns it into WGS-84 again (6 decimals)
            assertNotNull(GpsService.location);
            // 2e-5 degrees is about 2 m of latitude. The trip into GCJ-02 and back is not exact,
            // and the result is cut to 6 decimals.
            assertEquals(39.907475, GpsService.location.getLatitude(), 2e-5);
            assertEquals(116.391262, GpsService.location.getLongitude(), 2e-5);
            Intent sent = null;
            // The last matching broadcast wins, so the checks look at the newest location change.
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (GpsService.BROADCAST_LOC_CHANGE.equals(i.getAction())) {
                    sent = i;
                }
            }
            assertNotNull(sent);
            assertTrue(sent.getBooleanExtra("isPhoneLoc", false));
            // Delta 0: the broadcast carries exactly the stored latitude.
            assertEquals(GpsService.location.getLatitude(), sent.getDoubleExtra("lat", 0), 0);
        } finally {
            // not destroyed: GpsService.onDestroy ends the process
            ComService.getInstance().release();
        }
    }
}
