/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate (the SDK is served by no registry),
 * written for this app's callers: a change that BaiduMap applies to its kept MapStatus.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

    private final MapStatus status;
    private final LatLngBounds bounds;
    private final float zoomBy;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, float zoomBy) {
        this.status = status;
        this.bounds = bounds;
        this.zoomBy = zoomBy;
    }

    /** The status after this update, for a map view of width w and height h pixels. */
    MapStatus apply(MapStatus cur, int w, int h) {
        if (status != null) {
            return new MapStatus(status.target != null ? status.target : cur.target,
                    status.zoom, status.overlook, status.rotate);
        }
        if (bounds != null) {
            if (bounds.northeast == null) {
                return cur;
            }
            float zoom = cur.zoom;
            double dx = BaiduMap.worldX(bounds.northeast.longitude, 0) - BaiduMap.worldX(bounds.southwest.longitude, 0);
            double dy = BaiduMap.worldY(bounds.southwest.latitude, 0) - BaiduMap.worldY(bounds.northeast.latitude, 0);
            if (w > 0 && h > 0 && (dx > 0 || dy > 0)) {
                double scale = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
                zoom = (float) (Math.log(scale) / Math.log(2));
            }
            return new MapStatus(bounds.getCenter(), zoom, cur.overlook, cur.rotate);
        }
        return new MapStatus(cur.target, cur.zoom + zoomBy, cur.overlook, cur.rotate);
    }
}
