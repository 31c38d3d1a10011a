package com.torvalix.xlapp.utils;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.model.LatLng;
import com.torvalix.xlapp.map.openmap.GpsCorrect;

import org.junit.Test;

/**
 * The coordinate rules the maps rest on: fixes are WGS-84; Google China tiles are GCJ-02
 * (GpsCorrect), the Baidu map is BD-09 (BMapUtil), and GCJ-02 fixes from the Baidu location
 * client go back to WGS-84 (PositionUtil). Expected values are the published test points of
 * eviltransform (WGS-84/GCJ-02) and coordtransform (GCJ-02/BD-09, one-step GCJ-02 to WGS-84).
 */
public class PositionUtilTest {

    // wgsLat, wgsLon, gcjLat, gcjLon: Shanghai, Shenzhen, Beijing
    private static final double[][] WGS_GCJ = {
            {31.1774276, 121.5272106, 31.17530398364597, 121.531541859215},
            {22.543847, 113.912316, 22.540796131694766, 113.9171764808363},
            {39.911954, 116.377817, 39.91334545536069, 116.38404722455657}};

    @Test
    public void googleTilesGetGcj02AndFixesComeBackToWgs84() {
        double[] out = new double[2];
        for (double[] p : WGS_GCJ) {
            GpsCorrect.transform(p[0], p[1], out);
            assertEquals(p[2], out[0], 1e-9);
            assertEquals(p[3], out[1], 1e-9);
            GpsCorrect.detransform(p[2], p[3], out); // one step back: within about 2 m
            assertEquals(p[0], out[0], 2e-5);
            assertEquals(p[1], out[1], 2e-5);
        }
        PositionUtil.Gps wgs = PositionUtil.gcj_To_Gps84(39.915, 116.404); // GpsService's way back
        assertEquals(39.91359571849836, wgs.getWgLat(), 1e-9);
        assertEquals(116.39775550083061, wgs.getWgLon(), 1e-9);
        GpsCorrect.transform(48.8584, 2.2945, out); // outside China nothing is shifted
        assertEquals(48.8584, out[0], 0);
        assertEquals(2.2945, out[1], 0);
    }

    @Test
    public void baiduMapGetsBd09() {
        PositionUtil.Gps bd = PositionUtil.gcj02_To_Bd09(39.915, 116.404);
        assertEquals(39.92133699351021, bd.getWgLat(), 1e-9);
        assertEquals(116.41036949371029, bd.getWgLon(), 1e-9);
        PositionUtil.Gps gcj = PositionUtil.bd09_To_Gcj02(39.915, 116.404);
        assertEquals(39.90865673957631, gcj.getWgLat(), 1e-9);
        assertEquals(116.39762729119315, gcj.getWgLon(), 1e-9);

        // a fix goes WGS-84 -> GCJ-02 -> BD-09 onto the Baidu map, and a Baidu point comes back
        double[] beijing = WGS_GCJ[2];
        LatLng onMap = BMapUtil.convertToBaidu(new LatLng(beijing[0], beijing[1]));
        PositionUtil.Gps expected = PositionUtil.gcj02_To_Bd09(beijing[2], beijing[3]);
        assertEquals(expected.getWgLat(), onMap.latitude, 1e-9);
        assertEquals(expected.getWgLon(), onMap.longitude, 1e-9);
        LatLng back = BMapUtil.convertBaiduToGPS(onMap);
        assertEquals(beijing[0], back.latitude, 2e-5);
        assertEquals(beijing[1], back.longitude, 2e-5);
    }
}
