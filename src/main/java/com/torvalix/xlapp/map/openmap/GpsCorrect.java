/*
 * Static wrappers around PositionUtil that convert one point and write the result into a
 * caller-supplied array, latitude at index 0 and longitude at index 1; out needs at least two
 * slots, or the write throws ArrayIndexOutOfBoundsException.
 */
package com.torvalix.xlapp.map.openmap;

import com.torvalix.xlapp.utils.PositionUtil;

/**
 * WGS-84 与 GCJ-02（谷歌中国地图瓦片所用坐标）互转，中国境外不偏移
 * <p/>
 * 算法见 PositionUtil
 */
public class GpsCorrect {

    /**
     * WGS-84 转 GCJ-02
     *
     * @param out out[0] 纬度，out[1] 经度
     */
    public static void transform(double wgLat, double wgLon, double[] out) {
        PositionUtil.Gps gcj = PositionUtil.gps84_To_Gcj02(wgLat, wgLon);
        out[0] = gcj.getWgLat();
        out[1] = gcj.getWgLon();
    }

    /**
     * GCJ-02 转 WGS-84（近似逆变换，误差约1米）
     *
     * @param out out[0] 纬度，out[1] 经度
     */
    public static void detransform(double gcjLat, double gcjLon, double[] out) {
        PositionUtil.Gps gps = PositionUtil.gcj_To_Gps84(gcjLat, gcjLon);
        out[0] = gps.getWgLat();
        out[1] = gps.getWgLon();
    }
}
