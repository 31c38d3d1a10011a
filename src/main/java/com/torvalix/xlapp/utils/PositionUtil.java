/*
 * Converts points between WGS-84, GCJ-02 and BD-09 with closed-form formulas. WGS-84 to GCJ-02
 * goes through transform. It returns points outside a lat/lon rectangle unchanged and otherwise
 * adds an offset built from the series in transformLat and transformLon. The GCJ-02 to WGS-84
 * direction reuses that forward offset. The BD-09 conversions are a separate polar-coordinate
 * adjustment with no range check. Every method is static and stateless, and results come back as
 * Gps with latitude first and longitude second.
 */
package com.torvalix.xlapp.utils;

/**
 * 坐标系转换：WGS-84（GPS）、GCJ-02（国测局）、BD-09（百度）
 * <p/>
 * 常用的公开近似算法，中国境外不做偏移
 */
public class PositionUtil {

    private static final double pi = Math.PI;
    /**
     * Scale used inside the small sine and cosine adjustments of the two BD-09 conversions.
     */
    private static final double x_pi = Math.PI * 3000.0 / 180.0;
    /**
     * a and ee are the ellipsoid radius and squared-eccentricity terms that transform uses to turn
     * series values into degree offsets.
     */
    private static final double a = 6378245.0;
    private static final double ee = 0.00669342162296594323;

    /**
     * 坐标点；字段名沿用 WGS 命名，也用于其他坐标系
     */
    public static class Gps {
        private final double wgLat;
        private final double wgLon;

        public Gps(double wgLat, double wgLon) {
            this.wgLat = wgLat;
            this.wgLon = wgLon;
        }

        public double getWgLat() {
            return wgLat;
        }

        public double getWgLon() {
            return wgLon;
        }
    }

    /**
     * WGS-84 转 GCJ-02
     */
    public static Gps gps84_To_Gcj02(double lat, double lon) {
        return transform(lat, lon);
    }

    /**
     * GCJ-02 转 WGS-84（近似逆变换）
     */
    public static Gps gcj_To_Gps84(double lat, double lon) {
        // This is an approximate inverse, 2*gcj − transform(gcj): the forward offset at the GCJ
        // point is subtracted. It is close because the offset changes slowly over short distances.
        // Outside the rectangle, transform returns its input, so the result equals the input.
        Gps gps = transform(lat, lon);
        return new Gps(lat * 2 - gps.getWgLat(), lon * 2 - gps.getWgLon());
    }

    /**
     * GCJ-02 转 BD-09
     */
    public static Gps gcj02_To_Bd09(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * x_pi);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * x_pi);
        // sin(theta) yields latitude and cos(theta) yields longitude, then the fixed shifts of
        // 0.006 and 0.0065 are added.
        return new Gps(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    /**
     * BD-09 转 GCJ-02
     */
    public static Gps bd09_To_Gcj02(double lat, double lon) {
        // The fixed shift is removed before the polar step, undoing gcj02_To_Bd09 in reverse
        // order. The adjustments are computed from the shifted point rather than the original, so
        // a round trip is approximate.
        double x = lon - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        return new Gps(z * Math.sin(theta), z * Math.cos(theta));
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static Gps transform(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new Gps(lat, lon);
        }
        // Both series are evaluated relative to longitude 105 and latitude 35.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // The series values are treated as arc lengths and turned into degrees. dLat uses the
        // meridian radius and dLon uses the parallel radius a / sqrtMagic · cos(lat). Because of
        // the cosine, the same value shifts longitude by more degrees at higher latitudes.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        return new Gps(lat + dLat, lon + dLon);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
                + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }
}
