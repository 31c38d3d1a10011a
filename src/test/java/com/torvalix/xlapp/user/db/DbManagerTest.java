/*
 * Writes a track with two points, exports it as a zip through DbManager, and imports the zip
 * again. The import must add a second track whose memo, distance and points match the original.
 */
package com.torvalix.xlapp.user.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.MyOverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** A track exported as a zip of an xUtils db file and imported again. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    @Test
    public void exportedTrackZipImportsAsANewTrack() {
        Application app = RuntimeEnvironment.getApplication();
        TraceDBHelper db = new TraceDBHelper(app);
        // insertMain returns the row id, which the points and the export both refer to.
        int id = db.insertMain("湖边", "2026-12-14 08:00:00", "2026-12-14 09:00:00", "3000");
        db.insertPoint(id, pointAt(30.1, 120.1));
        db.insertPoint(id, pointAt(30.2, 120.3));
        db.close();

        // The export writes a1.db inside up/a1, zips the directory to up/a1.zip beside it, and
        // then removes the directory.
        File dir = new File(app.getCacheDir(), "up/a1");
        Handler handler = new Handler(Looper.getMainLooper());
        // The handler is bound to the main looper, and the export returns true when the zip was
        // made.
        assertTrue(DbManager.exportZipForUpLoad(id, new File(dir, "a1.db").getPath(), app, handler));
        File zip = new File(app.getCacheDir(), "up/a1.zip");
        assertTrue(zip.isFile());
        assertFalse(dir.exists());

        // The import reads the zip by path and reports success as a boolean.
        assertTrue(new DbManager(app, null).importDb(zip.getPath()));
        db = new TraceDBHelper(app);
        List<TraceMain> mains = db.getMainAll();
        // The original track stays, so the import adds a record rather than replacing one.
        assertEquals(2, mains.size());
        // Entry 0 must carry the original's memo, mi and points.
        TraceMain imported = mains.get(0);
        assertEquals("湖边", imported.memo);
        assertEquals("3000", imported.mi);
        List<MyOverlayItem> points = db.getPointByMainId(imported.id);
        assertEquals(2, points.size());
        // The second point's longitude survives to within 1e-9, so point order and values are
        // kept.
        assertEquals(120.3, points.get(1).lon, 1e-9);
        db.close();
    }

    /**
     * Only position varies between points. Time and type are fixed because the test does not check
     * them.
     */
    private static MyOverlayItem pointAt(double lat, double lon) {
        MyOverlayItem item = new MyOverlayItem();
        item.lat = lat;
        item.lon = lon;
        item.time = "2026-12-14 08:30:00";
        item.pType = "0";
        return item;
    }
}
