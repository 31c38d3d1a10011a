/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK is served by no registry),
 * written for this app's callers: delivers the phone's own fixes from Android's LocationManager
 * (GPS and network providers, on the main looper) as BDLocation in the requested coordinate type.
 */
package com.baidu.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torvalix.xlapp.utils.PositionUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private int satellites;
    private Object gnssCallback;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation bd = convert(location);
            for (BDLocationListener l : listeners) {
                l.onReceiveLocation(bd);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
        if (started) {
            stop();
            start();
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager lm = manager();
        if (lm == null) {
            return;
        }
        // A scanSpan under 1000 ms gives repeated fixes every second in this stub, whereas the SDK
        // then locates only once.
        long minTime = option.autoNotify ? option.autoNotifyMinTime : Math.max(option.scanSpan, 1000);
        float minDistance = option.autoNotify ? option.autoNotifyMinDistance : 0;
        List<String> providers = lm.getAllProviders();
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (p.equals(LocationManager.GPS_PROVIDER) && !option.openGps || !providers.contains(p)) {
                continue;
            }
            try {
                lm.requestLocationUpdates(p, minTime, minDistance, androidListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or provider gone: no fixes from it
            }
        }
        if (option.openGps && Build.VERSION.SDK_INT >= 24) {
            GnssStatus.Callback cb = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    int used = 0;
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        if (status.usedInFix(i)) {
                            used++;
                        }
                    }
                    satellites = used;
                }
            };
            try {
                lm.registerGnssStatusCallback(cb, new Handler(Looper.getMainLooper()));
                gnssCallback = cb;
            } catch (SecurityException e) {
                // no permission: satellite count stays 0
            }
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager lm = manager();
        if (lm == null) {
            return;
        }
        lm.removeUpdates(androidListener);
        if (gnssCallback != null && Build.VERSION.SDK_INT >= 24) {
            lm.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
        }
        gnssCallback = null;
    }

    /** The newest fix Android holds from the GPS or network provider, or null. */
    public BDLocation getLastKnownLocation() {
        LocationManager lm = manager();
        if (lm == null) {
            return null;
        }
        Location best = null;
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider
            }
        }
        return best == null ? null : convert(best);
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private BDLocation convert(Location l) {
        double lat = l.getLatitude();
        double lon = l.getLongitude();
        String type = option.coorType == null ? "" : option.coorType.toLowerCase();
        // "bd09" is given as BD-09 latitude and longitude, the same as "bd09ll", in this stub,
        // whereas the SDK returns Baidu Mercator coordinates for it.
        if (type.equals("gcj02") || type.equals("bd09ll") || type.equals("bd09")) {
            PositionUtil.Gps p = PositionUtil.gps84_To_Gcj02(lat, lon);
            if (!type.equals("gcj02")) {
                p = PositionUtil.gcj02_To_Bd09(p.getWgLat(), p.getWgLon());
            }
            lat = p.getWgLat();
            lon = p.getWgLon();
        }
        return new BDLocation(lat, lon, l, satellites);
    }
}
