/*
 * Walks the map tab through engine switches. It goes from the default fragment to Baidu satellite,
 * then to the Mapnik tile source, then to the Google map and back, and ends with a fresh launch.
 * Along the way it checks that a team member's marker reappears on the new engine, that Mapnik
 * tiles are fetched and stored under P_MAP_TYPE, that the map centre returns to where it started,
 * and that a restarted app opens on the remembered source.
 */
package com.torvalix.xlapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.MapTiles;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.baidu.MapBaiduFragment;
import com.torvalix.xlapp.map.openmap.OpenMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Choosing the map type from the map tab switches the engine and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class MapSelectActivityTest {

    @Test
    public void chosenTypeSwitchesTheEngineAndStaysChosen() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MapTab.team(phone.app());
        MainActivity main = MapTab.open(phone);
        assertTrue(engine(main) instanceof OpenMapFragment); // Google satellite until chosen otherwise
        // Member 2 is placed at one position before any switch, so exactly one marker must turn up
        // on Baidu later.
        MapTab.memberPositions(phone.app(), new int[] {2}, new double[][] {{31.24, 121.48}});
        phone.run(Duration.ofSeconds(1));

        phone.tap(R.id.btnMapType);
        phone.waitFor(MapSelectActivity.class);
        phone.tap(R.id.rbMapBaiduSatellite);
        MapTab.tapText(phone, "确定");
        // Both conditions are needed: being back on the main screen, and R.id.fragment1 holding
        // the Baidu fragment.
        phone.waitUntil(() -> phone.current() == main && engine(main) instanceof MapBaiduFragment);
        BaiduMap baidu = ((com.baidu.mapapi.map.MapView) main.findViewById(R.id.bmapView)).getMap();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baidu.getMapType());
        // The bounds span the whole globe, so the marker counts wherever Baidu placed it.
        LatLngBounds world = new LatLngBounds.Builder().include(new LatLng(-90, -180))
                .include(new LatLng(90, 180)).build();
        phone.waitUntil(() -> baidu.getMarkersInBounds(world).size() == 1); // the team member, on the new engine
        assertEquals("小李", baidu.getMarkersInBounds(world).get(0).getTitle());

        phone.tap(R.id.btnMapType);
        phone.waitFor(MapSelectActivity.class);
        phone.tap(R.id.rbMapMapnik);
        MapTab.tapText(phone, "确定");
        phone.waitUntil(() -> phone.current() == main && engine(main) instanceof OpenMapFragment);
        assertEquals("Mapnik", PreferenceManager.getDefaultSharedPreferences(phone.app()).getString("P_MAP_TYPE", ""));
        // The tile count is read before drawing, so the later check proves new OSM tiles were
        // served for this view.
        int served = MapTiles.served(MapTiles.OSM);
        MapView osm = (MapView) main.findViewById(R.id.mapView);
        MapTab.drawUntil(phone, engine(main).getView(), () -> MapTab.tileAtCentre(osm) != null);
        assertTrue(MapTiles.served(MapTiles.OSM) > served);

        // to Google's map and back: the GCJ-02 shift put on the centre is taken off again
        IGeoPoint centre = osm.getMapCenter();
        // Switches to the Google map and then back to Mapnik, waiting one second after each. The
        // centre must then match the saved one within 1e-4 degrees.
        for (int type : new int[] {R.id.rbMapGoogleMap, R.id.rbMapMapnik}) {
            phone.tap(R.id.btnMapType);
            phone.waitFor(MapSelectActivity.class);
            phone.tap(type);
            MapTab.tapText(phone, "确定");
            phone.waitUntil(() -> phone.current() == main);
            phone.run(Duration.ofSeconds(1));
        }
        assertEquals(centre.getLatitude(), osm.getMapCenter().getLatitude(), 1e-4);
        assertEquals(centre.getLongitude(), osm.getMapCenter().getLongitude(), 1e-4);

        // the app is started again: the map tab opens on OpenStreetMap
        Phone again = Phone.withLocale("zh-CN");
        again.launch();
        MainActivity restarted = again.waitFor(MainActivity.class);
        again.waitUntil(() -> engine(restarted) instanceof OpenMapFragment);
        MapView map = (MapView) restarted.findViewById(R.id.mapView);
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
    }

    /**
     * Returns the fragment now in R.id.fragment1, which holds whichever map engine is active.
     */
    private static android.support.v4.app.Fragment engine(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment1);
    }
}
