/*
 * Stand-in for the Baidu map SDK's OpenClientUtil (the SDK is served by no registry),
 * written for this app's callers. The stand-in cannot use a Baidu Maps app, so it offers none.
 */
package com.baidu.mapapi.utils;

import android.content.Context;

public class OpenClientUtil {

    private OpenClientUtil() {
    }

    /** Does nothing: installing the Baidu Maps app would not enable navigation in the stand-in. */
    public static void getLatestBaiduMapApp(Context context) {
    }
}
