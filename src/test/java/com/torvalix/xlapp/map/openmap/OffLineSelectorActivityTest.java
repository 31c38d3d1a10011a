/*
 * Opens OffLineSelectorActivity directly with intent extras to check its viewing modes rather than
 * area selection. Given a KML path, the screen draws the file into a FolderOverlay and fits the
 * map to it. Given lat and lon, or an SOS model, it shows a single marker and a matching title.
 * The markers and folder helpers search the map's overlays. assertMarkerAt waits for one marker,
 * then checks its position and that the offline selection layout is hidden.
 */
package com.torvalix.xlapp.map.openmap;

import org.osmdroid.api.IGeoPoint;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MapTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The offline map screen in its viewing modes: a KML file drawn on the OSM map, a chat location, an SOS location. */
@RunWith(RobolectricTestRunner.class)
public class OffLineSelectorActivityTest {

    /**
     * The document holds a point placemark and a two-point line. Coordinates are longitude,
     * latitude, altitude, so the box spans 39.90 to 40.00 north and 116.10 to 116.20 east.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>西山</name>"
            + "<Placemark><name>线路起点</name><Point><coordinates>116.10,39.90,80</coordinates></Point></Placemark>"
            + "<Placemark><name>line</name><LineString><coordinates>116.10,39.90,80 116.20,40.00,90</coordinates>"
            + "</LineString></Placemark></Document></kml>";

    @Test
    public void kmlFileIsDrawnAndTheMapMovesToIt() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MainActivity main = MapTab.open(phone);
        File kml = new File(phone.app().getExternalFilesDir(null), "xishan.kml");
        // The file is written to the app's external files directory before the screen starts, so
        // it exists when the path is read.
        try (FileOutputStream out = new FileOutputStream(kml)) {
            out.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        // the screen draws the file it is given as "path" (no screen of the app gives one yet)
        main.startActivity(new Intent(main, OffLineSelectorActivity.class).putExtra("path", kml.getPath()));
        OffLineSelectorActivity screen = phone.waitFor(OffLineSelectorActivity.class);
        MapView map = (MapView) screen.findViewById(R.id.mapView);
        // Waits for the folder overlay, then for three seconds while the map moves and zooms.
        phone.waitUntil(() -> folder(map) != null);
        phone.run(Duration.ofSeconds(3));

        assertNull(phone.lastToast()); // not "打开KML文件失败"
        // Items keep the file's order: the point placemark becomes a Marker titled by its name,
        // and the line becomes a Polyline.
        Marker start = (Marker) folder(map).getItems().get(0);
        assertEquals("线路起点", start.getTitle());
        assertEquals(2, ((Polyline) folder(map).getItems().get(1)).getPoints().size());
        // In KML viewing mode, the map type and offline buttons are hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btnMapType).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnOfflineOpen).getVisibility());
        // The centre is the middle of the box: (39.90 + 40.00) / 2 = 39.95 and (116.10 + 116.20) /
        // 2 = 116.15.
        assertEquals(39.95, map.getMapCenter().getLatitude(), 0.01); // moved to the file's box
        assertEquals(116.15, map.getMapCenter().getLongitude(), 0.01);
        assertTrue(map.getZoomLevel() < 14); // and zoomed out to it from the first 14
    }

    @Test
    public void chatAndSosLocationsAreShownAsMarkers() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MainActivity main = MapTab.open(phone);
        // as MessageAdapter starts it for a chat location, then for an SOS
        main.startActivity(new Intent(main, OffLineSelectorActivity.class)
                .putExtra("lat", 39.9).putExtra("lon", 116.4).putExtra("senderId", 2));
        // The chat location is passed as plain lat and lon extras together with a sender id.
        OffLineSelectorActivity chat = phone.waitFor(OffLineSelectorActivity.class);
        assertMarkerAt(phone, chat, 39.9, 116.4);
        // The title tells the modes apart: 查看位置 marks a chat location.
        assertEquals("查看位置", MapTab.text(chat.findViewById(R.id.titleBar), R.id.btn_titlebar_center));
        phone.back();

        SOSMessageModel sos = new SOSMessageModel();
        sos.setLatitude(31.2);
        sos.setLongitude(121.5);
        // In SOS mode, the screen takes its position from the model's latitude and longitude.
        main.startActivity(new Intent(main, OffLineSelectorActivity.class).putExtra("sosModel", sos));
        // After back, the chat screen may still be current for a moment, so the wait requires a
        // different selector instance.
        phone.waitUntil(() -> phone.current() instanceof OffLineSelectorActivity && phone.current() != chat);
        OffLineSelectorActivity sosScreen = (OffLineSelectorActivity) phone.current();
        assertMarkerAt(phone, sosScreen, 31.2, 121.5);
        assertEquals("查看SOS位置", MapTab.text(sosScreen.findViewById(R.id.titleBar), R.id.btn_titlebar_center));
    }

    private static void assertMarkerAt(Phone phone, OffLineSelectorActivity screen, double lat, double lon) throws Exception {
        MapView map = (MapView) screen.findViewById(R.id.mapView);
        // Waits until exactly one item is on an itemized overlay, then runs a second so the map
        // settles before it is read.
        phone.waitUntil(() -> markers(map) != null && markers(map).size() == 1);
        phone.run(Duration.ofSeconds(1));
        IGeoPoint p = markers(map).getItem(0).getPoint();
        assertEquals(lat, p.getLatitude(), 0.01);
        assertEquals(lon, p.getLongitude(), 0.01);
        assertEquals(View.GONE, screen.findViewById(R.id.layOffline).getVisibility()); // not the area selection
    }

    /**
     * Returns the first MapItemizedIconOverlay holding any item, skipping empty ones, or null when
     * none has items; callers treat null as not yet drawn.
     */
    private static MapItemizedIconOverlay<?> markers(MapView map) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapItemizedIconOverlay && ((MapItemizedIconOverlay<?>) o).size() > 0) {
                return (MapItemizedIconOverlay<?>) o;
            }
        }
        return null;
    }

    /**
     * Returns the first FolderOverlay on the map, or null before the KML has been drawn.
     */
    private static FolderOverlay folder(MapView map) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof FolderOverlay) {
                return (FolderOverlay) o;
            }
        }
        return null;
    }
}
