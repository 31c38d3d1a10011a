/*
 * Stand-in for the Baidu search SDK's OnGetDistricSearchResultListener (the SDK is served by no
 * registry; the name keeps the SDK's spelling), written for this app's callers.
 */
package com.baidu.mapapi.search.district;

public interface OnGetDistricSearchResultListener {

    void onGetDistrictResult(DistrictResult result);
}
