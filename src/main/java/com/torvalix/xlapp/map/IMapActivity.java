/*
 * Contract between the map activity and its map fragments, covering camera control, markers,
 * lines, navigation, snapshots and click callbacks. MapActivity builds an implementation, casts it
 * to a Fragment to show it, then drives it only through these methods.
 */
package com.torvalix.xlapp.map;

import android.content.Intent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public interface IMapActivity {
	 /**
	  * MapActivity stores the chosen constant by name in the "P_MAP_TYPE" preference and reads it
	  * back with valueOf, so renaming a constant breaks saved settings; the two Baidu constants
	  * use a different fragment from the rest.
	  */
	 public static enum MapType {
		 /** 百度地图 */
		 Baidu,
		 /** 百度卫星图 */
		 BaiduSatellite,
		 /** google卫星 */
		 GoogleSatellite,
		 /** google地形地貌 */
		 GoogleTerrain,
		 /** google地图 */
		 GoogleMap,
		 /** 开源 CycleMap 地图 **/
		 CycleMap,
		 /** 开源 Mapnik 地图 **/
		 Mapnik,
	 }
	
	void setActivityType(int type);
	
	void drawTargetLine();
	
	boolean getIsMoveMarker();
	void setIsMoveMarker(boolean ismove);

	void setLocationModeIsFollowing(boolean isFollowing);
	
	/**
	 * Takes the object that addMarker returned for that marker.
	 */
	void updateMarker(Object marker, MyOverlayItem item); 
	
	//设置按钮布局
	void setLayBtnsPadding(int layBtnsBottom);

	float getZoom();

	void removeTargetMarker();

	/**
	 * 开启距离
	 */
	void openDistance();

	/**
	 * MapActivity hands over the map-settings result intent here when the new type needs no change
	 * of fragment.
	 */
	void changeMapType(Intent data);
	
	void setOnUIControls(UIControlInterface onUIControls);

	/**
	 * 设置划线坐标集合
	 */
	void setLinePoints(List<MyOverlayItem> items, int lineId, boolean isMain, boolean zoomToSpan);

	LatLng getMapCenter();

	void setCenter(LatLng latlon);
	void setCenter(LatLng latlon, float zoom);

	void setScrollEnable(boolean scrollEnable);

	/*
	 * 增加地图标点
	 */
	Object addMarker(MyOverlayItem item);

	void updateCurrent(MyOverlayItem item);

	/**
	 * Expects the handle that addMarker returned.
	 */
	void removeMarker(Object object);

	/**
	 * 移除划线中的一些坐标点
	 */
	void removeMarkers(String[] indexs);

	/**
	 * 获取地图上的主要坐标点
	 */
	LatLng getMainPoint();

	/**
	 * MapActivity passes entered or received coordinates through this before giving them to
	 * initMap or addMapTempSite.
	 */
	LatLng getLocalLatLng(LatLng point);
	
	LatLng getLocalLatLngReverse(LatLng point);

	void setOnClickMap(View.OnClickListener listener);
	
	void setOnClickMarker(OnClickInterface onClickMarker); 

	void setButtonVisible(int mapTypeVisibility, int locationVisibility);

	void setCurrentPosition(LatLng p);

	void invalidate();

	void clean();

	void setOnMapLongClick(OnClickInterface onMapLongClick);

	/**
	 * MapActivity registers this listener each time it creates a fragment.
	 */
	void setOnMapLoaded(OnClickInterface onMapLoaded);

	void addNameTextOverlay(String posName, LatLng p);

	void initMap(boolean isOpenLocation, LatLng defCenter, int defZoom);

	void removeCurrent();

	void snapshot(ISnapshotReadyCallback callback);

	String getDistanceShareString();

	/*添加临时标点*/
	void addMapTempSite(LatLng p, View viewById, int mode);
	
	void sosMarker(MyOverlayItem item);

	void setTargetMarker(MyOverlayItem siteOne);

	/*导航到某个目标点*/
	void navigateSite(int type, int index);
	/*获取当前标点*/
	MyOverlayItem getCurrentItem();
	/*开启导航线*/
	void startNavi();

	void setMarkers(List<MyOverlayItem> collection, int selId);

	void addLinePoint(LatLng latLng, int lineId);

	void addLineMarker(int lineId, MyOverlayItem item);

	void resetLine(boolean isNewLine);

	void removeLine(int lineId);

	int getLineCount();

	void removeLineAll();

	void showMarkersName(boolean isChecked);
	void removeMarkerAll();
}
