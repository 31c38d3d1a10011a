/*
 * Outside setPoints, addPoint and clearPath both end in a single setPoints call, so the projection
 * cache is always rebuilt from the whole list.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图上的轨迹线，绘制由 osmdroid 的 Polyline 完成
 * <p/>
 * Polyline.setPoints 内部会调用 clearPath 和 addPoint 生成投影缓存，
 * 因此这两个方法在 setPoints 期间走父类实现，其余时候才改动点列表
 */
public class PolylineOverlay extends Polyline {

    /** 正在 super.setPoints 中 */
    private boolean inSetPoints;

    public PolylineOverlay(Context ctx) {
        super(ctx);
    }

    /**
     * 不需要 MapView，保留给调用方
     */
    public void setMapView(MapView mapView) {
    }

    @Override
    public void setPoints(List<GeoPoint> points) {
        inSetPoints = true;
        try {
            super.setPoints(points);
        } finally {
            // Cleared in finally, so an exception from super.setPoints can't leave later addPoint
            // or clearPath calls passing straight to the parent.
            inSetPoints = false;
        }
    }

    /**
     * 在线尾追加一个点（每次复制整条线）
     */
    @Override
    public void addPoint(GeoPoint p) {
        if (inSetPoints) {
            super.addPoint(p);
            return;
        }
        List<GeoPoint> points = getPoints();
        // Appends to the list getPoints returned, then hands it back; adding n points one at a
        // time rebuilds the line n times.
        points.add(p);
        setPoints(points);
    }

    /**
     * 清空线上所有点
     */
    @Override
    public void clearPath() {
        if (inSetPoints) {
            super.clearPath();
            return;
        }
        setPoints(new ArrayList<GeoPoint>());
    }
}
