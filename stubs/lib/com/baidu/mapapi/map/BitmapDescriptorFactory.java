/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory (the SDK is served by no registry),
 * written for this app's callers: works without any SDK initialisation (the app builds its icons
 * even when another map engine is shown).
 */
package com.baidu.mapapi.map;

import android.content.Context;

public class BitmapDescriptorFactory {

    /** App context used to decode resources; set by MapView. */
    static volatile Context context;

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
