/*
 * Stand-in for the Baidu search SDK's DistrictResult (the SDK is served by no registry),
 * written for this app's callers: the stand-in's results never find a district.
 */
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.model.LatLng;

public class DistrictResult {

    DistrictResult() {
    }

    /** Null: nothing was found. */
    public String getCityName() {
        return null;
    }

    /** 0: nothing was found. */
    public int getCityCode() {
        return 0;
    }

    /** Null: nothing was found (callers then show their "not found" tip). */
    public LatLng getCenterPt() {
        return null;
    }
}
