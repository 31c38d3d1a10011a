/*
 * Stand-in for the Baidu map SDK's BaiduMap (the SDK is served by no registry), written for this
 * app's callers. It draws no map: it keeps the map status, map type, switches, my-location data
 * and the overlays added to it, and answers the app's listeners from the touches its MapView gets
 * (screen <-> LatLng by plain Web-Mercator math around the kept status; tilt and rotation ignored).
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 21;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
    private volatile MapStatus status = new MapStatus(new LatLng(0, 0), 12, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfig =
            new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
    private boolean loaded;

    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback loadedCallback;
    private OnMapTouchListener touchListener;
    private OnMapStatusChangeListener statusListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClickListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) {
        loadedCallback = c;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        statusListener = l;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
        longClickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update != null) {
            changeStatus(update.apply(status, view.getWidth(), view.getHeight()));
        }
    }

    /** Applied at once; the stand-in does not animate. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        // durationMs is ignored and the change applies at once, whereas the SDK animates over that
        // time.
        setMapStatus(update);
    }

    /** The SDK's own spelling. */
    public void setMyLocationConfigeration(MyLocationConfiguration config) {
        if (config != null) {
            locationConfig = config;
        }
    }

    public MyLocationConfiguration getLocationConfigeration() {
        return locationConfig;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Keeps the position; in FOLLOWING or COMPASS mode the map centre follows it. */
    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        if (data != null && myLocationEnabled
                && locationConfig.locationMode != MyLocationConfiguration.LocationMode.NORMAL) {
            changeStatus(new MapStatus(new LatLng(data.latitude, data.longitude),
                    status.zoom, status.overlook, status.rotate));
        }
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    /** Returns the Marker, Polyline or Text made from the options; kept until remove() or clear(). */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.newOverlay();
        o.map = this;
        overlays.add(o);
        return o;
    }

    /** The markers on the map whose position lies in the box (as the SDK's getMarkersInBounds). */
    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> list = new ArrayList<>();
        for (Overlay o : overlays) {
            if (o instanceof Marker && bounds.northeast != null) {
                LatLng p = ((Marker) o).getPosition();
                if (p != null && p.latitude <= bounds.northeast.latitude && p.latitude >= bounds.southwest.latitude
                        && p.longitude <= bounds.northeast.longitude && p.longitude >= bounds.southwest.longitude) {
                    list.add((Marker) o);
                }
            }
        }
        return list;
    }

    void removeOverlay(Overlay o) {
        overlays.remove(o);
    }

    /** Removes every overlay. */
    public void clear() {
        for (Overlay o : overlays) {
            o.map = null;
        }
        overlays.clear();
    }

    /** Answers on the main thread with a Bitmap of the MapView. */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The bitmap holds only the MapView's background and child views, since no tiles are
        // drawn, whereas the SDK's snapshot shows the rendered map.
        view.post(() -> {
            Bitmap bmp = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bmp));
            callback.onSnapshotReady(bmp);
        });
    }

    private void changeStatus(MapStatus next) {
        MapStatus old = status;
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        status = new MapStatus(next.target != null ? next.target : old.target, zoom, next.overlook, next.rotate);
        OnMapStatusChangeListener l = statusListener;
        if (l != null) {
            l.onMapStatusChangeStart(old);
            l.onMapStatusChange(status);
            l.onMapStatusChangeFinish(status);
        }
    }

    // ---- called by MapView ----

    void onAttached() {
        if (!loaded) {
            loaded = true;
            if (loadedCallback != null) {
                loadedCallback.onMapLoaded();
            }
        }
    }

    void onTouch(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
    }

    void onTap(float x, float y) {
        if (markerClickListener != null) {
            float radius = 24 * view.getResources().getDisplayMetrics().density;
            List<Overlay> list = new ArrayList<>(overlays);
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i) instanceof Marker && list.get(i).visible) {
                    Marker m = (Marker) list.get(i);
                    PointF p = toScreen(m.getPosition());
                    if (p != null && Math.hypot(p.x - x, p.y - y) <= radius) {
                        if (markerClickListener.onMarkerClick(m)) {
                            return;
                        }
                        break;
                    }
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void onLongPress(float x, float y) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    void onScroll(float dx, float dy) {
        if (uiSettings.isScrollGesturesEnabled()) {
            LatLng target = fromScreen(view.getWidth() / 2f + dx, view.getHeight() / 2f + dy);
            changeStatus(new MapStatus(target, status.zoom, status.overlook, status.rotate));
        }
    }

    // ---- Web-Mercator pixel math, 256-pixel world at zoom 0 ----

    static double worldX(double lon, float zoom) {
        return (lon + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(double lat, float zoom) {
        double r = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 256 * Math.pow(2, zoom);
    }

    PointF toScreen(LatLng p) {
        if (p == null) {
            return null;
        }
        MapStatus s = status;
        return new PointF((float) (view.getWidth() / 2.0 + worldX(p.longitude, s.zoom) - worldX(s.target.longitude, s.zoom)),
                (float) (view.getHeight() / 2.0 + worldY(p.latitude, s.zoom) - worldY(s.target.latitude, s.zoom)));
    }

    LatLng fromScreen(float x, float y) {
        MapStatus s = status;
        double size = 256 * Math.pow(2, s.zoom);
        double wx = worldX(s.target.longitude, s.zoom) + x - view.getWidth() / 2.0;
        double wy = worldY(s.target.latitude, s.zoom) + y - view.getHeight() / 2.0;
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lon);
    }
}
