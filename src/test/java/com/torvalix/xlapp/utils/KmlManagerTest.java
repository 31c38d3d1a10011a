package com.torvalix.xlapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.MyOverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A KML file becomes a track with its line points and placemarks. */
@RunWith(RobolectricTestRunner.class)
public class KmlManagerTest {

    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>西山</name>"
            + "<description>开始时间：2026-12-01 08:00:00,结束时间：2026-12-01 10:00:00,里程：4200。</description>"
            + "<Placemark><name>线路起点</name><description>2026-12-01 08:00:00</description>"
            + "<Point><coordinates>116.10,39.90,80</coordinates></Point></Placemark>"
            + "<Placemark><name>line</name><LineString><coordinates>116.10,39.90,80 116.11,39.91,90\n"
            + "116.12,39.92,100</coordinates></LineString></Placemark>"
            + "</Document></kml>";

    @Test
    public void kmlImportsAsOneTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "xishan.kml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new KmlManager(app, null).importKML(file.getPath()));

        TraceDBHelper db = new TraceDBHelper(app);
        List<TraceMain> mains = db.getMainAll();
        assertEquals(1, mains.size());
        TraceMain main = mains.get(0);
        assertEquals("xishan", main.memo);
        assertEquals("2026-12-01 08:00:00", main.beginTime);
        assertEquals("4200", main.mi);
        List<MyOverlayItem> points = db.getPointByMainId(main.id);
        assertEquals(4, points.size());
        assertEquals("start", points.get(0).pType);
        assertEquals("2026-12-01 08:00:00", points.get(0).time);
        assertEquals("line_s", points.get(1).pType);
        assertEquals("line_e", points.get(3).pType);
        assertEquals(39.92, points.get(3).lat, 1e-9);
        assertEquals(100, points.get(3).alt, 1e-9);
        db.close();
    }
}
