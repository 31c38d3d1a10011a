/*
 * Checks the map tab on both engines, fed by the phone's fixes and the team's reported positions.
 * On osmdroid with Google's China tiles, positions are shifted from WGS-84 to GCJ-02 before
 * drawing, so each expected point goes through gcj(). On the Baidu engine, expected points come
 * from BMapUtil.convertToBaidu. markers() reads osmdroid markers by title, and trail() finds the
 * leader's line by its colour.
 */
package com.torvalix.xlapp.map.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.MapTiles;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.MapTab;
import com.torvalix.xlapp.map.baidu.MapBaiduFragment;
import com.torvalix.xlapp.map.openmap.LocationOverlay;
import com.torvalix.xlapp.map.openmap.MapItemizedIconOverlay;
import com.torvalix.xlapp.map.openmap.OpenMapFragment;
import com.torvalix.xlapp.map.openmap.PolylineOverlay;
import com.torvalix.xlapp.utils.BMapUtil;
import com.torvalix.xlapp.utils.PositionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The map tab: the phone's fix, the status bar and the map's own controls, on each engine. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Test
    public void googleMapShowsTheFixOnFetchedTilesAndZooms() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MainActivity main = MapTab.open(phone);
        OpenMapFragment engine = (OpenMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment1);
        MapView map = (MapView) engine.getView().findViewById(R.id.mapView);

        MapTab.fix(phone, 22.543847, 113.912316, 7);
        View tab = main.findViewById(R.id.layTop1);
        // Polled until the new latitude shows. The satellite count from the fix, 7, must then be
        // displayed.
        phone.waitUntil(() -> MapTab.text(tab, R.id.txtLoc).startsWith("22.5438"));
        assertEquals("7", MapTab.text(tab, R.id.txtNumber));
        // Splits on N or E followed by ", " to separate the latitude and longitude fields.
        String[] loc = MapTab.text(tab, R.id.txtLoc).split("[NE], ");
        assertEquals(22.543847, Double.parseDouble(loc[0]), 1e-5); // back from Baidu's GCJ-02, 6 decimals
        assertEquals(113.912316, Double.parseDouble(loc[1]), 1e-5);
        // No distance covered yet shows as 0m.
        assertEquals("0m", MapTab.text(main.findViewById(R.id.layTop2), R.id.txtMi));

        // Google's China tiles are in GCJ-02: my position is shifted onto them, and the map
        // scrolls there and asks for its tiles (mt1-3.google.cn, through the proxy) as it draws
        GeoPoint here = gcj(new double[] {22.543847, 113.912316});
        LocationOverlay me = null;
        // Finds the location overlay. With none, the assertions below throw NullPointerException.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof LocationOverlay) {
                me = (LocationOverlay) o;
            }
        }
        assertEquals(here.getLatitude(), me.getMyLocation().getLatitude(), 1e-5);
        assertEquals(here.getLongitude(), me.getMyLocation().getLongitude(), 1e-5);
        int served = MapTiles.served(MapTiles.GOOGLE);
        // Stops once the centre latitude is within 1e-4 of the shifted fix and the centre tile is
        // loaded. The tile count taken just before must then have grown.
        MapTab.drawUntil(phone, engine.getView(),
                () -> Math.abs(map.getMapCenter().getLatitude() - here.getLatitude()) < 1e-4 && MapTab.tileAtCentre(map) != null);
        assertEquals(here.getLongitude(), map.getMapCenter().getLongitude(), 1e-4);
        assertTrue(MapTiles.served(MapTiles.GOOGLE) > served);

        int zoom = map.getZoomLevel();
        phone.tap(R.id.btnZoomin);
        // One tap raises the zoom by exactly one level and toasts that level followed by 级.
        assertEquals(zoom + 1, map.getZoomLevel());
        assertEquals((zoom + 1) + "级", phone.lastToast());
        phone.tap(R.id.btnLoc);
        assertTrue(me.isFollowLocationEnabled());
    }

    @Test
    public void teamMembersAndTheLeadersTrailFollowTheirRadios() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        MapTab.team(phone.app());
        MainActivity main = MapTab.open(phone);
        MapView map = (MapView) main.findViewById(R.id.mapView);
        MapTab.fix(phone, 39.945, 116.305, 5); // the map centres on me
        GeoPoint here = gcj(new double[] {39.945, 116.305});
        MapTab.drawUntil(phone, (View) map.getParent(),
                () -> Math.abs(map.getMapCenter().getLatitude() - here.getLatitude()) < 1e-4);
        double[] p1 = {39.90, 116.40}, p2 = {39.91, 116.41}, p3 = {39.92, 116.42}, m = {39.95, 116.30};
        // The leader (1) reports p1 and the member (2) reports m. The leader then reports p2, so
        // its marker moves to p2 while the trail holds p1 then p2.
        MapTab.memberPositions(phone.app(), new int[] {1, 2}, new double[][] {p1, m});
        MapTab.memberPositions(phone.app(), new int[] {1}, new double[][] {p2});
        phone.waitUntil(() -> markers(map).size() == 2);
        assertEquals(gcj(m), markers(map).get("小李"));
        assertEquals(gcj(p2), markers(map).get("老张"));
        // Markers are keyed by title, so a size of 2 means one marker per member.
        assertEquals(null, trail(map)); // the leader's trail is off until chosen in the menu

        phone.tap(R.id.iv_titlebar_right);
        ListView menu = (ListView) shadowOf(phone.app()).getLatestPopupWindow().getContentView();
        assertEquals("显示队长轨迹", menu.getAdapter().getItem(0));
        // Clicking position 0 of the title bar's popup list turns the trail on.
        menu.performItemClick(null, 0, 0);
        phone.waitUntil(() -> trail(map) != null); // the stored trail, from its second point on
        assertEquals(Arrays.asList(gcj(p2)), trail(map).getPoints());

        MapTab.memberPositions(phone.app(), new int[] {1}, new double[][] {p3});
        // Ten seconds covers the reload interval. After it the trail ends at p3 and the leader's
        // marker has moved there.
        phone.run(Duration.ofSeconds(10)); // the map reloads members at most every 10 s
        List<GeoPoint> trail = trail(map).getPoints();
        assertEquals(gcj(p2), trail.get(0));
        assertEquals(gcj(p3), trail.get(trail.size() - 1));
        assertEquals(gcj(p3), markers(map).get("老张"));

        // tapping a member shows who it is and how far away
        MapTab.draw((View) map.getParent());
        Point at = map.getProjection().toPixels(markers(map).get("小李"), null);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot, 5 px above the marker's projected point,
        // form a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
        phone.run(Duration.ofSeconds(1));
        View panel = main.findViewById(R.id.rlayoutButtom);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("小李", MapTab.text(panel, R.id.popTitle));
        float[] metres = new float[1];
        // The distance is measured from the phone's own fix to the member, about 700 m here.
        Location.distanceBetween(39.945, 116.305, m[0], m[1], metres);
        String len = MapTab.text(panel, R.id.popLen); // "距离：N m"
        assertTrue(len, len.startsWith("距离：") && len.endsWith(" m"));
        // The number sits between the 3-character prefix and the 2-character " m" suffix. It must
        // be within 3 m of Location.distanceBetween.
        assertEquals(metres[0], Integer.parseInt(len.substring(3, len.length() - 2)), 3);
    }

    @Test
    public void baiduEngineShowsTheFixMembersZoomAndLocationMode() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        // Setting the preference before launch makes the map tab open on the Baidu fragment.
        PreferenceManager.getDefaultSharedPreferences(phone.app()).edit().putString("P_MAP_TYPE", "Baidu").commit();
        MapTab.team(phone.app());
        MainActivity main = MapTab.open(phone);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment1) instanceof MapBaiduFragment);
        BaiduMap map = ((com.baidu.mapapi.map.MapView) main.findViewById(R.id.bmapView)).getMap();

        // the Baidu engine's own location client hands the fix over in BD-09
        MapTab.fix(phone, 31.230416, 121.473701, 6);
        LatLng bd = BMapUtil.convertToBaidu(new LatLng(31.230416, 121.473701));
        phone.waitUntil(() -> map.getLocationData() != null);
        assertEquals(bd.latitude, map.getLocationData().latitude, 1e-6);
        assertEquals(bd.longitude, map.getLocationData().longitude, 1e-6);
        // The centre is checked only to 1e-4, looser than the 1e-6 used for the location data.
        assertEquals(bd.latitude, map.getMapStatus().target.latitude, 1e-4); // centred on it (via GpsService's WGS-84)

        MapTab.memberPositions(phone.app(), new int[] {2}, new double[][] {{31.24, 121.48}});
        LatLngBounds world = new LatLngBounds.Builder().include(new LatLng(-90, -180))
                .include(new LatLng(90, 180)).build();
        phone.waitUntil(() -> map.getMarkersInBounds(world).size() == 1);
        Marker member = map.getMarkersInBounds(world).get(0);
        assertEquals("小李", member.getTitle());
        LatLng memberBd = BMapUtil.convertToBaidu(new LatLng(31.24, 121.48));
        // A 1e-9 tolerance means the marker must have been placed with the same conversion.
        assertEquals(memberBd.latitude, member.getPosition().latitude, 1e-9);
        assertEquals(memberBd.longitude, member.getPosition().longitude, 1e-9);

        float zoom = map.getMapStatus().zoom;
        phone.tap(R.id.btnZoomin);
        assertEquals(zoom + 1, map.getMapStatus().zoom, 1e-6);
        // The new zoom is also stored as P_ZOOM_LEVEL.
        assertEquals(zoom + 1, PreferenceManager.getDefaultSharedPreferences(phone.app())
                .getFloat("P_ZOOM_LEVEL", 0), 1e-6);
        // Each tap of btnLoc moves the location mode one step: following, then compass, then
        // normal.
        phone.tap(R.id.btnLoc);
        assertEquals(LocationMode.FOLLOWING, map.getLocationConfigeration().locationMode);
        phone.tap(R.id.btnLoc);
        assertEquals(LocationMode.COMPASS, map.getLocationConfigeration().locationMode);
        phone.tap(R.id.btnLoc);
        assertEquals(LocationMode.NORMAL, map.getLocationConfigeration().locationMode);
    }

    /** The markers on the map by title. */
    private static Map<String, GeoPoint> markers(MapView map) {
        // Titles are the keys, so two items with one title keep only the last point.
        Map<String, GeoPoint> found = new HashMap<String, GeoPoint>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapItemizedIconOverlay) {
                MapItemizedIconOverlay<?> items = (MapItemizedIconOverlay<?>) o;
                for (int i = 0; i < items.size(); i++) {
                    found.put(items.getItem(i).getTitle(), (GeoPoint) items.getItem(i).getPoint());
                }
            }
        }
        return found;
    }

    /** The leader's trail: the yellow line. */
    private static PolylineOverlay trail(MapView map) {
        for (Overlay o : map.getOverlays()) {
            // The trail is recognised only by this ARGB colour. Other polylines are ignored, and
            // null means no trail is drawn.
            if (o instanceof PolylineOverlay && ((PolylineOverlay) o).getColor() == 0xccf6f334) {
                return (PolylineOverlay) o;
            }
        }
        return null;
    }

    /** A WGS-84 point as the Google China tiles place it (GCJ-02). */
    private static GeoPoint gcj(double[] wgs) {
        // Wraps PositionUtil's WGS-84 to GCJ-02 result in an osmdroid GeoPoint. The assertEquals
        // calls on these points rely on GeoPoint's equals.
        PositionUtil.Gps p = PositionUtil.gps84_To_Gcj02(wgs[0], wgs[1]);
        return new GeoPoint(p.getWgLat(), p.getWgLon());
    }
}
