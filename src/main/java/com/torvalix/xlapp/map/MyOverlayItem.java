/*
 * A map point record: position as a LatLng and also as separate lat, lon and alt values, plus
 * type, text, photo, marker icon, ids and a soft-delete flag. delete only sets the flag.
 * getLocation joins lat, lon and alt with commas, so 30.5, 114.2 and 20.0 give 30.5,114.2,20.0.
 * Nothing keeps latLng and lat/lon in step.
 */
package com.torvalix.xlapp.map;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

public class MyOverlayItem implements Serializable {

	private static final long serialVersionUID = 3333639880440794408L;
	public LatLng latLng;
	public String pType;
	public double lat;
	public double lon;
	public double alt;
	public String content;
	public String photoPath;
	public BitmapDescriptor marker;
	public int id = -1;
	public String time;
	public int markerStyle;
	public int mid = -1;// 团队ID.
	private boolean isDelete = false;// 是否要删除该点。
	
	
	public int tempType=0;//临时变量用来记录该点的用途。（0为未指定）
	
	
	public double speed;

	public MyOverlayItem() {
		super();
	}

	public MyOverlayItem(LatLng latLng, String pType) {
		super();
		this.latLng = latLng;
		this.pType = pType;
	}

	public void delete() {
		isDelete = true;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setMarker(BitmapDescriptor marker) {
		this.marker = marker; 
	}

	public String getLocation() {
		return lat + "," + lon + "," + alt;
	}
}
