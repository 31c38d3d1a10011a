/*
 * Stand-in for the Baidu map SDK's UiSettings (the SDK is served by no registry),
 * written for this app's callers: gesture and compass switches of a BaiduMap.
 */
package com.baidu.mapapi.map;

public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    /** When off, dragging the MapView does not move the map. */
    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
