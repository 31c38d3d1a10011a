/*
 * Stand-in for the Baidu search SDK's DistrictSearchOption (the SDK is served by no registry),
 * written for this app's callers.
 */
package com.baidu.mapapi.search.district;

public class DistrictSearchOption {

    String cityName;

    public DistrictSearchOption cityName(String cityName) {
        this.cityName = cityName;
        return this;
    }
}
