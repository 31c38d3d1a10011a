/*
 * Stand-in for the Baidu map SDK's MKOLSearchRecord (the SDK is served by no registry),
 * written for this app's callers: one city of the offline-map catalogue.
 */
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {

    public int cityID;
    public String cityName;
    /** Package size in bytes. */
    public int size;
    public ArrayList<MKOLSearchRecord> childCities;
}
