/*
 * Stand-in for the Baidu search SDK's OnGetShareUrlResultListener (the SDK is served by no
 * registry), written for this app's callers.
 */
package com.baidu.mapapi.search.share;

public interface OnGetShareUrlResultListener {

    void onGetPoiDetailShareUrlResult(ShareUrlResult result);

    void onGetLocationShareUrlResult(ShareUrlResult result);

    void onGetRouteShareUrlResult(ShareUrlResult result);
}
