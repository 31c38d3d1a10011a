/*
 * Shows an offline map in an OpenMapFragment and can put one of four things on it: a marker at a
 * passed latitude/longitude, an SOS position, a KML file, or offline mode. Which one is decided in
 * the map-loaded callback that initMap registers. KML paths collect in kmlPaths, from the "path"
 * extra or from result 201. They are drawn on a background thread, and ImportDataTask imports them
 * as one comma-joined string. A district search moves the map to a city's centre, and tapping a
 * marker fills the bottom info panel. initMap builds a new fragment on each call, so every
 * callback is registered again and the fragment field always points at the newest map.
 */
package com.torvalix.xlapp.map.openmap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.mapapi.search.district.DistrictSearch;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.map.IMapActivity;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.OnClickInterface;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.utils.BMapUtil;
import com.torvalix.xlapp.utils.DensityUtil;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.KmlManager;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图选择界面
 *
 */
public class OffLineSelectorActivity extends FragmentActivity {
	private static final String TAG = "OffLineSelectorActivity";
	
	private OpenMapFragment fragment;
	private IMapActivity.MapType mMapType;
	private Button btnImport;
	/**
	 * Paths that are drawn on the map and waiting to be imported; the import button label shows
	 * how many there are.
	 */
	private List<String> kmlPaths = new ArrayList<String>();
	LinearLayout laySearch;
    EditText txtSearch;
    private View layoutInfo;
    private CustomNavBar titleBar;
    private SOSMessageModel sosModel;
	
