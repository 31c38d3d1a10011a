/*
 * Collects marker options for overlay items without adding them to the map; callers read the list
 * through getOverlayOptions and add the markers themselves. addMarker converts each item's
 * coordinates to Baidu coordinates and attaches the item to its marker as extra info.
 */
package com.torvalix.xlapp.map.baidu;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.utils.BMapUtil;

import java.util.ArrayList;
import java.util.List;

public class MyOverlayManager {
	BaiduMap mBaiduMap;
	private static final String TAG = MyOverlayManager.class.getSimpleName();
	
	/**
	 * Grows with each addMarker call and is not cleared here; getOverlayOptions returns this same
	 * list, not a copy.
	 */
	List<OverlayOptions> overlayMarkerList=new ArrayList<OverlayOptions>();

	public MyOverlayManager(BaiduMap baiduMap) {
		this.mBaiduMap = baiduMap;
	}

	/**
	 * 当选中一个marker时调用此方法
	 * 
	 * @return true成功处理此事件 false不处理
	 */
	public boolean onMarkerClick(Marker marker) {
		// Always reports the click as handled.
		return true;
	}
	
	public List<OverlayOptions> getOverlayOptions()
	{
		return overlayMarkerList;
	}

	public boolean onPolylineClick(Polyline line)
	{
		Logger.d("onPolylineClick " + line.getPoints().size());

		return false;
	}
	public void setLines() {
	}	
	

	// 添加标注覆盖物
	public void addMarker(MyOverlayItem item) {
		// Stores the converted position back on the item, so this call changes the item it is
		// given.
		item.latLng = BMapUtil.convertToBaidu(new LatLng(item.lat, item.lon));
		MarkerOptions ooB = new MarkerOptions()
				.position(item.latLng)
				.icon(item.marker!=null?item.marker:MapConstants.getIcons(item.markerStyle))
				.zIndex(item.markerStyle);
		// 生成一个Bundle对象，bundle中用于保存必要数据
		Bundle b=new Bundle();
		b.putInt("id", item.id);
		// The whole item is serialized into the bundle along with its id.
		b.putSerializable("item", item);		
		
		ooB.title(item.content);
		ooB.extraInfo(b);
		
		overlayMarkerList.add(ooB);
	}
}
