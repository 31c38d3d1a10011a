/*
 * Stand-in for the Baidu map SDK's MapPoi (the SDK is served by no registry), written for this
 * app's callers: only the parameter type of OnMapClickListener.onMapPoiClick; the stand-in map
 * has no POIs and never creates one.
 */
package com.baidu.mapapi.map;

public class MapPoi {

    MapPoi() {
    }
}
