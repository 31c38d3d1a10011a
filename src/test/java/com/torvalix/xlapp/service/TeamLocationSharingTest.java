package com.torvalix.xlapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MyOverlayItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** In a team, my position goes to the radio every few seconds, and the members' positions are kept for the map. */
@RunWith(RobolectricTestRunner.class)
public class TeamLocationSharingTest {

    @After
    public void tearDown() {
        ComService.romVer = -1;
    }

    @Test
    public void positionsAreSharedWithTheTeam() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        // the radio's firmware (1.2.0) shares positions; its version answer is not this test's
        ComService.romVer = 120;
        TeamPhones.createTeam(phone, "登山队", 5, 3);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.907475);
        fix.setLongitude(116.391262);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // [0x22, my number, "DDMM.MMMMM", "DDDMM.MMMMM"] every period (5 s)
        phone.waitUntil(() -> positions(phone).size() >= 2);
        byte[] frame = positions(phone).get(0);
        assertEquals(1, frame[3]);
        String position = new String(Arrays.copyOfRange(frame, 4, frame.length), StandardCharsets.US_ASCII);
        assertEquals(39.907475, GpsService.convert("39:" + position.substring(2, 10)), 1e-5);
        assertEquals(116.391262, GpsService.convert("116:" + position.substring(13, 21)), 1e-5);

        phone.radio.team().memberAt(2, 39.9, 116.4);
        phone.waitUntil(() -> members(phone).size() == 1);
        MyOverlayItem member = members(phone).get(0);
        assertEquals(2, member.mid);
        assertEquals(39.9, member.lat, 1e-4);
        assertEquals(116.4, member.lon, 1e-4);

        // my own number among them: the radio's position becomes mine, in place of the phone's
        phone.radio.team().memberAt(1, 39.95, 116.45);
        phone.waitUntil(() -> GpsService.location != null && Math.abs(GpsService.location.getLatitude() - 39.95) < 1e-4);
        assertEquals(116.45, GpsService.getLocationClone().getLongitude(), 1e-4);
    }

    private static List<byte[]> positions(Phone phone) {
        // whole frames only: two writers of the app may mix their pieces now and then
        return phone.radio.getFrames().stream().filter(f -> f[2] == 0x22 && f.length == 25).collect(Collectors.toList());
    }

    private static List<MyOverlayItem> members(Phone phone) {
        TraceDBHelper db = new TraceDBHelper(phone.app());
        try {
            return db.queryMember();
        } finally {
            db.close();
        }
    }
}
