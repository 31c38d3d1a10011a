package com.torvalix.xlapp.map.openmap;

/**
 * OpenMapFragment 实现的常量接口；目前没有使用任何常量
 */
public interface OpenStreetMapConstants {
}
