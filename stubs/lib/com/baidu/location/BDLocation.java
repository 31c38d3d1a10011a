/*
 * Stand-in for the Baidu location SDK's BDLocation (the SDK is served by no registry),
 * written for this app's callers: one fix made from an android.location.Location.
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float direction;
    private float radius;
    private String time;
    private int satelliteNumber;
    private int locType;
    private int gpsAccuracyStatus;

    /**
     * Only this package can build a fix, from an Android Location; Baidu's BDLocation also has a
     * public no-argument constructor, which this stub lacks.
     */
    BDLocation(double latitude, double longitude, android.location.Location l, int satellites) {
        boolean gps = android.location.LocationManager.GPS_PROVIDER.equals(l.getProvider());
        this.latitude = latitude;
        this.longitude = longitude;
        altitude = l.getAltitude();
        speed = l.getSpeed() * 3.6f; // km/h, the SDK's unit
        direction = l.getBearing();
        radius = l.getAccuracy();
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(l.getTime()));
        satelliteNumber = gps ? satellites : 0;
        locType = gps ? 61 : 161;
        if (!gps || !l.hasAccuracy()) {
            gpsAccuracyStatus = 0; // unknown
        } else {
            gpsAccuracyStatus = radius <= 10 ? 1 : radius <= 30 ? 2 : 3;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** Fix time as "yyyy-MM-dd HH:mm:ss" in local time. */
    public String getTime() {
        return time;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    /** 61 for GPS fixes, 161 for network fixes. */
    public int getLocType() {
        return locType;
    }

    /** 1 good, 2 medium, 3 bad, 0 unknown (non-GPS fixes). */
    public int getGpsAccuracyStatus() {
        return gpsAccuracyStatus;
    }
}
