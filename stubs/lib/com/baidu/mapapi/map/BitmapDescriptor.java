/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (the SDK is served by no registry):
 * the image of a map marker, written from this app's callers.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
