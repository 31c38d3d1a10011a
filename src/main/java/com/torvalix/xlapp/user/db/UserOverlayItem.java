/*
 * Point record kept in a route file database. Fields marked @Column map to the column names held
 * in the constants. latLng, marker, tempType and the delete flag carry no @Column annotation.
 */
package com.torvalix.xlapp.user.db;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;
import com.lidroid.xutils.db.annotation.Column;
import com.torvalix.xlapp.chart.models.AbsModels;

public class UserOverlayItem extends AbsModels {
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "trace_item";
	public static final String ID = "id";// 标记点id
	public static final String LAT = "lat";// 纬度
	public static final String LON = "lon";// 经度
	public static final String ALT = "alt";// 高程
	public static final String TIME = "time";// 时间
	public static final String MID = "mid";// 线路主表id
	public static final String CONTENT = "content";// 标注点描述文字
	public static final String PTYPE = "pType";// 标注分类
	public static final String PHOTOPATH = "photoPath";// 标注多媒体路径
	public static final String MARKERSTYLE = "markerStyle";// 标注图标样式
	public static final String SPEED = "speed";// 标记点时速

	/**
	 * id and mid start at -1 until a stored value is assigned.
	 */
	@Column(column = ID)
	public int id = -1;
	@Column(column = LAT)
	public double lat;
	@Column(column = LON)
	public double lon;
	@Column(column = ALT)
	public double alt;
	@Column(column = TIME)
	public String time;
	@Column(column = MID)
	public int mid = -1;
	private boolean isDelete = false;
	public LatLng latLng;
	@Column(column = PTYPE)
	public String pType;
	@Column(column = CONTENT)
	public String content;
	@Column(column = PHOTOPATH)
	public String photoPath;
	@Column(column = MARKERSTYLE)
	public int markerStyle;
	/**
	 * tempType is copied during import but has no column annotation here.
	 */
	public int tempType = 0;
	@Column(column = SPEED)
	public double speed;

	public BitmapDescriptor marker;

	public UserOverlayItem() {
		super();
	}

	/**
	 * Sets only latLng and pType, so lat, lon and alt stay 0 and getLocation returns
	 * "0.0,0.0,0.0".
	 */
	public UserOverlayItem(LatLng latLng, String pType) {
		this.latLng = latLng;
		this.pType = pType;
	}

	/**
	 * 标记为删除，要显示的标记不置为该状态
	 */
	public void delete() {
		// Only sets a flag; the record is not removed from any database.
		isDelete = true;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setMarker(BitmapDescriptor icon) {
		marker = icon;
	}


	/**
	 * Joins the three values with commas, so lat 30.5, lon 114.3 and alt 25 give
	 * "30.5,114.3,25.0".
	 */
	public String getLocation() {
		return lat + "," + lon + "," + alt;

	}
}
