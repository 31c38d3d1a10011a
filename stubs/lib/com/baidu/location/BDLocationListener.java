/*
 * Stand-in for the Baidu location SDK's BDLocationListener (the SDK is served by no registry),
 * written for this app's callers: receives the fixes a LocationClient delivers.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
