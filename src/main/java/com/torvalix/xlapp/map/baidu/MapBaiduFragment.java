/*
 * Shows a Baidu map inside a support Fragment and implements IMapActivity on top of it. Markers,
 * track lines, name labels and a target line with a distance label are drawn on the map, and the
 * code also drives the my-location modes and hands off to Baidu navigation. onCreateView reads the
 * values stored by initMap, picks the first camera target and registers the map listeners. After
 * that, callers drive the map through the interface methods. Shared state includes the selected
 * marker mCurItem, the mMarkers list, whose indexes are given to callbacks, and mCurrentMode.
 * setMarkers, setLinePoints and showMarkersName do their work on background threads and report
 * back through mHandler.
 */
package com.torvalix.xlapp.map.baidu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMapTouchListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMap.SnapshotReadyCallback;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.map.IMapActivity;
import com.torvalix.xlapp.map.ISnapshotReadyCallback;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.MapSelectActivity;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.OnClickInterface;
import com.torvalix.xlapp.map.UIControlInterface;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.utils.BMapUtil;
import com.torvalix.xlapp.utils.DensityUtil;
import com.torvalix.xlapp.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

public class MapBaiduFragment extends Fragment implements IMapActivity {
	private static final String TAG = "MapBaiduFragment";
	
	private BaiduMap mBaiduMap;
	private ImageButton btnLoc;
	private ImageButton btnMapType;
	private ImageButton btnZoomin;
	private ImageButton btnZoomout;
	private LineItemizedOverlay liOverlay;
	/**
	 * Holds text overlays made by addNameTextOverlay; once it has entries, showMarkersName only
	 * switches their visibility instead of creating more.
	 */
	private List<Overlay> nameOverlay = new ArrayList<Overlay>();
	/**
	 * Holds every overlay added by addMarker, in the order they were added; a marker's position in
	 * this list is the index handed to markerOnClick and used by navigateSite. clean() sets it to
	 * null.
	 */
	private List<Overlay> mMarkers = new ArrayList<Overlay>();
	private MapView mMapView = null;
	private MyLocationData locData = null;
	private MapType mMapType = MapType.Baidu;
	/**
	 * The selected marker: set by a marker click or addMapTempSite, removed by a map click when
	 * its id is -1, and cleared by removeCurrent.
	 */
	private Marker mCurItem = null;
	private boolean mIsLocation;
	/**
	 * When true, each map status change drags mCurItem to the camera target, and long clicks are
	 * ignored.
	 */
	private boolean isMoveMarker;
	/**
	 * Becomes true once the camera has an initial target; until then, the first location fix
	 * recenters the map.
	 */
	private boolean isFirstLoc = false;
	public MyLocationListenner myListener = new MyLocationListenner();
	private LocationClient mLocClient;
	/**
	 * Cycles NORMAL, FOLLOWING, COMPASS and back through the location button; a drag of more than
	 * 50 px while not in NORMAL drops it back to NORMAL.
	 */
	private MyLocationConfiguration.LocationMode mCurrentMode;
	/**
	 * Applied to the map's scroll gestures only at the end of setLinePoints.
	 */
	private boolean isScroll = true;
	/**
	 * mInitCenter and mInitZoom are set by initMap and read once in onCreateView, so initMap must
	 * be called before the view is created.
	 */
	private LatLng mInitCenter;
	private int mInitZoom = 0;
	private View.OnClickListener mapOnClick;
	private OnClickInterface onMapLongClick;
	private OnClickInterface markerOnClick;
	private OnClickInterface onMapLoaded;
	/**
	 * Passed unchanged to MapSelectActivity as the "mActivityType" extra.
	 */
	private int mActivityType=0;
	/**
	 * The target marker, its line and its distance label are created lazily by setTargetMarker and
	 * drawTargetLine, reused afterwards, and removed together by removeTargetMarker.
	 */
	private Text mTargetText;
	private Polyline mLineTarget;
	private Marker mTargetMarker;
	private View rootView;

