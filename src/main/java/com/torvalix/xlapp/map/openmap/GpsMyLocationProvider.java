/*
 * Feeds osmdroid's my-location overlay with fixes read from GpsService, through two paths that
 * both end in onLocationChanged: a main-thread Handler that polls every 20 seconds, and a
 * broadcast receiver for the service's location-change action. startLocationProvider stores the
 * consumer, starts polling and registers the receiver. stopLocationProvider clears the consumer,
 * cancels pending polls and unregisters the receiver once. onLocationChanged filters each fix
 * through NetworkLocationIgnorer, keeps the last accepted one for getLastKnownLocation, and
 * forwards it to the consumer if one is set.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.service.GpsService;

import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

/**
 * Location provider that takes its fixes from GpsService, both by periodic polling
 * and by listening to its location change broadcast.
 */
public class GpsMyLocationProvider implements IMyLocationProvider, LocationListener {

    private static final String TAG = "GpsMyLocationProvider";

    private IMyLocationConsumer mMyLocationConsumer;
    private Location mLocation;
    private long mLocationUpdateMinTime = 0l;
    private float mLocationUpdateMinDistance = 0.0f;
    private final NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();
    /**
     * Becomes true once the receiver has been unregistered, which keeps a second
     * stopLocationProvider from unregistering again; each start resets it to false.
     */
    private boolean isunReceiver = false;



    /**
     * Bound to the main looper, so polls run on the UI thread, as the broadcast receiver does by
     * default; mLocation and the consumer are therefore read and written from that one thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {


            if (msg.what == 0) {
                // The next poll is queued before the current one is handled, so an exception in
                // onLocationChanged does not break the 20 s cycle; only removeMessages(0) in
                // stopLocationProvider ends it.
                mHandler.sendEmptyMessageDelayed(0, 20 * 1000);//  20s
                if(GpsService.location != null) {
                    // Without a broadcast, each poll still delivers the fix that getLocationClone
                    // builds from the service's current location.
                    onLocationChanged(GpsService.getLocationClone());
                }
            }

        }

    };

    /**
     * @param minTime minimum time interval between notifications in milliseconds
     */
    public void setLocationUpdateMinTime(final long minTime) {
        mLocationUpdateMinTime = minTime;
    }

    /**
     * @param minDistance minimum distance between notifications in meters
     */
    public void setLocationUpdateMinDistance(final float minDistance) {
        mLocationUpdateMinDistance = minDistance;
    }

    public long getLocationUpdateMinTime() {
        return mLocationUpdateMinTime;
    }

    public float getLocationUpdateMinDistance() {
        return mLocationUpdateMinDistance;
    }

    private Context context;

    public GpsMyLocationProvider(final Context context) {
        super();
        this.context = context;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean startLocationProvider(final IMyLocationConsumer myLocationConsumer) {
        mMyLocationConsumer = myLocationConsumer;
        Logger.d("startLocationProvider");

        // Sends the first poll at once, so a known fix reaches the consumer without a 20 second
        // wait.
        mHandler.sendEmptyMessage(0);


        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE");
        // The action string must match the one GpsService broadcasts; otherwise only the 20 s
        // polling delivers fixes.
        context.registerReceiver(mBroadcastReceiver, myIntentFilter);
        isunReceiver = false;


        return true;
    }

    @Override
    public void stopLocationProvider() {
        Logger.d("stopLocationProvider");
        // Cleared first, so a poll or broadcast that is still in flight can update mLocation but
        // notifies no one.
        mMyLocationConsumer = null;
        mHandler.removeMessages(0);
        // Unregistering a receiver that is not registered throws IllegalArgumentException; both
        // the flag and the catch keep that from escaping stop.
        try {
            if(!isunReceiver){
                context.unregisterReceiver(mBroadcastReceiver);
                isunReceiver = true;
            }
        }catch (Exception ex){
            Logger.e("unregisterReceiver \u4f4d\u7f6e\u76d1\u542c\u5f02\u5e38.",ex);
        }

    }

    @Override
    public Location getLastKnownLocation() {
        // The last fix that passed the ignorer, or null before any has; stop does not clear it.
        return mLocation;
    }

    @Override
    public void destroy() {
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void onLocationChanged(final Location location) {
        // ignore temporary non-gps fixes
        if (mIgnorer.shouldIgnore(location.getProvider(), System.currentTimeMillis())) {
            return;
        }
        // Stored before the consumer check, so getLastKnownLocation reflects accepted fixes even
        // while no consumer is attached.
        mLocation = location;
        if (mMyLocationConsumer != null) {
            mMyLocationConsumer.onLocationChanged(mLocation, this);
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onStatusChanged(final String provider, final int status,
                                final Bundle extras) {
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE")) {
                // Same guard as the poll path: broadcasts that arrive before GpsService holds a
                // location are dropped.
                if (GpsService.location != null) {
                    onLocationChanged(GpsService.getLocationClone());
                }
            }
        }
    };




}
