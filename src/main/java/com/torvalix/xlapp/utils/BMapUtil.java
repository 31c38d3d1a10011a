/*
 * Converts points between WGS-84 and Baidu BD-09 in two hops through GCJ-02 using PositionUtil.
 * Each hop's latitude and longitude are copied into new LatLng objects.
 */
package com.torvalix.xlapp.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * 百度地图坐标转换：WGS-84（GPS）与 BD-09（百度）互转
 * <p/>
 * 经 GCJ-02 中转，算法见 PositionUtil
 */
public class BMapUtil {

    /**
     * WGS-84 转 BD-09；null 仍为 null（同百度 CoordinateConverter，MapFragment.initMap 传入 null 中心点）
     */
    public static LatLng convertToBaidu(LatLng wgs84) {
        if (wgs84 == null) return null;
        // The GCJ-02 hop comes first, because the BD-09 step takes GCJ-02 input.
        PositionUtil.Gps gcj = PositionUtil.gps84_To_Gcj02(wgs84.latitude, wgs84.longitude);
        PositionUtil.Gps bd = PositionUtil.gcj02_To_Bd09(gcj.getWgLat(), gcj.getWgLon());
        return new LatLng(bd.getWgLat(), bd.getWgLon());
    }

    /**
     * BD-09 转 WGS-84（近似逆变换）
     */
    public static LatLng convertBaiduToGPS(LatLng bd09) {
        // Precondition: bd09 must be non-null. This method has no null check, unlike
        // convertToBaidu.
        PositionUtil.Gps gcj = PositionUtil.bd09_To_Gcj02(bd09.latitude, bd09.longitude);
        PositionUtil.Gps gps = PositionUtil.gcj_To_Gps84(gcj.getWgLat(), gcj.getWgLon());
        return new LatLng(gps.getWgLat(), gps.getWgLon());
    }
}
