/*
 * Stand-in for the Baidu map SDK's MKOfflineMapListener (the SDK is served by no registry),
 * written for this app's callers.
 */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {

    void onGetOfflineMapState(int type, int state);
}
