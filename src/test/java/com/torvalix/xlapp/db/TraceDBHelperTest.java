/*
 * Records two tracks in the trace database, with points on the second. The test updates the second
 * track's summary, then reads the tracks and points back in several ways. Deleting that track
 * removes its points and leaves the first track. Each test opens its own helper and closes it
 * afterwards.
 */
package com.torvalix.xlapp.db;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.model.LatLng;
import com.torvalix.xlapp.map.MyOverlayItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Recorded tracks and their points in trace.db. */
@RunWith(RobolectricTestRunner.class)
public class TraceDBHelperTest {

    private TraceDBHelper db;

    @Before
    public void setUp() {
        db = new TraceDBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * The location fields are set apart from the LatLng, because they are what the helper stores
     * and reads back. Altitude and time are fixed so points differ only in position and type.
     */
    static MyOverlayItem point(double lat, double lon, String type) {
        MyOverlayItem item = new MyOverlayItem(new LatLng(lat, lon), type);
        item.lat = lat;
        item.lon = lon;
        item.alt = 12.5;
        item.time = "2026-12-14 10:00:00";
        return item;
    }

    @Test
    public void trackIsRecordedFinishedAndDeleted() {
        // insertMain returns the new track's id. Tracks come back newest first, so the first track
        // is expected after the second.
        int first = db.insertMain("晨跑", "2026-12-14 09:00:00");
        int id = db.insertMain("登山", "2026-12-14 10:00:00");
        MyOverlayItem p = point(30.1, 120.1, "0");
        // insertPoint returns the point's id and also writes that id and the track id into the
        // item.
        int pointId = db.insertPoint(id, p);
        assertEquals(pointId, p.id);
        assertEquals(id, p.mid);
        db.insertPoint(id, point(30.2, 120.2, "1"));
        db.insertPoint(id, point(0, 0, "0")); // no fix: left out when read
        // Null arguments leave those columns as they were. The memo and begin time asserted below
        // are still the values from insertMain.
        db.updateMain(id, null, "2026-12-14 11:00:00", null, "1520", 2, "山路");

        TraceMain main = db.getMainById(id);
        assertEquals("登山", main.memo);
        assertEquals("2026-12-14 10:00:00", main.beginTime);
        assertEquals("1520", main.mi);
        assertEquals(2, main.lineType);
        List<TraceMain> all = db.getMainAll();
        assertEquals(id, all.get(0).id); // newest first
        assertEquals(first, all.get(1).id);

        List<MyOverlayItem> points = db.getPointByMainId(id);
        // Three points were inserted and the (0, 0) one is skipped, so two remain, in insertion
        // order.
        assertEquals(2, points.size());
        assertEquals(30.2, points.get(1).lat, 0);
        // Filters the track's points by type "1".
        assertEquals(1, db.getPointByType(id, "1").size());
        // The two-argument form, given the first point's id, returns one point.
        assertEquals(1, db.getPointByMainId(id, p.id).size());

        db.deleteMain(id);
        // A deleted track still comes back as an object, but with id 0 rather than null.
        assertEquals(0, db.getMainById(id).id);
        assertEquals(0, db.getPointByMainId(id).size());
        // Only the first track remains.
        assertEquals(1, db.getMainAll().size());
    }
}
