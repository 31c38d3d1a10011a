/*
 * Seeds three tracks directly in the database, one with three points. It writes a KML file and a
 * KMZ archive to the export folder. It then walks the track list as a guest through order and
 * figures, search, delete, import of both files, and showing a track on the map. Each step changes
 * the list the next one counts, so the assertions depend on running in order.
 */
package com.torvalix.xlapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.filebrowser.FileBrowser;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.openmap.PolylineOverlay;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The track list of the map tab: search, delete, import KML and KMZ, and show tracks on the map. */
@RunWith(RobolectricTestRunner.class)
public class TraceListActivityTest {

    /**
     * A KML document whose name is the placeholder and which holds one three-point LineString. KML
     * gives each point as longitude, latitude, altitude. The document name becomes the imported
     * track's title.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>%s</name>"
            + "<Placemark><name>line</name><LineString><coordinates>116.10,39.90,80 116.11,39.91,90 "
            + "116.12,39.92,100</coordinates></LineString></Placemark></Document></kml>";

    private Phone phone;

    @Test
    public void searchDeleteImportAndShowTracksOnTheMap() throws Exception {
        phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        TraceDBHelper db = new TraceDBHelper(phone.app());
        int lake = db.insertMain("湖边晨跑", "2026-12-01 07:00:00", "2026-12-01 08:00:00", "6000");
        for (int i = 0; i < 3; i++) {
            MyOverlayItem p = new MyOverlayItem();
            p.lat = 39.9 + i / 1000.0;
            p.lon = 116.4;
            p.pType = "line";
            // The points get minutes 0 to 2. The loop stays below 10 because the hour and minute
            // prefix expects a single digit.
            p.time = "2026-12-01 07:0" + i + ":00";
            db.insertPoint(lake, p);
        }
        db.insertMain("西山徒步", "2026-12-02 07:00:00", "2026-12-02 11:00:00", "12000");
        db.insertMain("湖心岛", "2026-12-03 07:00:00", "2026-12-03 07:30:00", "1500");
        db.close();
        File export = new File(Environment.getExternalStorageDirectory(), "torvalix/export");
        export.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(export, "东山.kml"))) {
            out.write(String.format(KML, "东山").getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream kmz = new ZipOutputStream(new FileOutputStream(new File(export, "南山.kmz")))) {
            // A KMZ is a zip archive whose doc.kml entry holds the KML.
            kmz.putNextEntry(new ZipEntry("doc.kml"));
            kmz.write(String.format(KML, "南山").getBytes(StandardCharsets.UTF_8));
        }

        phone.launch().waitFor(LoginActivity.class);
        phone.tap(R.id.youke).waitFor(MainActivity.class);
        phone.tap(R.id.btnList).waitFor(TraceListActivity.class);
        phone.waitUntil(() -> titles().size() == 3);
        // Ordered by start time, latest first.
        assertEquals(List.of("湖心岛", "西山徒步", "湖边晨跑"), titles());
        // 07:00 to 11:00 is 4 hours, and 12000 m over 4 h is 3.0 km/h.
        assertEquals(" 4: 0′ 0″ ", text(phone.row(R.id.listHot, "西山徒步"), R.id.txtTime));
        assertEquals("均速:3.0 km/h", text(phone.row(R.id.listHot, "西山徒步"), R.id.txtSpeed));

        phone.type(R.id.etSearch, "湖");
        // Search keeps titles containing the typed text. Clearing it brings all three back.
        assertEquals(List.of("湖心岛", "湖边晨跑"), titles());
        phone.type(R.id.etSearch, "");
        assertEquals(3, titles().size());

        phone.row(R.id.listHot, "西山徒步").findViewById(R.id.checkBox).performClick();
        // The checked track is removed only after the confirmation dialog's positive button.
        phone.tap(R.id.btnDelete).tapDialog(DialogInterface.BUTTON_POSITIVE);
        phone.waitUntil(() -> titles().equals(List.of("湖心岛", "湖边晨跑")));

        phone.tap(R.id.btnImportKml).waitFor(FileBrowser.class);
        // Both files are ticked before the import runs, and a single toast reports the result.
        phone.tapRow(R.id.listFileBrowser, "东山.kml").tapRow(R.id.listFileBrowser, "南山.kmz");
        phone.tap(R.id.btnFileAuto).waitFor(TraceListActivity.class);
        assertEquals("导入成功", phone.waitForToast());
        phone.waitUntil(() -> titles().size() == 4);
        assertTrue(titles().containsAll(List.of("东山", "南山")));

        phone.row(R.id.listHot, "湖边晨跑").findViewById(R.id.checkBox).performClick();
        phone.tap(R.id.btnViewLine).waitFor(MainActivity.class);
        // The checked track has three stored points, so the map must draw a line with exactly
        // three.
        phone.waitUntil(() -> linePoints().contains(3));
    }

    private List<String> titles() {
        Adapter adapter = ((ListView) phone.current().findViewById(R.id.listHot)).getAdapter();
        List<String> titles = new ArrayList<String>();
        // Starts at position 1, so the list's first row is never read as a title.
        for (int i = 1; i < adapter.getCount(); i++) {
            titles.add(text(adapter.getView(i, null, null), R.id.txtTitle));
        }
        return titles;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The point counts of the lines drawn on the map tab. */
    private List<Integer> linePoints() {
        List<Integer> counts = new ArrayList<Integer>();
        // Collects the point count of every PolylineOverlay on the current screen's osmdroid map,
        // in overlay order.
        for (Overlay o : ((MapView) phone.current().findViewById(R.id.mapView)).getOverlays()) {
            if (o instanceof PolylineOverlay) {
                counts.add(((PolylineOverlay) o).getNumberOfPoints());
            }
        }
        return counts;
    }
}
