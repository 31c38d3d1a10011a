/*
 * Stand-in for the Baidu map SDK's MKOfflineMap (the SDK is served by no registry), written for
 * this app's callers. The stand-in has no offline catalogue and downloads nothing: lists are
 * empty, lookups find nothing, and start/pause/remove report failure, so the listener is never
 * called with a state change.
 */
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOfflineMap {

    /** Listener type: download progress of the city whose id is the state. */
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    /** Listener type: new offline packages were installed; the state is their count. */
    public static final int TYPE_NEW_OFFLINE = 1;

    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>();
    }

    public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
        return new ArrayList<>();
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<>();
    }

    /** Null: no city is downloaded or downloading. */
    public MKOLUpdateElement getUpdateInfo(int cityId) {
        return null;
    }

    public boolean start(int cityId) {
        return false;
    }

    public boolean pause(int cityId) {
        return false;
    }

    public boolean remove(int cityId) {
        return false;
    }

    /** Number of packages imported from storage: none. */
    public int importOfflineData() {
        return 0;
    }

    public void destroy() {
        listener = null;
    }
}
