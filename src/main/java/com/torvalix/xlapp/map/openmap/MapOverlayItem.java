/*
 * Wraps an app-level MyOverlayItem in an osmdroid OverlayItem, so map overlays can reach it
 * through getItem, and lets the item's position be moved after creation.
 */
package com.torvalix.xlapp.map.openmap;

import com.torvalix.xlapp.map.MyOverlayItem;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOverlayItem extends OverlayItem{
	
	MyOverlayItem item;
	

	public MapOverlayItem(String aTitle, String aSnippet,
			GeoPoint aGeoPoint,MyOverlayItem item) {
		super(aTitle, aSnippet, aGeoPoint);
		this.item = item;
	}
	
	public MyOverlayItem getItem() {
		return item;
	}

	public void setItem(MyOverlayItem item) {
		this.item = item;
	}

	public void setPoint(IGeoPoint gp) {
		// Changes the existing GeoPoint in place instead of replacing it, so overlays holding this
		// item draw the new position on their next pass; the cast relies on mGeoPoint being the
		// GeoPoint given to the constructor.
		GeoPoint geo = (GeoPoint) mGeoPoint;
		// The latitude and longitude in degrees are passed to setLatitude and setLongitude.
		geo.setLatitude(gp.getLatitude());
		geo.setLongitude(gp.getLongitude());
	}

}
