/*
 * Stand-in for the Baidu map SDK's OverlayOptions (the SDK is served by no registry),
 * written for this app's callers: base of the options that BaiduMap.addOverlay turns into overlays.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    /** Makes the overlay these options describe. */
    abstract Overlay newOverlay();
}