	/**
	 * A value of 0 means "not given": the map-loaded callback adds a marker only when both are
	 * non-zero, so lat 0 with lon 120 shows no marker.
	 */
	double mLat = 0;
    double mLon = 0;
    /**
     * Becomes the marker's mid, which the marker-tap handler looks up as a member number.
     */
    private int senderId;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_selector_activity);
		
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
		layoutInfo = findViewById(R.id.rlayoutButtom);
		btnImport = (Button)findViewById(R.id.btnImport);
		if (getIntent() != null) {
			mLat = getIntent().getDoubleExtra("lat", 0);
			mLon = getIntent().getDoubleExtra("lon", 0);
			senderId = getIntent().getIntExtra("senderId", 0);
            sosModel = (SOSMessageModel)getIntent().getSerializableExtra("sosModel");
			// A "path" extra wins over lat/lon for the title, but the marker logic still checks
			// lat/lon first when the map has loaded.
			if (getIntent().getStringExtra("path") != null) {
				// 显示kml文件
				String kmlPath = getIntent().getStringExtra("path");
				Logger.d("kmlPath=" + kmlPath);
				if (kmlPath != null) {
					((TextView) findViewById(R.id.txtTitle)).setText(R.string.offline_selector_activity_0);
					findViewById(R.id.layImport).setVisibility(View.VISIBLE);
					// Only the first entry of this list is drawn when the map loads.
					kmlPaths.add(kmlPath);
					btnImport.setText(R.string.offline_selector_activity_1);
				}
				titleBar.setCenterText(this.getString(R.string.offline_selector_activity_2));
			}else if (mLat!=0&&mLon!=0) {
	            titleBar.setCenterText(this.getString(R.string.offline_selector_activity_3));
	        }
		}
		// On this first call fragment is still null, so the map starts with a null centre and zoom
		// 0; a missing mapType falls back to GoogleSatellite.
		initMap(null,getIntent().getStringExtra("mapType"));
		

		mDistrictSearch = DistrictSearch.newInstance();
		// 创建DistricSearch实例
		// 创建搜索监听器
		OnGetDistricSearchResultListener poiListener = new OnGetDistricSearchResultListener() {

			public void onGetDistrictResult(DistrictResult result){
				Logger.d("name=" + result.getCityName() + ",code=" + result.getCityCode());
				LatLng pt = result.getCenterPt();
				if (pt != null) {
					Logger.d("latitude="+ pt.latitude+",longitude="+pt.longitude);
					// The search returns Baidu coordinates, which are converted to GPS and then to
					// the fragment's own coordinates before centring at zoom 14.
					LatLng blatlng = BMapUtil.convertBaiduToGPS(new LatLng(pt.latitude, pt.longitude));
					fragment.setCenter(fragment.getLocalLatLng(blatlng), 14f);
					
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				}else {
					// A null centre point means no district matched the typed name.
					Toast.makeText(OffLineSelectorActivity.this, R.string.input_city_name_tips, Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		mDistrictSearch.setOnDistrictSearchListener(poiListener);
	}
	
    DistrictSearch mDistrictSearch;
	/**
	 * Sends whatever is typed, even an empty string; the result arrives later in the listener set
	 * up in onCreate.
	 */
	public void onClickSearch(View v){
		String key = txtSearch.getText().toString();
		mDistrictSearch.searchDistrict(new DistrictSearchOption().cityName(key));
	}

	/**
	 *	初始化地图，在选择,修改地图时调用此方法
	 */
	public void initMap(LatLng center, String mapType) {
		
		// When there is no centre and a map already exists, its current centre and zoom (cut to an
		// int) are kept, so switching map type leaves the view where it was.
		int zoom = 0;
		if (center == null && fragment != null ) {
			center = fragment.getMapCenter();
			zoom = (int)fragment.getZoom();
		}
		Logger.d("mapName=" + mapType);
		if (mapType == null) {
			mMapType = IMapActivity.MapType.GoogleSatellite;
		}
		else {
			// valueOf throws IllegalArgumentException for a name that is not a MapType constant.
			mMapType = IMapActivity.MapType.valueOf(mapType);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Each call makes a new fragment and replace() drops the old one; commitAllowingStateLoss
		// lets this run even after the state has been saved, for example from onActivityResult.
		fragment = OpenMapFragment.newInstance(mMapType);
		fragment.initMap(true,fragment.getLocalLatLng(center),zoom);
		fragmentManager.beginTransaction().replace(R.id.fragment1, fragment).commitAllowingStateLoss();
		// Order of priority: lat/lon marker, then SOS marker, then the first KML path, and if none
		// of these applies, offline mode.
		fragment.setOnMapLoaded(new OnClickInterface() {

			public void onClick(MyOverlayItem item, int index) {
				Logger.d("fragment.setOnMapLoaded onClick............");
				if (mLat != 0 && mLon != 0) {
					MyOverlayItem myo = new MyOverlayItem();
					myo.lat = mLat;
					myo.lon = mLon;
					myo.mid = senderId;
					myo.id = 1;
					fragment.addMarker(myo);
					fragment.setCenter(myo.latLng);
				}else if (sosModel!=null) {
                    MyOverlayItem myo = new MyOverlayItem();
                    myo.lat = sosModel.getLatitude();
                    myo.lon = sosModel.getLongitude();
                    myo.mid = 1;
                    myo.id = 1;
                    myo.markerStyle = 4;
                    fragment.addMarker(myo);
                    fragment.setCenter(myo.latLng);
                    titleBar.setCenterText("查看SOS位置");
                }else if (kmlPaths.size() > 0) {
					showkml(new String[]{kmlPaths.get(0)});
				}else {
					fragment.openOfflineMode(true,false);
				}
			}
		});
		fragment.setOnClickMap(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLayoutInfo();
			}
		});
        fragment.setOnClickMarker(new OnClickInterface() {
            public void onClick(final MyOverlayItem item, int index) {
                Logger.d("marker inexe=" + index);
                
                // The panel views are filled in fresh on each tap, and the send button is always
                // hidden.
                ImageView ivPhoto = (ImageView)layoutInfo.findViewById(R.id.imgPhoto);
                TextView popTitle = (TextView)layoutInfo.findViewById(R.id.popTitle);
                TextView popData = (TextView)layoutInfo.findViewById(R.id.popData);
                TextView popTime = (TextView)layoutInfo.findViewById(R.id.popTime);
                TextView popLen = (TextView)layoutInfo.findViewById(R.id.popLen);
                layoutInfo.findViewById(R.id.btnSend).setVisibility(View.GONE);
                // When an SOS model is present, the panel shows SOS data for any marker tapped,
                // with coordinates rounded to 6 decimals.
                if (sosModel != null) {
                    ivPhoto.setImageResource(R.drawable.chat_sos_msg);
                    popTitle.setText(R.string.offline_selector_activity_4);
                    popData.setText("Lat:" + StringTools.nround(sosModel.getLatitude(), 6));
                    popTime.setText("Lon:" + StringTools.nround(sosModel.getLongitude(), 6));
                }else {
                    MemberInfoDBHelper mbd = new MemberInfoDBHelper(OffLineSelectorActivity.this);
                    try {
                        // If no member matches mid, the title and data keep the text from the
                        // previous tap, but the time is still updated.
                        MemberInfoModel mim = mbd.getMemberByMemberNo(item.mid + "");
                        if (mim != null) {
                            Logger.d("item.mid="+ item.mid);
                            popTitle.setText(mim.getNickname());
                            popData.setText(mim.getGender() + " " +  mim.getAge() + "岁");
                            ImageUtils.getInstance(OffLineSelectorActivity.this).displayMemberHeaderPic(ivPhoto, mim.getHeaderPic());
                        }
                        popTime.setText(item.time);
                    } catch (DbException e) {
                        Logger.e( "根据用户编号查询当前资料错误.", e);
                    }
                }
                // 展示距离自己距离
                Location p2 = new Location("gps");
                p2.setLatitude(item.lat);
                p2.setLongitude(item.lon);
                // distanceTo gives metres, so dividing by 1000 and rounding to 2 decimals turns
                // 1234.5 m into 1.23 KM; it is measured from the position held in
                // GpsService.location.
                double kmi = StringTools.nround(GpsService.location.distanceTo(p2)/1000f, 2);
                popLen.setText(getString(R.string.offline_selector_activity_5) + kmi + " KM");
                openLayoutInfo();
            }
        });
        
	}
	/**
	 * Raises the fragment's button padding to 120dp so the buttons sit above the visible panel;
	 * closeLayoutInfo sets it back to 20dp.
	 */
	private void openLayoutInfo() {
	    layoutInfo.setVisibility(View.VISIBLE);
        fragment.setLayBtnsPadding(DensityUtil.dip2px(120f));
    }
    
	protected void closeLayoutInfo() {
	    // Padding changes only when the panel is open, so repeated taps on the map do nothing
	    // extra.
	    if (layoutInfo.getVisibility() == View.VISIBLE) {
	        layoutInfo.setVisibility(View.GONE);
	        fragment.setLayBtnsPadding(DensityUtil.dip2px(20f));
        }
        
    }
	public void onClickClose(View v) {
		finish();
	}
	public void onClickImport(View v) {
		if (kmlPaths.size() == 0) {
			Toast.makeText(this, R.string.offline_selector_activity_6, Toast.LENGTH_SHORT).show();
		}else {
			// Joining [a.kml, b.kml] gives "a.kml,b.kml,". The trailing empty piece is dropped by
			// split or skipped in doInBackground.
			String files = "";
			for (String s : kmlPaths) {
				files+=s + ",";
			}
			Logger.d("onClickImport files=" + files);
			new ImportDataTask().execute(files);
		}
	}
	public void onClickOpen(View v) {
	}
	/**
	 * Removes the drawn KML and the pending list, and resets the button count to 0.
	 */
	public void onClickClean(View v) {
		fragment.clearLoadKml();
		kmlPaths.clear();
		btnImport.setText("导入工具箱("+kmlPaths.size()+")");
	}

	/**
	 * Loads each non-empty path one after another on a new thread, so reading files stays off the
	 * UI thread.
	 */
	private void showkml(final String[] arrs) {
		new Thread(){
			public void run() {
				for (String kml : arrs) {
					if (kml != null && !kml.equals("")) {
						fragment.loadKmlFile(kml);
					}
				}
			};
		}.start();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		if (resultCode == RESULT_OK) {
			// Result 201 carries comma-separated file paths. "a.kml,,b.kml" adds two paths, and
			// showkml skips the empty piece as well.
			if (requestCode == 201) {
				String files = data.getStringExtra("files");
				if (files != null && files.length() > 0) {
					String[] arrs = files.split(",");
					for (String f : arrs) {
						if (!f.equals(""))
							kmlPaths.add(f);
					}
					showkml(arrs);
					btnImport.setText("导入工具箱("+kmlPaths.size()+")");
				}
			}else if (data.getComponent() != null) {
				startActivity(data);
			}else {
				String type = data.getStringExtra("mapType");
				mMapType = IMapActivity.MapType.valueOf(type);
				initMap(null,type);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cleans up the fragment's offline state and releases the district search before the
		// activity goes away.
		if (fragment != null) {
			fragment.clearOffline();
		}
		if (mDistrictSearch != null) {
			mDistrictSearch.destroy();
		}

		super.onDestroy();
	}

    /*
     * 导入KML文件
     */
    private class ImportDataTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The dialog is also handed to KmlManager for the import.
         */
        private ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            pd = ProgressDialog.show(OffLineSelectorActivity.this, null, OffLineSelectorActivity.this.getString(R.string.offline_selector_activity_7), true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts as true, so input with no non-empty path counts as success; the loop stops at
            // the first failed file and does not try the later ones.
            boolean ret = true;
            String files = "";
            if(params != null && params.length > 0){
                files = params[0];
            }
            String[] arrs = files.split(",");
            KmlManager kmlManager = new KmlManager(OffLineSelectorActivity.this, pd);
            for (String f : arrs) {
                if (!f.equals("")) {
                    ret = kmlManager.importKML(f);
                    Logger.d("ImportDataTask f=" + f + ", ret=" + ret);
                    if (!ret) {
                        break;
                    }
                }
            }
            return ret;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (pd != null){
                pd.dismiss();
            }
            // On success the list is cleared so the same files are not imported again; on failure
            // it is kept so the import can be retried.
            if(result){
                Toast.makeText(OffLineSelectorActivity.this, R.string.offline_selector_activity_8, Toast.LENGTH_LONG).show();
                kmlPaths.clear();
                btnImport.setText("导入工具箱("+kmlPaths.size()+")");
            }else {
                Toast.makeText(OffLineSelectorActivity.this, R.string.offline_selector_activity_9, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with onPause below.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
