/*
 * Stand-in for the Baidu search SDK's PoiSearch (the SDK is served by no registry), written for
 * this app's callers: only a field type there; the app never creates or uses one.
 */
package com.baidu.mapapi.search.poi;

public class PoiSearch {

    private PoiSearch() {
    }
}
