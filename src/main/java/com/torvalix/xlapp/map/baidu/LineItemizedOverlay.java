/*
 * Draws recorded tracks on a Baidu map as polylines and keeps a running point count for the main
 * track. setLinePoints splits a point list into chunks of at most 5000 and draws each chunk
 * through setLinePointsSplit. It remembers the last main-track chunk in lineOverlayNow, which
 * addLinePoint then extends with live points, or creates when none exists. reset recolors the
 * current line and, for a new track, clears that reference and the count so the next point starts
 * a fresh polyline. sumLengthTask reads stored points from the database and sums the straight-line
 * distances between consecutive line points.
 */
package com.torvalix.xlapp.map.baidu;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.MyOverlayItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LineItemizedOverlay implements Serializable, BaiduMap.OnMarkerClickListener {
    private static final long serialVersionUID = 7903227165876447598L;

    private final static String TAG = LineItemizedOverlay.class.getSimpleName();

    /**
     * Set by both the constructor and init; sumLengthTask uses it to open the database.
     */
    private Activity mContext;
    /**
     * Grows with each main-track chunk drawn and with each addLinePoint call; only reset(true) or
     * setLineCount sets it back.
     */
    private int lineCount = 0;
    /**
     * The polyline that addLinePoint extends; null means the next point starts a new line.
     */
    private Polyline lineOverlayNow;

    public LineItemizedOverlay(Activity ctx, MapView mapView) {
        mContext = ctx;
        mBaiduMap = mapView.getMap();
        // Only the constructor registers this listener; init swaps the map and context without
        // registering again.
        mBaiduMap.setOnMarkerClickListener(this);

    }

    private BaiduMap mBaiduMap;

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void init(Activity ctx, MapView mapView) {
        mContext = ctx;
        mBaiduMap = mapView.getMap();
    }

    public void setLinePoints(List<LatLng> ls, int mid,boolean isMain) {
        int color = MapConstants.colorRed;
        // The main track is drawn red and any other track blue.
        if (!isMain) {
            color = MapConstants.colorBlue;
        }
        if (ls != null && ls.size() > 1) {
            Polyline line=null;
            // 分段绘制，每段最多5000个点
            int cv=ls.size()/5000;
            int yv=ls.size()%5000;
            // Example: 12000 points give cv=2 and yv=2000, so points 0-4999, 5000-9999 and then
            // 10000-11999 are drawn; exactly 10000 points give yv=0 and only the two full chunks.
            if(yv==0)
            {
                for (int i = 0; i < cv; i++) {
                    
                    List<LatLng> cut = ls.subList(i*5000, (i+1)*5000);
                    
                    line = setLinePointsSplit(cut, mid, color,isMain);
                }
            }
            else
            {
                for (int i = 0; i < cv; i++) {
                    List<LatLng> cut = ls.subList(i*5000, (i+1)*5000);
                    setLinePointsSplit(cut, mid, color, isMain);
                }
                // The trailing chunk holds the remainder; with 5001 points it holds a single
                // point, which setLinePointsSplit doubles.
                List<LatLng> cut = ls.subList(cv*5000, cv*5000+yv);
                line=setLinePointsSplit(cut, mid, color,isMain);
            }
            
            // Only the final chunk becomes lineOverlayNow, so live points continue the last
            // segment drawn.
            if (isMain) {
                lineOverlayNow = line;

            }

        }
    }

    private Polyline setLinePointsSplit(List<LatLng> ls, int mid, int color,boolean isMain) {
        if(isMain){
            // Counted before any doubling, so a padded single-point chunk adds one, not two.
            lineCount+=ls.size();            
        }
        // 只有一个点时复制该点，以构成折线
        if (ls.size() == 1) {
            LatLng ll0 = ls.get(0);
            LatLng ll1 = new LatLng(ll0.latitude, ll0.longitude);
            ls.add(ll1);

        }
        
        OverlayOptions ooPolyline = new PolylineOptions().width(6)
                .color(color).points(ls);
        // The cast holds because the options passed are PolylineOptions.
        Polyline line = (Polyline) mBaiduMap.addOverlay(ooPolyline);
        Bundle data=new Bundle();
        // Whoever reads the line's extra info finds the record id under the key "mid".
        data.putInt("mid", mid);
        line.setExtraInfo(data);
        return line;
    }

    /**
     * Synchronized on this overlay so two calls cannot interleave the null check with the creation
     * of the line.
     */
    public synchronized void addLinePoint(LatLng point, int mid) {
        lineCount++;
        if (lineOverlayNow == null) {
            // With no current line, the point is doubled into a two-point list, because
            // setLinePoints draws only lists of more than one point; setLinePoints then stores the
            // new line as lineOverlayNow.
            ArrayList<LatLng> ls = new ArrayList<LatLng>();
            LatLng p2 = new LatLng(point.latitude, point.longitude);
            ls.add(p2);
            ls.add(point);
            setLinePoints(ls, mid,true);
        } else {            
            lineOverlayNow.getPoints().add(point);
            lineOverlayNow.setVisible(true);
        }
    }

    public void reset(boolean isnew) {
        if (lineOverlayNow != null) {
            // The finished line stays on the map in the secondary color.
            lineOverlayNow.setColor(MapConstants.colorBlue);

        }
        if (isnew) {
            lineOverlayNow = null;
            lineCount = 0;
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Logger.w("LineItemizedOverlay onMarkerClick....................................");
        // Returning false reports the click as not consumed.
        return false;
    }

    /**
     * Expects params[0] as the current id and params[1] as the main id; with fewer than two params
     * it returns 0.
     */
    protected Integer sumLengthTask(Integer... params) {
        int tmi = 0;
        if (params != null && params.length > 1) {
            int nowId = params[0];
            int mId = params[1];
            TraceDBHelper db = new TraceDBHelper(mContext);
            List<MyOverlayItem> list = db.getPointByMainId(mId, nowId);
            MyOverlayItem preItem = null;
            for (MyOverlayItem item : list) {
                // Only "line" items count; other items are skipped without breaking the chain, so
                // the distance bridges across them.
                if (item.pType.equals("line")) {
                    if (preItem != null) {
                        try {
                            float[] results = new float[1];
                            Location.distanceBetween(preItem.lat,
                                    preItem.lon, item.lat, item.lon,
                                    results);
                            // The compound assignment truncates each partial sum to int: legs of
                            // 2.7 and 3.6 metres give 2 and then 5, not 6.
                            tmi += results[0];
                        } catch (Exception ex) {
                            Logger.e("计算距离错误。preItem.lat="
                                    + preItem.lat + ", preItem.lon="
                                    + preItem.lon + ", item.lat=" + item.lat
                                    + ", item.lon=" + item.lon,
                                    ex);
                        }
                    }
                    preItem = item;
                }
            }

            return tmi;
        }
        
        return tmi;
    }

    /**
     * Public and not assigned within this class; getNowMarker returns whatever outside code stores
     * here.
     */
    public Marker mNowMarker;

    public Marker getNowMarker() {
        return mNowMarker;
    }

}
