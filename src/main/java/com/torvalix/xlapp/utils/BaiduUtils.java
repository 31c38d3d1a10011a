/*
 * Holds three coordinate-type identifier strings and a public, mutable array of five ascending
 * float weights.
 */
package com.torvalix.xlapp.utils;

public class BaiduUtils {

    /**
     * 国测局加密坐标
     */
    public static final String CoorType_GCJ02 = "gcj02";
    /**
     * 百度加密坐标
     */
    public static final String CoorType_BD09MC = "bd09";
    /**
     * 百度加密经纬度坐标
     */
    public static final String CoorType_BD09LL = "bd09ll";

    public static float[] EARTH_WEIGHT = new float[]{0.1f, 0.2f, 0.4f, 0.6f, 0.8f};
}
