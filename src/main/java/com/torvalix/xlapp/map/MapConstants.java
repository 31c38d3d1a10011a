/*
 * Holds app-wide constants for the map screens: storage folder paths, intent-extra and preference
 * keys, marker colours, a shared date format, and two lookups that turn an integer marker type
 * into an icon. getIconsDrawable maps a type to a resource id and loads a Drawable through the
 * caller's Context. getIcons builds Baidu BitmapDescriptors once and then returns the cached
 * instances. Both lookups fill their map on the first call. Both fall back to the type-0 icon when
 * a type has no entry.
 */
package com.torvalix.xlapp.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.torvalix.xlapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class MapConstants {

	/**
	 * Resolved once, at class load, from the external storage root. Unlike the string paths below,
	 * this is a File.
	 */
	public static File OSMDROID_PATH = new File(
			Environment.getExternalStorageDirectory(), "osmdroid");

	public static final String PATH = "/torvalix";

	/**
	 * Each folder below is PATH plus one subfolder, so changing PATH moves all of them together.
	 */
	public static final String PATH_EXP = PATH + "/export";

	public static final String PATH_TRACE = PATH + "/trace";
	public static final String PATH_SITE = PATH + "/site";
	public static final String PATH_BACKUP = PATH + "/backup";
	public static final String PATH_EXP_AREA = PATH + "/export_area";

	public static final String LOCAL_ROOT = PATH + "/.gps";
	public static final String LOCAL_IMGCACHE = PATH + "/.gps/imageCache";

	public static final String INT_NAME = "INT_NAME";
	public static final String INT_IMG = "INT_IMG";
	public static final String INT_LOCATION = "INT_LOCATION";

	/**
	 * Preference keys whose values are their own names. Changing a string here leaves values
	 * already stored under the old key unread.
	 */
	public static String P_ZOOM_LEVEL = "P_ZOOM_LEVEL";
	public static String P_USE_COUNT = "P_USE_COUNT";
	public static String P_TRACE_LINE_ID = "P_TRACE_LINE_ID";//轨迹线路的ID
	public static String P_SHOW_LEADER_TRACE = "p_SHOW_LEADER_TRACE";//是否显示领队的轨迹。
	public static String P_SHOW_MEMBER_SITE = "P_SHOW_MEMBER_SITE";//是否显示队员位置
	public static final String P_MAP_TYPE = "P_MAP_TYPE";//地图类型。
	public static final String P_MAP_SCALEOPTION = "P_MAP_SCALEOPTION";//地图放大倍数选项。
	public static final String P_IS_FIRST = "P_IS_FIRST";//第一次启用应用。

	public static final int LEADER_TRACE_ID = -10;

	public static final int colorRed = 0xCCFF0000;// 红色
	public static final int colorBlue = 0xEE3E84F7;
	public static final int colorYellow = 0xCCF6F334;// 黄色
	public static final int colorLine = 0xEE4CB749;// 默认的线的颜色。

	public static String FILE_PATH = "";

	public static SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static final int teamLeaderNO = 1;// 领队。

	public static final String domob_id = "YOUR_DOMOB_ID";

	/**
	 * Lazy caches keyed by marker type. iconsRes holds resource ids and icons holds built
	 * descriptors. Both stay null until their getter first runs.
	 */
	private static Map<Integer, Integer> iconsRes;
	private static Map<Integer, BitmapDescriptor> icons;
	@SuppressLint("UseSparseArrays")
	public static Drawable getIconsDrawable(int type,Context ctx) {
		// The first call fills the table: keys 0 to 6 are favourite icons, -1 and -2 are route
		// start and end, and 100 is the open-map mark.
		if (iconsRes == null) {
			iconsRes = new HashMap<Integer, Integer>();
			int ic0 = R.drawable.ic_fav_0;
			int ic1 = R.drawable.ic_fav_1;
			int ic2 = R.drawable.ic_fav_2;
			int ic3 = R.drawable.ic_fav_3;
			int ic4 = R.drawable.ic_fav_4;
			int ic5 = R.drawable.ic_fav_5;
			int ic6 = R.drawable.ic_fav_6;
			int icStart = R.drawable.icon_nav_start_h;
			int icEnd = R.drawable.icon_nav_end_h;

			int icTar = R.drawable.icon_openmap_mark;

			iconsRes.put(0, ic0);
			iconsRes.put(1, ic1);
			iconsRes.put(2, ic2);
			iconsRes.put(3, ic3);
			iconsRes.put(4, ic4);
			iconsRes.put(5, ic5);
			iconsRes.put(6, ic6);
			iconsRes.put(-1, icStart);
			iconsRes.put(-2, icEnd);

			iconsRes.put(100, icTar);
		}
		// Unknown types fall back to key 0. For example, type 42 is absent, so ret becomes the id
		// of ic_fav_0. A new Drawable is loaded on every call, since only ids are cached.
		Integer ret = iconsRes.get(type);
		if(ret==null){
			ret =iconsRes.get(0);
		}
		return ctx.getResources().getDrawable(ret);
	}
	
	
	
	@SuppressLint("UseSparseArrays")
	public static BitmapDescriptor getIcons(int type) {
		// Descriptors are built from resources once and reused afterwards, so later calls for the
		// same type return the same instance.
		if (icons == null) {
			icons = new HashMap<Integer, BitmapDescriptor>();
			BitmapDescriptor ic0 = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_fav_0);
			BitmapDescriptor ic1 = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_fav_1);
			BitmapDescriptor ic2 = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_fav_2);
			BitmapDescriptor ic3 = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_fav_3);
			BitmapDescriptor ic4 = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_fav_4);
			BitmapDescriptor ic5 = BitmapDescriptorFactory
					.fromResource(R.drawable.ic_fav_5);

			BitmapDescriptor icStart = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_nav_start_h);
			BitmapDescriptor icEnd = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_nav_end_h);

			BitmapDescriptor icTar = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_openmap_mark);

			icons.put(0, ic0);
			icons.put(1, ic1);
			icons.put(2, ic2);
			icons.put(3, ic3);
			icons.put(4, ic4);
			icons.put(5, ic5);
			icons.put(-1, icStart);
			icons.put(-2, icEnd);

			icons.put(100, icTar);
		}
		// Uses the same fallback as getIconsDrawable: a type with no entry returns the type-0
		// descriptor.
		BitmapDescriptor ret = icons.get(type);
		if(ret==null){
			ret =icons.get(0);
		}
		return ret;
	}
}
