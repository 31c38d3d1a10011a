/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK is served by no registry),
 * written for this app's callers: the coordinate type and update rate a LocationClient uses.
 */
package com.baidu.location;

public class LocationClientOption {

    /** Location mode; the constant keeps the SDK's spelling used by the callers. */
    public enum LocationMode {
        Hight_Accuracy
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean openGps;
    String coorType = "gcj02";
    int scanSpan;
    boolean autoNotify;
    int autoNotifyMinTime;
    int autoNotifyMinDistance;
    boolean needAddress;
    boolean needDeviceDirect;

    public void setLocationMode(LocationMode mode) {
        // The mode is only stored and LocationClient never reads it, unlike the SDK, where it
        // chooses the positioning sources.
        locationMode = mode;
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    /** "gcj02", "bd09ll" or "bd09"; anything else means WGS-84 as the phone reports it. */
    public void setCoorType(String type) {
        coorType = type;
    }

    /** Interval between fixes in milliseconds. */
    public void setScanSpan(int ms) {
        scanSpan = ms;
    }

    /** Fixes come at most every minTimeMs and only after moving minDistanceM metres. */
    public void setOpenAutoNotifyMode(int minTimeMs, int minDistanceM, int sensitivity) {
        // sensitivity is ignored in this stub, unlike the SDK.
        autoNotify = true;
        autoNotifyMinTime = minTimeMs;
        autoNotifyMinDistance = minDistanceM;
    }

    public void setIsNeedAddress(boolean need) {
        needAddress = need;
    }

    public void setNeedDeviceDirect(boolean need) {
        needDeviceDirect = need;
    }
}
