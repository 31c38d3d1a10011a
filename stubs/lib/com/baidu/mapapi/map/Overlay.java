/*
 * Stand-in for the Baidu map SDK's Overlay (the SDK is served by no registry),
 * written for this app's callers: base of the Marker, Polyline and Text a BaiduMap keeps.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {

    BaiduMap map;
    Bundle extraInfo;
    boolean visible = true;
    int zIndex;

    /** The Bundle given by the options or setExtraInfo (the same object), or null. */
    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes this overlay off its map. */
    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
