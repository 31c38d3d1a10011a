/*
 * Map screen that holds one map fragment and handles coordinate input, marker-name display and
 * location sharing. onCreate takes a start point from intent extras, then initMap builds either a
 * Baidu or an open-map fragment from the saved map type. Later calls go through the IMapActivity
 * interface. When map settings return through onActivityResult, the fragment is swapped only if
 * the type crosses between the Baidu and non-Baidu groups; otherwise the current fragment changes
 * type itself. Sharing calls ShareUrlSearch, and its callback closes the progress dialog and sends
 * the text.
 */
package com.torvalix.xlapp.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.share.LocationShareURLOption;
import com.baidu.mapapi.search.share.OnGetShareUrlResultListener;
import com.baidu.mapapi.search.share.ShareUrlResult;
import com.baidu.mapapi.search.share.ShareUrlSearch;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.ActivityManager;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.map.baidu.MapBaiduFragment;
import com.torvalix.xlapp.map.openmap.OpenMapFragment;
import com.torvalix.xlapp.utils.BMapUtil;
import com.umeng.analytics.MobclickAgent;

public class MapActivity extends FragmentActivity implements MapActivityInterface {
	private static final String TAG = "MapActivity";
	/**
	 * Receives this activity's create, resume, pause and destroy calls.
	 */
	private static ActivityManager sManager = ActivityManager.getInstance();
	/** 运行结果值 */
	private int mtResultCode = 0;
	private boolean mIsLocLast;
	/**
	 * The type the current fragment was built for; onActivityResult compares it with the new
	 * choice.
	 */
	private IMapActivity.MapType mMapType;
	private IMapActivity fragment;
	private SharedPreferences settings;
	
	
	private PoiSearch mPoiSearch;
	

	private LatLng moveLatLng;
	private float moveZoom = 15f;

	private CheckBox checkBoxShowName;
	private EditText etLocation;
	private View btnLocation;
	private View layoutInfo;


