/*
 * Shows a downloaded offline map area. The intent gives the bounds, zoom range, tile file and map
 * type. initMap builds the fragment for that file, centred on the middle of the bounds at a zoom
 * taken from the range, and adds a marker at that centre once the map has loaded. Each onResume
 * draws the bounds on the map again as a rectangle. The district search moves the map the same way
 * as in the selector screen.
 */
package com.torvalix.xlapp.map.openmap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.mapapi.search.district.DistrictSearch;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.map.IMapActivity;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.OnClickInterface;
import com.torvalix.xlapp.utils.BMapUtil;
import com.torvalix.xlapp.utils.DensityUtil;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.Polygon;

/**
 * 离线地图展示界面
 *
 */
public class OffLineShowActivity extends FragmentActivity {
	private static final String TAG = "OffLineSelectorActivity";
	
	private OpenMapFragment fragment;
	private IMapActivity.MapType mMapType;
	LinearLayout laySearch;
    EditText txtSearch;
    private View layoutInfo;
    private CustomNavBar titleBar;
    
    private int senderId;
	
    /**
     * The zoom the map opens at, worked out from the zoom range in initMap.
     */
    private int zoom;
    /**
     * Set only when an intent is present; the map-loaded callback and onResume both read it.
     */
    private BoundingBox bbox;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_show_activity);
		layoutInfo = findViewById(R.id.rlayoutButtom);
		laySearch = ((LinearLayout)findViewById(R.id.laySearch));
		txtSearch = ((EditText)findViewById(R.id.txtSearch));
		titleBar = (CustomNavBar)findViewById(R.id.titleBar);
		titleBar.setOnItemclickListner(CustomNavBar.ClickType_LEFT_IMAGE, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_IMAGE, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (laySearch.getVisibility() == View.VISIBLE) 
					laySearch.setVisibility(View.GONE);
				else 
					laySearch.setVisibility(View.VISIBLE);
			}
		});
		if (getIntent() != null) {
		    double north = getIntent().getDoubleExtra("north", 0);
		    double east = getIntent().getDoubleExtra("east", 0);
		    double south = getIntent().getDoubleExtra("south", 0);
		    double west = getIntent().getDoubleExtra("west", 0);
		    // A missing range defaults to levels 1 to 19.
		    int zoomMax = getIntent().getIntExtra("zoomMax", 19);
		    int zoomMin = getIntent().getIntExtra("zoomMin", 1);
		    String filename = getIntent().getStringExtra("filename");
		    String mapType = getIntent().getStringExtra("mapType");
		    senderId = getIntent().getIntExtra("senderId", 0);
		    titleBar.setCenterText(this.getString(R.string.offline_selector_activity_3));
			// osmdroid's BoundingBox takes its arguments in the order north, east, south, west;
			// missing extras give a box with no size at 0,0.
			bbox = new BoundingBox(north, east, south, west);
			
			initMap(OpenMapFragment.toLatLng(bbox.getCenter()),mapType, filename,zoomMax,zoomMin);
		}
		

		mDistrictSearch = DistrictSearch.newInstance();
		// 创建DistricSearch实例
		// 创建搜索监听器
		OnGetDistricSearchResultListener poiListener = new OnGetDistricSearchResultListener() {

			public void onGetDistrictResult(DistrictResult result){
				Logger.d("name=" + result.getCityName() + ",code=" + result.getCityCode());
				LatLng pt = result.getCenterPt();
				if (pt != null) {
					Logger.d("latitude="+ pt.latitude+",longitude="+pt.longitude);
					// Baidu search coordinates are converted to GPS, then to the fragment's own
					// coordinates, and centred at zoom 14.
					LatLng blatlng = BMapUtil.convertBaiduToGPS(new LatLng(pt.latitude, pt.longitude));
					fragment.setCenter(fragment.getLocalLatLng(blatlng), 14f);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				}else {
					Toast.makeText(OffLineShowActivity.this, R.string.input_city_name_tips, Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		mDistrictSearch.setOnDistrictSearchListener(poiListener);
	}
	
    DistrictSearch mDistrictSearch;
	/**
	 * The typed text is sent as is; onGetDistrictResult handles the reply.
	 */
	public void onClickSearch(View v){
		String key = txtSearch.getText().toString();
		mDistrictSearch.searchDistrict(new DistrictSearchOption().cityName(key));
	}

	/**
	 *	初始化地图，在选择,修改地图时调用此方法
	 */
	public void initMap(LatLng center, String mapType,
			String filename, int zoomMax, int zoomMin) {

		Logger.d("mapName=" + mapType);
		if (mapType == null) {
			mMapType = IMapActivity.MapType.GoogleSatellite;
		}
		else {
			mMapType = IMapActivity.MapType.valueOf(mapType);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		fragment = OpenMapFragment.newInstance(mMapType,
				false, filename,zoomMax,zoomMin);
		// 下载的区域倒数第二层
		zoom = zoomMax - zoomMin >1?zoomMax-1:zoomMin;
		fragment.initMap(true,fragment.getLocalLatLng(center),zoom);
		fragmentManager.beginTransaction().replace(R.id.fragment1, fragment).commitAllowingStateLoss();
		fragment.setOnMapLoaded(new OnClickInterface() {

			public void onClick(MyOverlayItem item, int index) {
				Logger.d("fragment.setOnMapLoaded onClick............");
				// A centre with latitude or longitude exactly 0, as with default bounds, is taken
				// as no area, and no marker is added.
				if (bbox.getCenter().getLatitude() != 0 && bbox.getCenter().getLongitude() != 0) {
					MyOverlayItem myo = new MyOverlayItem();
					myo.lat = bbox.getCenter().getLatitude();
					myo.lon = bbox.getCenter().getLongitude();
					myo.mid = senderId;
					// latLng is set here from lat/lon before the marker is added.
					myo.latLng = new LatLng(myo.lat, myo.lon);
					myo.markerStyle = 100;
					myo.id = 1;
					fragment.addMarker(myo,false);
					fragment.setCenter(myo.lat,myo.lon,0f);
				}
			}
		});
		fragment.setOnClickMap(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLayoutInfo();
			}
		});
        
	}
	/**
	 * Hides the panel and sets the fragment's button padding back to 20dp, only when the panel is
	 * showing.
	 */
	protected void closeLayoutInfo() {
	    if (layoutInfo.getVisibility() == View.VISIBLE) {
	        layoutInfo.setVisibility(View.GONE);
	        fragment.setLayBtnsPadding(DensityUtil.dip2px(20f));
        }
        
    }
	public void onClickClose(View v) {
		finish();
	}

	
	@Override
	protected void onDestroy() {

	    // Cleans up offline state and releases the district search before destruction.
	    if (fragment != null) {
            fragment.clearOffline();
        }
	    if(mDistrictSearch!=null){
            mDistrictSearch.destroy();
        }
		super.onDestroy();
	}
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Turns the bounds into a rectangle of points and hands it to the fragment on every
        // resume, so the outline is set again after returning to the screen.
        ArrayList<IGeoPoint> iGeoPoints = Polygon.pointsAsRect(bbox);
        fragment.setOfflinePolygonPoints(iGeoPoints);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
