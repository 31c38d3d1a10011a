/*
 * Stand-in for the Baidu navi SDK's BaiduMapNavigation (the SDK is served by no registry),
 * written for this app's callers. The stand-in hands navigation to no Baidu app: app navigation
 * always takes the not-supported path the callers handle, and web navigation does nothing.
 */
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {

    private BaiduMapNavigation() {
    }

    /** Always throws BaiduMapAppNotSupportNaviException (callers show their install prompt). */
    public static void openBaiduMapNavi(NaviParaOption para, Context context) {
        throw new BaiduMapAppNotSupportNaviException("Baidu Maps app navigation is not available");
    }

    /** Does nothing: the stand-in has no web navigation service. */
    public static void openWebBaiduMapNavi(NaviParaOption para, Context context) {
    }
}