	/*分享文字*/
	private ShareUrlSearch mShareUrlSearch = null; // 短链，如申请短串成功，结果在OnGetShareUrlResultListener回调中返回。
	
	
	/**
	 * Shown while a share link is requested and dismissed in the result callback.
	 */
	private ProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.map_activity);
		// 获取设置
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		checkBoxShowName = (CheckBox) this.findViewById(R.id.checkBoxShowName);
		// fragment is set by initMap at the end of onCreate, before the user can tick the box.
		checkBoxShowName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fragment.showMarkersName(isChecked);
			}
		});
		etLocation = (EditText) this.findViewById(R.id.etLocation);
		etLocation.setSelectAllOnFocus(true);
		// Gaining focus switches the top bar into coordinate-entry mode.
		etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					onClickShowLocation(v);
				}
			}
		});
		btnLocation = this.findViewById(R.id.btnLocation);
		layoutInfo = this.findViewById(R.id.rlayoutButtom);
		
		
		LatLng center = null;
		
		Intent it = this.getIntent();
		
		// Extra "y" is the latitude and "x" the longitude.
		if (it.hasExtra("x") && it.hasExtra("y"))
		{
			Bundle b = it.getExtras();
			LatLng p = new LatLng(b.getDouble("y"), b.getDouble("x"));
			center = p;
		} else if (it.getStringExtra("location") != null) {
			// Expects "lat,lon" and strips quotes, so "\"34.1,113.2\"" gives latitude 34.1 and
			// longitude 113.2.
			final String[] locs = this.getIntent().getStringExtra("location").replace("\"", "").split(",");
			final double lat = Double.parseDouble(locs[0]);
			final double lon = Double.parseDouble(locs[1]);
			center = new LatLng(lat, lon);
		}
		
		mShareUrlSearch = ShareUrlSearch.newInstance();
		//创建ShareUrlSearch实例
		mShareUrlSearch.setOnGetShareUrlResultListener(new OnGetShareUrlResultListener() {
			
			@Override
			public void onGetRouteShareUrlResult(ShareUrlResult arg0) {
			}
			
			@Override
			public void onGetPoiDetailShareUrlResult(ShareUrlResult arg0) {
			}
			
			@Override
			public void onGetLocationShareUrlResult(ShareUrlResult shareUrlResult) {
				// The share text is built from the fragment's current marker, its location string
				// and the short URL in the result.
				if(pd != null)
					pd.dismiss();
				MyOverlayItem item = fragment.getCurrentItem();
				String sloc = ", http://gps-share.example/s/?s=" + item.getLocation();
				
				Intent it = new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_TEXT,"您的朋友通过'GPS工具箱'与您分享一个位置: " + item.content + sloc + "&url=" + shareUrlResult.getUrl());
				it.setType("text/plain");
				startActivity(Intent.createChooser(it, "将短串分享到"));
			}
			
		});
		
		// center may be null here, in which case the fragment gets a null start point and zoom 0.
		initMap(center, true);
		sManager.onCreate(this);
	}

	public void initMap(LatLng center, boolean isLocLast)
	{
		int zoom = 0;
		// A null center with an existing fragment means a rebuild, so the old center and zoom
		// carry over.
		if (center == null && fragment !=null)
		{
			center = fragment.getMapCenter();
			zoom = (int)fragment.getZoom();
		}
		
		mIsLocLast = isLocLast;
		
		
		// Defaults to Baidu when nothing is saved; an unknown saved name makes valueOf throw.
		String mapName = settings.getString("P_MAP_TYPE", IMapActivity.MapType.Baidu.name());
		mMapType = IMapActivity.MapType.valueOf(mapName);
		// 移除原来地图实例
		FragmentManager fragmentManager = getSupportFragmentManager();

		// 添加地图
		if (mMapType == IMapActivity.MapType.Baidu || mMapType == IMapActivity.MapType.BaiduSatellite)
		{
			fragment = new MapBaiduFragment(mMapType);
		} else {
			fragment = OpenMapFragment.newInstance(mMapType);
		}
		fragment.setActivityType(0);
		// The fragment is set up before it is attached by the transaction below.
		fragment.initMap(true, fragment.getLocalLatLng(center), zoom);

		// Allows the swap even after state was saved, as can happen when this runs from
		// onActivityResult.
		fragmentManager.beginTransaction().replace(R.id.fragment1, (Fragment) fragment).commitAllowingStateLoss();

		
		
		fragment.setOnMapLoaded(new OnClickInterface(){

			@Override
			public void onClick(MyOverlayItem item, int buttonId) {
				Logger.d("fragment.setOnMapLoaded onClick............");
				onMapLoaded();
			}});
		
		// A tap on the map closes coordinate entry through onClickLocation.
		fragment.setOnClickMap(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickLocation(null);
				
			}
		});
		fragment.setOnClickMarker(new OnClickInterface() {
			@Override
			public void onClick(MyOverlayItem item, int buttonId) {
			}});
	}

	/**
	 * 显示坐标
	 */
	public void onClickShowLocation(View v) {
		// Making btnLocation visible also marks entry mode, which onClickLocation checks.
		this.findViewById(R.id.btnSearch).setVisibility(View.GONE);
		this.findViewById(R.id.checkBoxShowName).setVisibility(View.GONE);
		btnLocation.setVisibility(View.VISIBLE);
		etLocation.setSelected(true);
		etLocation.setHint("例:34.123456,113.123456");
	}

	/**
	 * 隐藏坐标输入，并在地图上标出输入的坐标
	 */
	public void onClickLocation(View v) {
		// Acts only while entry mode is open, so map taps at other times do nothing.
		if (btnLocation.getVisibility() != View.GONE)
		{
			// Moving focus off the text field lets the next focus on it reopen entry mode.
			findViewById(R.id.rlayoutTop).requestFocus();
			this.findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
			this.findViewById(R.id.checkBoxShowName).setVisibility(View.VISIBLE);
	
			btnLocation.setVisibility(View.GONE);
	
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etLocation.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);          //  隐藏软键盘
	
			final String loc = etLocation.getText().toString();
	
			if (!loc.equals(""))
			{
				// Full-width commas become commas and all spaces are removed, so "34.12， 113.45"
				// gives ["34.12", "113.45"]; parts after the second are ignored.
				final String[] arrs = loc.replace("，", ",").trim().replace(" ", "").split(",");
				if (arrs.length < 2) {
					Toast.makeText(this, "抱歉，输入格式有误.", Toast.LENGTH_SHORT).show();
				} else {
					try {
						LatLng p = new LatLng(Double.parseDouble(arrs[0]), Double.parseDouble(arrs[1]));
						
						// Converted with getLocalLatLng, then shown as a temporary site using the
						// bottom info panel.
						fragment.addMapTempSite(fragment.getLocalLatLng(p), layoutInfo, 0);
					} catch (Exception ex) {
						// Reached when either part is not a number.
						Toast.makeText(this, "抱歉，需要十进制WGS84格式.", Toast.LENGTH_SHORT).show();
					}
	
				}
			}
		}
	}

	/**
	 * 保存此坐标
	 */
	public void onClickAddSite(View v) {
	}

	public void onClickShare(View v) {
	}

	private void deleteNow() {
	}

	public void onClickPopMore(View v) {
	}

	@Override
	public String getShareContent() {
		return "测试分享内容。";
	}

	private void onMapLoaded() {
	}

	public void onClickClose(View v) {
		// Returns mtResultCode to the caller.
		this.setResult(mtResultCode);
		this.finish();
	}

	public void onClickPopShowNavClick(View v) {
		this.fragment.startNavi();
	}
	
	public void onClickPopShowShareSite(View v){
		Logger.d("showShareSite......");
		
		// Indeterminate and cancellable; the share callback closes it.
		pd = ProgressDialog.show(MapActivity.this, null, "正在获取分享数据，请稍候...", true, true);
		
		MyOverlayItem item = this.fragment.getCurrentItem();
		
		try
		{
			// Coordinates are converted with BMapUtil.convertToBaidu, and the name falls back to
			// "我的位置" when the marker has no content.
			mShareUrlSearch.requestLocationShareUrl(new LocationShareURLOption().location(BMapUtil.convertToBaidu(new LatLng(item.lat, item.lon))).snippet(item.getLocation()).name(item.content == null?"我的位置":item.content));
		}catch (Exception ex)
		{
			Toast.makeText(MapActivity.this, "获取数据失败，请重试！", Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickPopCopy(View v) {
		// The clicked view must be a TextView; its text is what gets copied.
		final TextView tv = (TextView) v;
		final ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cmb.setText(tv.getText());

		Toast.makeText(MapActivity.this, "经纬度已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 104 is the map-settings result; other codes are ignored.
		switch (requestCode) {

		case 104: {
			if (data == null) break;
			// Request 104 expects "P_MAP_TYPE"; a missing extra throws.
			final IMapActivity.MapType nowMapType = IMapActivity.MapType.valueOf(data.getStringExtra("P_MAP_TYPE"));
			// Only logged here; the fragment can read it from data in changeMapType.
			final int mScaleOption = data.getIntExtra("P_MAP_SCALEOPTION", 1);
			Logger.d("mapType=" + nowMapType.name() + ", scaleOption=" + mScaleOption);
			boolean isChangeFragment = false;
			// 判断是否需要切换地图片段
			switch (nowMapType) {
			case Baidu:
			case BaiduSatellite:
				if (mMapType == IMapActivity.MapType.Baidu || mMapType == IMapActivity.MapType.BaiduSatellite)
				{
					isChangeFragment = false;
				} else {
					isChangeFragment = true;
				}
				break;
			case GoogleSatellite:
			case GoogleTerrain:
			case GoogleMap:
			case Mapnik:
			case CycleMap:
				if (mMapType == IMapActivity.MapType.Baidu || mMapType == IMapActivity.MapType.BaiduSatellite)
				{
					isChangeFragment = true;
				}
				break;
			}
			if (isChangeFragment == true)  {
				// 替换片段
				Logger.d("starting baidu...");
				// A null center keeps the old fragment's center and zoom.
				initMap(null, false);
			} else {
				fragment.changeMapType(data);
			}
		}

		}
	}
	
	@Override
	public void onBackPressed() {
		this.setResult(mtResultCode);
		Logger.d("onBackPressed mtResultCode=" + mtResultCode);
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		sManager.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		sManager.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Releases the share-link search created in onCreate.
		if (null != this.mShareUrlSearch) {
			mShareUrlSearch.destroy();
		}
		sManager.onDestroy(this);
		super.onDestroy();
	}

}