	@Override
	public void setActivityType(int type){
		mActivityType = type;
	}
	/**
	 * 构造函数
	 * 
	 * @param type
	 *            地图类型
	 */
	public MapBaiduFragment(MapType type) {
		mMapType = type;
	}
	/**
	 * The no-argument constructor keeps the default MapType.Baidu; the Fragment framework needs a
	 * public no-argument constructor when it recreates fragments.
	 */
	public MapBaiduFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("onCreate..........................");
		super.onCreate(savedInstanceState);
		
		
	}
	
	/**
	 * Looks views up in the inflated rootView, so it only works after onCreateView has assigned
	 * rootView.
	 */
	private View findViewById(int resid){
		return rootView.findViewById(resid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Logger.d("onCreateView..........................");
		
		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.map_baidu, container, false);
		
        btnLoc = (ImageButton)findViewById(R.id.btnLoc);
        btnMapType = (ImageButton)findViewById(R.id.btnMapType);
        btnZoomin = (ImageButton)findViewById(R.id.btnZoomin);
        btnZoomout = (ImageButton)findViewById(R.id.btnZoomout);
		
        btnLoc.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showMyLocationClick(v);
			}
        });
        btnMapType.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSatelliteViewClick(v);
			}
        });
        btnZoomin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				zoomInClick(v);
			}
        });
        btnZoomout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				zoomOutClick(v);
			}
        });
        
        mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// Any map type other than Baidu falls back to the satellite layer.
		if (mMapType == MapType.Baidu) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		} else {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		}
		
		liOverlay = new LineItemizedOverlay(getActivity(),mMapView);
		
		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				if (mapOnClick != null) {
					mapOnClick.onClick(null);
				}
				if (mCurItem != null) {
					if (mCurItem.getExtraInfo().getInt("id") == -1) {
						mCurItem.remove();
						mCurItem = null;
					} else {
						mCurItem.setIcon(MapConstants.getIcons(getCurrentItem().markerStyle));
					}
				}
			}

		});

		mBaiduMap.setOnMarkerClickListener(onMarkerClickListener);

		mBaiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				mBaiduMap.getUiSettings().setCompassEnabled(true);
				mMapView.setScaleControlPosition(new Point(DensityUtil.dip2px(6), DensityUtil.dip2px(105)));
				
				if (onMapLoaded != null) {
					onMapLoaded.onClick(null,-1);
				}

			}
		});
		mBaiduMap.setOnMapTouchListener(new OnMapTouchListener() {
			// sx and sy are listener fields, so the ACTION_DOWN position is still there when
			// ACTION_UP arrives.
			float sx;
			float sy;
			
			@Override
			public void onTouch(MotionEvent ev) {
				// Only tracked in FOLLOWING or COMPASS. Example: down at (100,100) and up at
				// (120,180) gives x=20 and y=80, and since 80 > 50 the mode falls back to NORMAL,
				// which also resets the button and the map rotation.
				if (mCurrentMode != LocationMode.NORMAL) {
					if (ev.getAction()==MotionEvent.ACTION_DOWN) {
						sx = ev.getX();
						sy = ev.getY();
					}else if (ev.getAction()==MotionEvent.ACTION_UP) {
						float x = Math.abs(ev.getX()-sx);
						float y = Math.abs(ev.getY()-sy);
						
						
						Logger.d("setOnMapTouchListener x=" + x + ", y=" + y);
						if (x>50 || y>50) {
							mCurrentMode = LocationMode.NORMAL;
							setLocationState();
						}
					}
				}
			}
		});
		mBaiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus state) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus state) {
			}

			@Override
			public void onMapStatusChange(MapStatus ms) {
				// In move mode the selected marker follows the camera centre, so the user moves
				// the map under a marker that stays in place.
				if (isMoveMarker && mCurItem != null) { 
					mCurItem.setPosition(ms.target);
				}
			}
		});
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener(){
			@Override
			public void onMapLongClick(LatLng p) {
				if (!isMoveMarker){
					if (onMapLongClick!=null){
						MyOverlayItem item = new MyOverlayItem();
						item.latLng = p;
						onMapLongClick.onClick(item,-1);
					}else{
						addMapTempSite(p,null,0);
					}
				}
			}
		});
		
		mMapView.showZoomControls(false);
		
		// Target priority: the initMap centre, then the converted GpsService location, then the
		// converted last known GPS position. If none exists, the current target is kept and
		// isFirstLoc stays false so the first fix can centre the map.
		LatLng p = getMainPoint();
		
		MapStatus.Builder build = new MapStatus.Builder(mBaiduMap.getMapStatus())
											   .zoom(mInitZoom!=0?++mInitZoom:15);
		if (mInitCenter!=null){
			build.target(mInitCenter);
			isFirstLoc = true;
		}else if (p != null) {
			build.target(p);
			isFirstLoc=true;
		}else{
			LatLng p1 = GpsService.getLastKnownLatLng();
			if(p1!=null){
				build.target(getLocalLatLng(p1));
				isFirstLoc = true;
			}
		}
		
		MapStatus mapS = build.build();

		// 设定中心点坐标
		MapStatusUpdate u = MapStatusUpdateFactory
				.newMapStatus(mapS);
		mBaiduMap.setMapStatus(u);
		// Every new view starts in NORMAL mode, whatever mode was in use before.
		mCurrentMode = LocationMode.NORMAL;
		mBaiduMap
				.setMyLocationConfigeration(new MyLocationConfiguration(
						mCurrentMode, true, null));
		
		// The location client is only created when initMap asked for it. It requests bd09ll
		// coordinates, so fixes can go straight to the location layer, and a scan span of 2000
		// means an update every 2 seconds.
		if (mIsLocation) {
			// 开启定位图层
			mBaiduMap.setMyLocationEnabled(true);

			// 定位初始化
			mLocClient = new LocationClient(getActivity().getApplicationContext());
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(2000);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}
		return rootView;
	}
	

	@Override
	public void initMap(boolean isOpenLocation, LatLng center, int z) {
		mIsLocation = isOpenLocation;
		mInitCenter = center;
		mInitZoom = z;
	}

	@Override
	public void setCenter(LatLng p) {
		// A zoom of 0 means "keep the current zoom" in the two-argument form.
		setCenter(p, 0);
	}

	@Override
	public void setCenter(LatLng p, float zoom) {
		// Building from the current status keeps rotation and overlook. A null map, status or
		// point does nothing, and any exception is only logged.
		try{
			if (mBaiduMap != null && mBaiduMap.getMapStatus()!=null && p != null) {
				MapStatus.Builder builder = new MapStatus.Builder(
						mBaiduMap.getMapStatus()).target(p);
				if (zoom != 0) {
					builder.zoom(zoom);
				}
				MapStatusUpdate u = MapStatusUpdateFactory
						.newMapStatus(builder.build());
				mBaiduMap.animateMapStatus(u);
			}
		}catch(Exception e){
			Logger.w("setCenter(LatLng p) error.");
		}
	}

	@Override
	public float getZoom() {
		// Needs onCreateView to have run; mBaiduMap is null before that.
		return mBaiduMap.getMapStatus().zoom;
	}

	@Override
	public LatLng getLocalLatLng(LatLng p) {
		// Applies BMapUtil.convertToBaidu. getMainPoint uses it on GpsService positions and
		// addMarker on item.lat/lon before placing them on the map.
		return BMapUtil.convertToBaidu(p);
	}
	@Override
	public LatLng getLocalLatLngReverse(LatLng p) {
		// Applies BMapUtil.convertBaiduToGPS. getMapCenter and addMapTempSite use it to turn map
		// positions back into the coordinates stored in items.
		return BMapUtil.convertBaiduToGPS(p);
	}
	

	@Override
	public void setOnClickMap(View.OnClickListener l) {
		this.mapOnClick = l;
	}

	@Override
	public void setOnClickMarker(OnClickInterface valueL) {
		markerOnClick = valueL;
	}
	
	@Override
	public void setOnMapLoaded(OnClickInterface valueL) {
		onMapLoaded = valueL;
	}

	@Override
	public void setOnMapLongClick(OnClickInterface valueL) {
		onMapLongClick = valueL;
	}

	@Override
	public Object addMarker(MyOverlayItem item) {
		// Recomputes latLng from item.lat and item.lon, overwriting any latLng already set, so
		// callers must fill lat and lon.
		item.latLng = getLocalLatLng(new LatLng(item.lat,item.lon));
		if (item.marker == null) {
			item.setMarker(MapConstants.getIcons(item.markerStyle));
		}
		// The zIndex equals markerStyle, so markers with a higher style draw above lower ones.
		MarkerOptions ooB = new MarkerOptions().position(item.latLng)
				.icon(item.marker).zIndex(item.markerStyle);

		// The id and the item travel with the marker in its extra info; the click handlers,
		// getCurrentItem and removeMarkers read them back from there.
		Bundle b = new Bundle();
		b.putInt("id", item.id);
		b.putSerializable("item", item);
		ooB.title(item.content);
		ooB.extraInfo(b);
		Overlay marker = mBaiduMap.addOverlay(ooB);
		// Must not run after clean(), which sets mMarkers to null.
		mMarkers.add(marker);
		return marker;
	}

	@Override
	public void removeMarkers(String[] ids) {
		// A single empty id means "remove everything" except items with tempType 0 and the item
		// with id -3. Otherwise a marker is removed when its id matches a given id: ids {"7",""}
		// remove only the marker with id 7, and tempType 0 items are always kept.
		if (ids.length == 1 && ids[0].equals("")) {
			for (Overlay site : mMarkers) {
				 MyOverlayItem item = (MyOverlayItem)site.getExtraInfo().getSerializable("item");
				 if (item.tempType == 0 || item.id == -3) {
					 continue;
				 }
				 // Removed overlays leave the map but stay in mMarkers, so the indexes used by
				 // navigateSite do not change.
				 site.remove();
			}
		} else {
			for (Overlay site : mMarkers) {
				 MyOverlayItem item = (MyOverlayItem)site.getExtraInfo().getSerializable("item");
				 if (item.tempType == 0) {
					 continue;
				 }
				 for (String sid : ids) {
					 if (sid.equals("")) {
						 continue;
					 }
					 if (sid.equals("" + item.id)) {
						 site.remove();
						 break;
					 }
				 }
			}
		}
	}

	@Override
	public void setMarkers(final List<MyOverlayItem> list, final int selId) {
		// Icons are made off the UI thread; each marker is added on the UI thread, which also
		// reads and clears mMarkers. If clean() has run meanwhile, mMarkers is null and the loop
		// stops.
		new Thread() {
			@Override
			public void run() {
				for (final MyOverlayItem item : list) {
					// An icon that is already set is kept; otherwise the item whose id equals
					// selId gets icon style 5 and the rest get their markerStyle icon, so
					// addMarker keeps the icon chosen here.
					if (item.marker == null) {
						BitmapDescriptor ic;
						if (selId == item.id) {
							ic = MapConstants.getIcons(5);
						}else{
							ic = MapConstants.getIcons(item.markerStyle);
						}
						item.setMarker(ic);
					}
					
					if (mMarkers == null) {
						break;
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mMarkers != null) {
								addMarker(item);
							}
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	public void addLinePoint(LatLng p,int type) {
		// liOverlay is null after clean(), and the point is then dropped.
		if (liOverlay!=null) {
			liOverlay.addLinePoint(p, type);
		}
	}

	@Override
	public void setLinePoints(final List<MyOverlayItem> list, final int mid,
			final boolean ismain, final boolean zoomToSpan) {
		// The progress view is shown here on the calling thread; it is hidden again by message 0
		// or 10 on mHandler.
		View progressView = findViewById(R.id.progressBarFrag);
		if (progressView!=null) {
			progressView.setVisibility(View.VISIBLE);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					ArrayList<LatLng> linePoints = new ArrayList<LatLng>();
					LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
					int boundSize = 0;
					for (MyOverlayItem item : list) {
						// "line" items are converted in place, which changes the caller's items,
						// and collected into the current segment.
						if (item.pType.equals("line")) {
							item.latLng = getLocalLatLng(item.latLng);
							linePoints.add(item.latLng);
							// The buffer is handed over in pieces: 12000 "line" points flush at
							// 5000 and 10000, and the last 2000 go out after the loop.
							if (linePoints.size() > 4999) {
								liOverlay
										.setLinePoints(linePoints, mid, ismain);
								linePoints.clear();
							}
						}else if (item.pType.equals("line_e")) {
							item.latLng = getLocalLatLng(item.latLng);
							linePoints.add(item.latLng);
							liOverlay
									.setLinePoints(linePoints, mid, ismain);
							linePoints.clear();
						}else{
							// "start", "end" and "p" become markers with style -1, -2 or the
							// item's own style; any other pType is skipped.
							MyOverlayItem addItem = null;
							if (item.pType.equals("start")) {
								addItem = new MyOverlayItem(item.latLng, "start");
								addItem.content = "起点";
								addItem.markerStyle = -1;
							}else if (item.pType.equals("end")) {
								addItem = new MyOverlayItem(item.latLng, "end");
								addItem.content = "终点";
								addItem.markerStyle = -2;
							}else if (item.pType.equals("p")) {
								addItem = new MyOverlayItem(item.latLng, "p");
								addItem.content = "自定义标记点";
								addItem.markerStyle = item.markerStyle;
							}
							if (addItem != null) {
								addItem.alt = item.alt;
								// This replaces the label set above with item.content; lat and lon
								// are copied so that addMarker can place the marker from them.
								addItem.content = item.content;
								addItem.id = item.id;
								addItem.lat = item.lat;
								addItem.lon = item.lon;
								addItem.mid = item.mid;
								addItem.photoPath = item.photoPath;
								addItem.pType = item.pType;
								addItem.time = item.time;
								addMarker(addItem);
								// Only marker points are counted toward the camera bounds, not
								// line points.
								if (zoomToSpan){
									boundBuilder.include(addItem.latLng);
									boundSize++;
								}
							}
						}
					}
					if (mBaiduMap == null || mMapView == null) {
						return;
					}
					if (zoomToSpan) {
						// With fewer than two marker points, the first and last list entries are
						// added so the bounds still span the data. Example: 100 line points plus
						// one start marker gives boundSize 1, so entries 0 and 99 are included.
						if (boundSize < 2 && list.size()>1) {
							boundBuilder.include(list.get(0).latLng).include(list.get(list.size()-1).latLng);
						}
						LatLngBounds bounds = boundBuilder.build();
						MapStatusUpdate u = MapStatusUpdateFactory
								.newLatLngBounds(bounds);
						mBaiduMap.animateMapStatus(u, 1000);
					}
					// Flushes what is left after the last "line_e" or 5000-point flush; the list
					// may be empty.
					liOverlay.setLinePoints(linePoints, mid, ismain);
					mBaiduMap.getUiSettings().setScrollGesturesEnabled(isScroll);
					
					// Message 0 hides the progress view; any exception sends message 10, which
					// shows a toast and then hides it too.
					mHandler.sendEmptyMessage(0);
				} catch (Exception ex) {
					Logger.w("Activity is exit!",ex);
					mHandler.sendMessage(mHandler.obtainMessage(10,
							"地图加载失败"));
				}
			}
		}.start();
	}

	@Override
	public void setScrollEnable(boolean isScroll) {
		this.isScroll = isScroll;
	}

	@Override
	public void clean() {
		if (liOverlay != null) {

		}
		if (mMarkers != null) {
			mMarkers.clear();
			mMarkers = null;
		}
		liOverlay = null;

		Logger.d("clean.......");
	}

	@Override
	public void snapshot(final ISnapshotReadyCallback callback) {
		// The bitmap is passed straight to the caller's callback when the SDK reports it ready.
		mBaiduMap.snapshot(new SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap bmp) {
				callback.onSnapshotReady(bmp);
			}
		});
	}

	@Override
	public void openDistance() {
	}

	@Override
	public String getDistanceShareString() {
		return "";
	}

	@Override
	public void showMarkersName(final boolean check) {
		new Thread() {
			@Override
			public void run() {
				// The first call with check true creates a label for each titled marker; the check
				// on i stops at the 301st marker, so 350 markers give 300 labels and a toast.
				// Every other call only shows or hides the labels that already exist.
				if (nameOverlay.size() == 0 && check) {
					int i = 0;
					for (Overlay site : mMarkers) {
						i++;
						if (i > 300) {
							mHandler.sendMessage(mHandler.obtainMessage(
									10, "抱歉，内存不足，无法全部显示！。"));
							return;
						}
						Marker mo = (Marker) site;
						if (mo.getTitle() != null){
							addNameTextOverlay(mo.getTitle(),mo.getPosition());
						}
					}
				}else {
					for (Overlay o : nameOverlay) {
						o.setVisible(check);
					}
				}
				
			}
		}.start();
	}

	@Override
	public void addNameTextOverlay(String text, LatLng latLng) {
		// Recording the overlay lets showMarkersName switch its visibility later.
		nameOverlay.add(addTextOverlay(text,latLng));
	}

	@Override
	public void invalidate() {
	}

	@Override
	public MyOverlayItem getCurrentItem() {
		MyOverlayItem item = null;
		if (mCurItem != null) {
			item = (MyOverlayItem) (mCurItem.getExtraInfo().get("item"));
			item.latLng = mCurItem.getPosition();
		}
		return item;
	}

	@Override
	public void setCurrentPosition(LatLng positon) {
		// The marker moves first, so the item read back already has positon as its latLng.
		if (this.mCurItem != null) {
			this.mCurItem.setPosition(positon);
			MyOverlayItem item = getCurrentItem();
			if (item != null) {
				item.latLng = positon;
			}
		}
	}

	@Override
	public void updateCurrent(MyOverlayItem item) {
		if (mCurItem != null) {
			mCurItem.setIcon(MapConstants.getIcons(item.markerStyle));

			mCurItem.getExtraInfo().putInt("id", item.id);
			mCurItem.getExtraInfo().putSerializable("item", item);
		}
	}

	@Override
	public void removeCurrent() {
		if (mCurItem != null) {
			mCurItem.remove();
			mCurItem = null;
		}
	}

	@Override
	public LatLng getMainPoint() {
		// Reads the position shared by GpsService and converts it; returns null until that service
		// has a location.
		if (GpsService.location != null) {
			LatLng gp = new LatLng(GpsService.location.getLatitude(), GpsService.location.getLongitude());
			return getLocalLatLng(gp);
		} else {
			return null;
		}
	}
	@Override
	public void setIsMoveMarker(boolean isMove) {
		isMoveMarker = isMove;

	}

	@Override
	public boolean getIsMoveMarker() {
		return isMoveMarker;
	}
	@Override
	public void setLocationModeIsFollowing(boolean isFollow) {
		if (isFollow) {
			mCurrentMode = LocationMode.FOLLOWING;
		}else {
			mCurrentMode = LocationMode.NORMAL;
		}
		setLocationState();
	}
	@Override
	public int getLineCount() {
		return this.liOverlay != null ? this.liOverlay.getLineCount() : 0;
	}

	@Override
	public void removeMarker(Object item) {
	}

	@Override
	public void updateMarker(Object marker, MyOverlayItem item) {
	}

	@Override
	public void sosMarker(MyOverlayItem mi) {
		
	}

	@Override
	public void removeLine(int lineId) {
		
	}

	@Override
	public void removeLineAll() {
		
	}

	@Override
	public void removeMarkerAll() {
		
	}
	@Override
	public void resetLine(boolean isNewLine) {
		if (this.liOverlay != null) {
			this.liOverlay.reset(isNewLine);
		}
	}

	@Override
	public void drawTargetLine() {
		// Needs both a target marker and a GPS position. The polyline and text overlays are
		// created once and then only updated.
		if (mTargetMarker!=null && this.getMainPoint()!=null){
			List<LatLng> ls = new ArrayList<LatLng>();
			ls.add(mTargetMarker.getPosition());
			ls.add(this.getMainPoint());
			if (mLineTarget==null){
		        OverlayOptions ooPolyline = new PolylineOptions().width(4)
		        		.color(MapConstants.colorLine).points(ls);
			    mLineTarget = (Polyline) mBaiduMap.addOverlay(ooPolyline);
			    
			}else{
				mLineTarget.setPoints(ls);
			}
			LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
			boundBuilder.include(ls.get(0)).include(ls.get(1));
			
			LatLngBounds bounds = boundBuilder.build();
			// The label sits at the centre of the box around both points. Example: 12345.6 m
			// becomes 12.3456 km, which is passed to nround with two decimals.
			LatLng tp = bounds.getCenter();
			double kmi = DistanceUtil.getDistance(ls.get(0), ls.get(1));
			kmi = StringTools.nround(kmi/1000, 2);
			String tarText = kmi + " km";
			if (mTargetText==null){
				OverlayOptions ooText = new TextOptions().bgColor(0xAA33A200)
                        .fontSize(DensityUtil.dip2px(14)).fontColor(0xEEFFFFFF)
                        .text(tarText).position(tp);
			    mTargetText = (Text) mBaiduMap.addOverlay(ooText);
			}else{
				mTargetText.setText(tarText);
				mTargetText.setPosition(tp);
			}
			
		}else{
			Logger.d("drawTargetLine return mTargetMarker=" + mTargetMarker + ",getMainPoint()=" + this.getMainPoint());
		}
	}
	
	@Override
	public void setTargetMarker(MyOverlayItem marker) {
		// The first call goes through addMarker, so the marker is placed from lat and lon and also
		// enters mMarkers. Later calls move it to marker.latLng and swap its item and title but
		// keep its icon.
		if (mTargetMarker == null) {
			mTargetMarker = (Marker)this.addMarker(marker);
		} else {
			mTargetMarker.setPosition(marker.latLng);
			mTargetMarker.getExtraInfo().putSerializable("item", marker);
			mTargetMarker.setTitle(marker.content);
		}
		this.drawTargetLine();
	}

	@Override
	public void removeTargetMarker() {
		// Each of the three overlays is removed on its own, so any of them may already be null.
		if (mTargetMarker != null) {
			mTargetMarker.remove();
			mTargetMarker = null;
		}
		
		if (mLineTarget != null){
			mLineTarget.remove();
			mLineTarget = null;
		}
		
		if (mTargetText!=null){
			mTargetText.remove();
			mTargetText=null;
		}
	}

	@Override
	public void startNavi() {
		// No location, or a latitude of exactly 0.0, is taken to mean there is no fix yet.
		if (GpsService.location == null || GpsService.location.getLatitude()==0.0) {
			Toast.makeText(getActivity(), "正在定位...请稍候再试.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mCurItem == null) {
			Toast.makeText(getActivity(), "抱歉，请选择导航目的地.", Toast.LENGTH_SHORT).show();
			return;
		}
    	// The start point comes from the last Baidu location fix, so it is already in Baidu
    	// coordinates. locData is only set when location was enabled and a fix has arrived;
    	// until then the GPS service's position, converted the same way, is used.
    	final LatLng pt1 = locData != null ? new LatLng(locData.latitude, locData.longitude) : getMainPoint();
    	final LatLng pt2 = mCurItem.getPosition();
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择导航方式");
		String[]nMenu = { "百度地图手机导航", "网页导航" };
		builder.setItems(nMenu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startNavi(pt1,pt2);
				}else{
					startWebNavi(pt1,pt2);
				}
			}
		}).setNegativeButton("取消",null);
		builder.create().show();
	}
	
	
	/**
	 * 显示与百度地图客户端相同的导航过程
	 */
	private void startNavi(LatLng pt1, LatLng pt2) {

		NaviParaOption para = new NaviParaOption().startPoint(pt1)
				.endPoint(pt2).startName("当前位置").endName("标记位置");
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, getActivity());
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							OpenClientUtil
									.getLatestBaiduMapApp(getActivity());
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch(Exception e){
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage("没有指定导航目标位置，请重试！");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * 启动网页导航
	 */
	private void startWebNavi(LatLng pt1, LatLng pt2) {
		// Opens the route on the Baidu Map web page; no exception is caught here.
		NaviParaOption para = new NaviParaOption().startPoint(pt1)
				.endPoint(pt2).startName("线路起点").endName("线路终点");
		BaiduMapNavigation.openWebBaiduMapNavi(para, getActivity());
	}

	/**
	 * Returns the overlay so the caller can keep it and switch its visibility later.
	 */
	private Overlay addTextOverlay(String content, LatLng p) {

		OverlayOptions ooText = new TextOptions()
				.bgColor(0x33FFFF00).fontSize(DensityUtil.dip2px(14)).fontColor(0xEE2C2255)
				.text(content).position(p);
		return mBaiduMap.addOverlay(ooText);
	}

	private void zoomInClick(View v) {
		MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();

		mBaiduMap.animateMapStatus(u);
		
		// The zoom read here is written to the default SharedPreferences under P_ZOOM_LEVEL;
		// commit writes it synchronously.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.edit().putFloat(MapConstants.P_ZOOM_LEVEL, mBaiduMap.getMapStatus().zoom)
				.commit();
	}

	private void zoomOutClick(View v) {
		MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
		mBaiduMap.animateMapStatus(u);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.edit().putFloat(MapConstants.P_ZOOM_LEVEL, mBaiduMap.getMapStatus().zoom)
				.commit();
	}

	/**
	 * The request goes through the hosting activity, so the result arrives in that activity's
	 * onActivityResult, not in this fragment.
	 */
	private void showSatelliteViewClick(View v) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), MapSelectActivity.class);
		intent.putExtra("mActivityType", mActivityType);
		getActivity().startActivityForResult(intent , 104);
	}

	private void showMyLocationClick(View v) {
		// The mode must change before setLocationState applies it to the button and the map.
		changeLocationState();
		setLocationState();
	}

	/**
	 * Sets the button icon and padding for each mode (2dp when following or in compass mode, 6dp
	 * in normal mode). NORMAL also resets overlook and rotation to 0, then the mode is applied to
	 * the location layer.
	 */
	private void setLocationState() {
		int px = 0;
		switch (mCurrentMode) {
		
		case FOLLOWING:
			px = DensityUtil.dip2px(2);
			btnLoc.setImageResource(R.drawable.main_icon_follow);
			break;
		case NORMAL:
			px = DensityUtil.dip2px(6);
			btnLoc.setImageResource(R.drawable.main_icon_location);
			MapStatus ms = new MapStatus.Builder(mBaiduMap.getMapStatus())
					.overlook(0).rotate(0).build();
			MapStatusUpdate u = MapStatusUpdateFactory
					.newMapStatus(ms);
			mBaiduMap.setMapStatus(u);
			break;
		case COMPASS:
			px = DensityUtil.dip2px(2);
			btnLoc.setImageResource(R.drawable.main_icon_compass);
			break;
		default:
			break;
		}
		
		mBaiduMap
				.setMyLocationConfigeration(new MyLocationConfiguration(
						mCurrentMode, true, null));
		
		btnLoc.setPadding(px, px, px, px);
	}

	private void changeLocationState() {
		// Order: NORMAL to FOLLOWING to COMPASS to NORMAL.
		switch (mCurrentMode) {
		case FOLLOWING:
			mCurrentMode = LocationMode.COMPASS;
			break;
		case NORMAL:
			mCurrentMode = LocationMode.FOLLOWING;
			break;
		case COMPASS:
			mCurrentMode = LocationMode.NORMAL;
			break;
		default:
			break;
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			try {
				locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(location.getDirection())
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();

				
				mBaiduMap.setMyLocationData(locData);
				if (!isFirstLoc) {
					setCenter(new LatLng(location.getLatitude(), location
							.getLongitude()));
					isFirstLoc = true;
				}
			} catch (Exception e) {
				Logger.e("BDLocationListener onReceiveLocation error.",e);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * Restores the previous selection's icon and then highlights the tapped marker with icon style
	 * 5. It also centres the map and reports the item with its index in mMarkers, which is -1 if
	 * the marker is not in the list. Returning true marks the click as handled.
	 */
	private OnMarkerClickListener onMarkerClickListener = new OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker curMarker) {

			if (mCurItem != null) {
				MyOverlayItem item = (MyOverlayItem) mCurItem.getExtraInfo().get("item");
				mCurItem.setIcon(MapConstants.getIcons(item.markerStyle));
			}

			mCurItem = curMarker;
			curMarker.setIcon(MapConstants.getIcons(5));
			setCenter(curMarker.getPosition());
			if (markerOnClick != null) {
				markerOnClick.onClick((MyOverlayItem)curMarker.getExtraInfo().get("item"),mMarkers.indexOf(curMarker));
			}
			return true;
		}

	};

	@Override
	public void addMapTempSite(LatLng p,View layoutInfo,int type) {
		// A temporary site (id -1, removed again by a map click) becomes the current item.
		MyOverlayItem item = new MyOverlayItem();
		// p is in map coordinates. It is converted back and rounded to six decimals, and addMarker
		// converts it again to place the marker.
		LatLng gps = getLocalLatLngReverse(p);
		item.id = -1;
		item.lat = StringTools.nround(gps.latitude, 6);
		item.lon = StringTools.nround(gps.longitude, 6);
		mCurItem = (Marker) addMarker(item);
		setCenter(mCurItem.getPosition());
		if (layoutInfo != null) {
			((TextView) layoutInfo.findViewById(R.id.popLocation)).setText(item.lat + "," + item.lon);
			layoutInfo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setLayBtnsPadding(int px) {
		// Sets only the bottom padding of the button bar; the other sides become 0.
		View v = findViewById(R.id.layBtns);
		v.setPadding(0, 0, 0, px);
		
	}

	@Override
	public void addLineMarker(int id, MyOverlayItem marker) {
		
	}

	@Override
	public void setOnUIControls(UIControlInterface value) {
		
	}

	@Override
	public void navigateSite(int type, int idx) {
		// idx -1 does nothing. Type 0 steps back and any other type steps forward, wrapping
		// around: with 5 markers, idx 0 and type 0 give 4, and idx 4 and type 1 give 0.
		Logger.d("index=" + idx);
		if (idx!=-1){
			int i = 0;
			if (type==0) {
				i = idx - 1;
				if (i<0) {
					i = mMarkers.size() -1;
				}
			}else{
				i = idx + 1;
				if (i > mMarkers.size() - 1) {
					i = 0;
				}
			}
			// Reuses the marker click listener, so highlighting, centring and the callback behave
			// as for a tap.
			onMarkerClickListener.onMarkerClick((Marker)mMarkers.get(i));
		}
	}
	@Override
	public void onPause() {
		// The MapView has to follow the fragment's pause and resume, and mMapView is null if the
		// view was never created.
		super.onPause();
		if (mMapView!=null){
			mMapView.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (mMapView!=null){
			mMapView.onResume();
		}
	}
	@Override
	public void onDestroy(){
		// Order: drop references, stop location updates, remove all overlays, destroy the MapView,
		// then let the Fragment finish.
		Logger.d("MapBaiduFragment onDestroy");
		clean();
		
		if (mLocClient != null) {
			mLocClient.stop();
		}
		if (mBaiduMap != null) {
			mBaiduMap.clear();
		}
		if (mMapView!=null){
			mMapView.onDestroy();
		}
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void setButtonVisible(int visibilityMap, int visibilityLoc) {
		// Takes View visibility constants; calling it before onCreateView fails because the
		// buttons are still null.
		this.btnMapType.setVisibility(visibilityMap);
		this.btnLoc.setVisibility(visibilityLoc);
	}
	
	@Override
	public LatLng getMapCenter() {
		// Returns the camera target converted back with getLocalLatLngReverse.
		return getLocalLatLngReverse(mBaiduMap.getMapStatus().target);
	}
	@Override
	public void changeMapType(Intent data) {
		// "P_MAP_TYPE" must hold a MapType constant name; Enum.valueOf throws on an unknown or
		// null name. Any value other than Baidu selects satellite.
		MapType nowMapType = MapType.valueOf(data.getStringExtra("P_MAP_TYPE"));
		if (nowMapType == MapType.Baidu) {
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		}else{
			mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		}
		mMapType = nowMapType;
	}
	
	/**
	 * A Handler made with no arguments is bound to the looper of the thread that creates the
	 * fragment. That is why background threads post marker adds and progress updates here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 hides the progress view. Message 10 shows its String as a toast when the
			// fragment is still attached, then sends 0 so the progress view is hidden as well.
			if (msg.what == 0) {
				View progressView = findViewById(R.id.progressBarFrag);
				if (progressView!=null) {
					progressView.setVisibility(View.GONE);
				}
			}else if (msg.what == 10) {
				if (MapBaiduFragment.this.getActivity()!=null){
					Toast.makeText(MapBaiduFragment.this.getActivity(),(String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				mHandler.sendEmptyMessage(0);
			}
		}
	};
}
