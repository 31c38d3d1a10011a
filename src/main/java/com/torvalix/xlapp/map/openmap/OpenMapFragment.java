/*
 * Shows an osmdroid map in a support Fragment and serves the app's map interface with it: markers,
 * polylines kept by id, a target line with a distance label, location following, map type
 * switching, offline tile download and KML display. newInstance stores the arguments that onCreate
 * reads. onCreateView then builds the views, the tile provider and the overlays, and centres the
 * map from initMap, the GPS fix or the last known point. For the three Google types, points go
 * through GpsCorrect on the way in (getLocalLatLng) and back out (getLocalLatLngReverse), and
 * resetPoints re-projects markers and lines when the type changes. setLinePoints works on a worker
 * thread and hands its results to mHandler, whose message 0 hides the progress view and zooms to
 * or back from the markers' span.
 */
package com.torvalix.xlapp.map.openmap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.torvalix.xlapp.map.OffLineManagerActivity;
import com.torvalix.xlapp.map.OnClickInterface;
import com.torvalix.xlapp.map.UIControlInterface;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.utils.BMapUtil;
import com.torvalix.xlapp.utils.DensityUtil;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.view.CustomDialog;
import com.umeng.scrshot.adapter.UMBaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.modules.SqliteArchiveTileWriter;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class OpenMapFragment extends Fragment implements IMapActivity,OpenStreetMapConstants
{
	private static final String TAG = "OpenMapFragment";
	/**
	 * Current tile type. It starts as GoogleSatellite, is replaced in onCreate from the arguments,
	 * and resetPoints switches it when the user picks another type.
	 */
	private MapType mMapType = MapType.GoogleSatellite;
	/**
	 * The Google tile sources are static, so every instance shares them. getTileSource builds each
	 * one on first use and rebuilds it when the clamped density changes.
	 */
	private static OnlineTileSourceBase ms_googleSatellite;
	private static OnlineTileSourceBase ms_googleTerrain;
	private static OnlineTileSourceBase ms_googleMap;
	/**
	 * Picks the hl parameter of the Google tile URLs: zh-CN when true, en-US otherwise. onCreate
	 * sets it from the device locale.
	 */
	private boolean isZh=true;
	
	/**
	 * Copies latitude and longitude only. No coordinate correction happens here; getLocalLatLng
	 * and getLocalLatLngReverse do that.
	 */
	public static LatLng toLatLng(final IGeoPoint pt) {
		LatLng to = new LatLng(pt.getLatitude(),pt.getLongitude());
		return to;
	}

	public static GeoPoint toGeoPoint(final LatLng pt) {
		GeoPoint to;
		to = new GeoPoint(pt.latitude,pt.longitude);
		return to;
	}

	/**
	 * Defaults: data connection on, no cache file, zoom limited to the range 1 to 19.
	 */
	public static OpenMapFragment newInstance(MapType mapType) {
		return newInstance(mapType, true,"",19,1);
	}

	/**
	 * The values travel in the arguments Bundle and are read back in onCreate. The map type is
	 * stored with toString and restored with MapType.valueOf, so its text must match a constant
	 * name.
	 */
	public static OpenMapFragment newInstance(MapType mapType, boolean useDataConnection,String cacheFileName,int zoomMax,int zoomMin) {
		final OpenMapFragment fragment = new OpenMapFragment();
		final Bundle args = new Bundle();
		args.putString("mapType", mapType.toString());
		args.putString("cacheFileName", cacheFileName);
		args.putBoolean("useDataConnection", useDataConnection);
		args.putInt("zoomMax", zoomMax);
		args.putInt("zoomMin", zoomMin);
		fragment.setArguments(args);
		return fragment;
	}

	private View rootView;
	private MapView mMapView = null;
	@SuppressLint("UseSparseArrays") 
	private Map<Integer, PolylineOverlay> mPolylines = new HashMap<Integer, PolylineOverlay>();
	private IMapController mMapControl;
	@SuppressWarnings("unused")
	private boolean isScroll = true;
	private boolean useDataConnection=true;
	/**
	 * True while the offline download panel is open. openOfflineMode sets it, and the download
	 * dialog and hiddenOfflineContros clear it.
	 */
	private boolean isOffLine=false;

	/**
	 * Sent to MapSelectActivity. It also decides whether the activity or this fragment starts that
	 * screen.
	 */
	private int mActivityType = 0;
	/**
	 * zoomToSpan(true) saves the view here and zoomToSpan(false) restores it. A zoom of 0 means
	 * nothing is saved.
	 */
	private IGeoPoint mPreCenter;
	private int mPreZoom;

	@Override
	public void setActivityType(int mActivityType) {
		this.mActivityType = mActivityType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments written by newInstance. Every read below depends on them.
		settings=PreferenceManager.getDefaultSharedPreferences(getActivity());
		useDataConnection = getArguments().getBoolean("useDataConnection");
		cacheFileName =getArguments().getString("cacheFileName");
		final String mapType = getArguments().getString("mapType");
		// valueOf throws IllegalArgumentException for a name that is not a MapType constant.
		mMapType = MapType.valueOf(mapType);
		mZoomMax = getArguments().getInt("zoomMax");
		mZoomMin = getArguments().getInt("zoomMin");
		// Needs the resources, which are available once the fragment is attached.
		isZh=isZh();
	}
	
	private View findViewById(int resid) {
		return rootView.findViewById(resid);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private void setHardwareAccelerationOff(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
	}

	private ImageButton btnMapType,btnLoc,btnZoomin,btnZoomout,btnOfflineOpen;
	private ScaleBarOverlay mScaleBarOverlay;
	private MyLocationNewOverlay mLocationOverlay;
	/**
	 * Holds every marker on the map. navigateSite and removeMarkers work on its index positions.
	 */
	private MapItemizedIconOverlay<OverlayItem> mItemOverlay;
	private View.OnClickListener mapOnClick;
	private OnClickInterface markerOnClick,onMapLoaded,onMapLongClick;
	/**
	 * mCurItem is the selected marker, drawn with icon style 5 while selected. mTargetMarker is
	 * the marker placed by setTargetMarker.
	 */
	private MapOverlayItem mCurItem, mTargetMarker;
	private PolylineOverlay mLineTarget;
	private TextOverlay mTargetText;
	private View progressView;
	
	@SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
    	@Override  
		public void handleMessage(final Message msg) {
    		try {
    			if (msg.what == 0) {
    				if(progressView!=null) {
    					progressView.setVisibility(View.GONE);
    				}
    				if (msg.obj != null) {
    					Boolean b = (Boolean)msg.obj;
    					zoomToSpan(b);
    				}
    			} else if (msg.what == 10) {
    				if (getActivity() != null) {
						Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					}
    				// A 0 message with no obj only hides the progress view; it causes no zoom.
    				mHandler.sendEmptyMessage(0);
    			}
			} catch (Exception ex) {
				Logger.e("handleMessage error.", ex);
			}
    	}
    };
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> onMarkerClickListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
		@Override
		public boolean onItemLongPress(final int arg0, final OverlayItem arg1) {
			return false;
		}
		@Override
		public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
			Logger.d("index=" + index);
			// Gives the previously selected marker its own style icon back before the new one is
			// highlighted.
			if (mCurItem != null) {
				mCurItem.setMarker(MapConstants.getIconsDrawable(mCurItem.getItem().markerStyle, getActivity()));
			}
			mCurItem = (MapOverlayItem)item;
			// Style 5 is the selection icon. A map tap or addMapTempSite later puts the item's own
			// style back.
			item.setMarker(MapConstants.getIconsDrawable(5, getActivity()));
			// setCenter with zoom 0 keeps the current zoom and only animates to the marker.
			setCenter(toLatLng(item.getPoint()));
			if (markerOnClick != null) {
				markerOnClick.onClick(mCurItem.getItem(),index);
			}
			// Returning true consumes the tap, so the map-level tap handler does not also get it.
			return true;
		}
	};
	
	/**
	 * Both point into the offline dialog's view and are reassigned each time that dialog is
	 * inflated. updateEstimate reads them.
	 */
	private TextView cacheEstimate;
	private EditText etFileName;
	
	private AlertDialog downloadPrompt = null;
	/**
	 * While true, long presses are ignored and every drag moves the selected marker to the map
	 * centre.
	 */
	private boolean isMoveMarker;
	@SuppressLint("UseSparseArrays") @Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// getTileSource reads dm, and loadMap below calls it, so dm must be set first.
		dm =getActivity().getResources().getDisplayMetrics();
		rootView = layoutInflater.inflate(R.layout.map_open, container, false);

        progressView = findViewById(R.id.progressBarFrag);
        btnLoc = (ImageButton)findViewById(R.id.btnLoc);
        btnMapType = (ImageButton)findViewById(R.id.btnMapType);
        btnZoomin = (ImageButton)findViewById(R.id.btnZoomin);
        btnZoomout = (ImageButton)findViewById(R.id.btnZoomout);
        btnOfflineOpen=(ImageButton) findViewById(R.id.btnOfflineOpen);
        
        // Opens the list of offline maps for the current type, passed by enum name.
        btnOfflineOpen.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent=new Intent();
    			intent.setClass(getActivity(), OffLineListActivity.class);
    			intent.putExtra("mapType", mMapType.name());
    			startActivity(intent);
    		}
    	});
        btnLoc.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				showMyLocationClick(v);
			}
		});
        btnMapType.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				showSatelliteViewClick(v);
			}
		});
        btnZoomin.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				zoomInClick(v);
			}
		});
        btnZoomout.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				zoomOutClick(v);
			}
		});
	
		// The map view and its controller must exist before loadMap and the overlays below use
		// them.
		mMapView = (MapView)findViewById(R.id.mapView);
		mMapControl = mMapView.getController();
		mMapView.setMultiTouchControls(true);
		mMapView.setUseDataConnection(useDataConnection);
		// Uses the mScaledToDpi value from the last getTileSource call. On first creation it is
		// still false here, because loadMap runs afterwards.
		mMapView.setTilesScaledToDpi(mScaledToDpi);
		
		// Installs the tile provider before any overlay is added.
		loadMap(useDataConnection, cacheFileName);
		
		// This overlay draws nothing and only handles gestures: taps deselect, long presses report
		// a point, and drags move markers or end follow mode.
		mMapView.getOverlayManager().add(new Overlay(getActivity()) {
			// Screen position of the last ACTION_DOWN, used to measure a drag in follow mode.
			float sx, sy;
			@Override
			public void draw(Canvas arg0, MapView arg1, boolean arg2) {
			}
			
			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView)
			{
				Projection proj = mapView.getProjection();
				GeoPoint point = (GeoPoint) proj.fromPixels((int)e.getX(), (int)e.getY());
				if (mapOnClick != null) {
					mapOnClick.onClick(null);
				}
				// A tap on empty map deselects. A temporary marker (id -1) is removed outright;
				// any other marker gets the icon for its own style back.
				if (mCurItem != null) {
					if (mCurItem.getItem().id == -1) {
						mItemOverlay.removeItem(mCurItem);
						mCurItem = null;
					} else {
						mCurItem.setMarker(MapConstants.getIconsDrawable(getCurrentItem().markerStyle,getActivity()));
					}
				}
				if (isOffLine) {

				}
				return super.onSingleTapConfirmed(e, mapView);
			}

			@Override
			public boolean onLongPress(final MotionEvent e, final MapView mapView) {
				// A long press is handled only when markers are not being moved. The listener gets
				// a new MyOverlayItem whose latLng holds the pressed point in map coordinates,
				// with index -1.
				if (!isMoveMarker) {
					Projection proj = mapView.getProjection();
					GeoPoint gp = (GeoPoint) proj.fromPixels((int)e.getX(), (int)e.getY());
					if (onMapLongClick != null) {
						MyOverlayItem item=new MyOverlayItem();
						item.latLng=toLatLng(gp);
						onMapLongClick.onClick(item, -1);
					} else {
						// With no long-click listener this falls back to addMapTempSite, which
						// only restores the selected marker's icon.
						addMapTempSite(toLatLng(gp), null, 0);
					}
					return super.onLongPress(e, mapView);
				}
				// In move mode the long press is not consumed here.
				return false;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event, MapView mapView) {
				// In move mode, each ACTION_MOVE puts the selected marker at the current map
				// centre, so the marker follows the pan.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (isMoveMarker) {
						if (mCurItem != null) {
							mCurItem.setPoint(mapView.getMapCenter());
						}
					}
				}

				// a drag while following the location ends the follow mode
				if (mLocationOverlay.isFollowLocationEnabled()) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						sx = event.getX();
						sy = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// The drag distance is measured per axis in pixels. For example, down at
						// (100,100) and up at (130,170) gives x 30 and y 70; y is over 50, so
						// follow mode ends and the button icon is updated.
						float x = Math.abs(event.getX() - sx);
						float y = Math.abs(event.getY() - sy);
						Logger.d("setOnMapTouchListener x=" + x + ", y=" + y);
						if (x > 50 || y > 50) {
							mLocationOverlay.disableFollowLocation();
							setLocationState();
						}
					}
				}
				return super.onTouchEvent(event, mapView);
			}
		});

		// The scale bar is centred and at most the full width long. Its x offset is half of
		// xdpi/2.54, which is pixels per centimetre, plus 6dp; its y offset is 105dp. For example,
		// xdpi 320 gives 320/2.54/2 ≈ 63 px plus 6dp.
		mScaleBarOverlay = new ScaleBarOverlay(mMapView);
		mScaleBarOverlay.setCentred(true);
		mScaleBarOverlay.setMaxLength(1.0f);
		mScaleBarOverlay.setScaleBarOffset((int)(mScaleBarOverlay.xdpi/2.54/2 + DensityUtil.dip2px(6.0f)), DensityUtil.dip2px(105.0f));
		mMapView.getOverlays().add(mScaleBarOverlay);

		// The location overlay uses the GPS provider. Follow mode starts off, and location is
		// enabled below only if initMap asked for it.
		mLocationOverlay = new LocationOverlay(new GpsMyLocationProvider(getActivity()), mMapView,this);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.disableFollowLocation();

		// The marker overlay starts empty; addMarker and setMarkers fill it.
		mItemOverlay = new MapItemizedIconOverlay<OverlayItem>(getActivity(), new ArrayList<OverlayItem>(), onMarkerClickListener);
		mMapView.getOverlays().add(mItemOverlay);
		
		setHardwareAccelerationOff();
		// Zoom limits come from the arguments, so offline archives can be held to the levels they
		// contain.
		mMapView.setMaxZoomLevel(mZoomMax);
		mMapView.setMinZoomLevel(mZoomMin);
		
		// A zoom set through initMap is used one level lower, and the decremented value stays in
		// the field. For example, initMap(..., 16) gives setZoom(15). A zoom of 0 gives 14.
		mMapControl.setZoom(mInitZoom != 0 ? --mInitZoom : 14);
		final LatLng p = getMainPoint();

		// Centre priority: the initMap centre, then the current GPS fix (already corrected by
		// getMainPoint), then the service's last known point corrected here. If none exists, the
		// map keeps its default centre.
		if (mInitCenter != null) {
			mMapControl.setCenter(toGeoPoint(mInitCenter));
		} else if (p != null) {
			mMapControl.setCenter(toGeoPoint(p));
		} else {
			LatLng p1= GpsService.getLastKnownLatLng();
			if(p1 != null) {
				mMapControl.setCenter(toGeoPoint(getLocalLatLng(p1)));
			}
		}
		
		// mIsLocation comes from initMap, so initMap has to be called before the view is created
		// for this to take effect.
		if (mIsLocation) {
			mLocationOverlay.enableMyLocation();
		}
		// Without a data connection, switching type or opening the offline list is hidden.
		if (!useDataConnection) {
			btnMapType.setVisibility(View.GONE);
			btnOfflineOpen.setVisibility(View.GONE);
		}
		return rootView;
	}
	private DisplayMetrics dm;
	private String cacheFileName;
	private SharedPreferences settings;
	
	/**
	 * Offline, builds an OfflineTileProvider over local archive files. Online, chains a filesystem
	 * cache, archive files and a downloader.
	 */
	private void loadMap(boolean useDataConnection,String cacheFile) {
		if (!useDataConnection) {
			// Tiles that fail to load offline are drawn with the launcher icon.
			mMapView.getTileProvider().setTileLoadFailureImage(getResources().getDrawable(R.drawable.ic_launcher));
			List<File> filelist = new ArrayList<File>();
			// An explicit cache file is used alone. Otherwise each plain file in osmdroid/ on
			// external storage is taken if ArchiveFileFactory has its extension registered;
			// "area.sqlite", for example, is checked as "sqlite". Files without a dot and
			// directories are skipped.
			if (cacheFile != null && cacheFile.length()>0) {
				filelist.add(new File(cacheFile));            
			} else {
				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/osmdroid/");
				if (f.exists()) {
					File[] list = f.listFiles();
					if (list != null) {
						for (int i=0;i<list.length;i++) {
							if (!list[i].isDirectory()) {
								String name=list[i].getName().toLowerCase();
								if (name.contains(".")) {
									name=name.substring(name.lastIndexOf(".")+1);
									if (name.length()!=0 && org.osmdroid.tileprovider.modules.ArchiveFileFactory.isFileExtensionRegistered(name)) {
										filelist.add((list[i]));
									}
								}
							}
						}
					}
				}
			}

			// The tile source is named after the first tile source of the first archive. With no
			// archives or no names it falls back to the default source.
			if (filelist.size()>0) {
				try {
					File[] flist=new File[filelist.size()];
					OfflineTileProvider  tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(getActivity()),filelist.toArray(flist));
					mMapView.setTileProvider(tileProvider);

					IArchiveFile[] archives = tileProvider.getArchives();
					if (archives.length > 0) {
						// Set tile source to first archive
						Set<String> tileSources = archives[0].getTileSources();
						if (!tileSources.isEmpty()) {
							String source = tileSources.iterator().next();
							mMapView.setTileSource(FileBasedTileSource.getSource(source));
						} else {
							mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
						}
					} else {
						mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
					}

					mMapView.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// No usable file was found: a toast is shown and the default provider stays in
				// place.
				Toast.makeText(getActivity(), "cache map dir not found!", Toast.LENGTH_SHORT).show();
			}
		} else {
			// osmdroid asks the modules in array order: the filesystem cache, then archive files,
			// then the network downloader through TileWriter.
			IRegisterReceiver registerReceiver=new SimpleRegisterReceiver(getActivity());
			TileWriter tileWriter=new TileWriter();

			// Create tile providers
			MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(registerReceiver, null);
			MapTileFileArchiveProvider fileArchiveProvider = new MapTileFileArchiveProvider(registerReceiver, null, findArchiveFiles());
			NetworkAvailabliltyCheck networkAvailabliltyCheck =new NetworkAvailabliltyCheck(getActivity());
			MapTileDownloader downloaderProvider = new MapTileDownloader(null, tileWriter, networkAvailabliltyCheck);

			// Create tile provider array
			MapTileProviderArray tileProviderArray = new MapTileProviderArray(getTileSource(), registerReceiver, new MapTileModuleProviderBase[] {
					fileSystemProvider, fileArchiveProvider, downloaderProvider });
			
			// Add tile provider array to map
			mMapView.setTileSource(TileSourceFactory.MAPNIK);
			mMapView.setTileProvider(tileProviderArray);
			
			setMapOption();
		}
	}

	private boolean mIsLocation;
	private LatLng mInitCenter;
	private int mInitZoom = 0;
	private int mZoomMax = 19, mZoomMin = 1;
	@SuppressWarnings("deprecation")
	@Override
	public void initMap(boolean isOpenLocation, LatLng center, int zoom) {
		Logger.d("initMap.......isOpenLocation=" + isOpenLocation);
		mIsLocation = isOpenLocation;
		mInitCenter = center;
		mInitZoom = zoom;
	}

	/**
	 * getTileSource sets mScaledToDpi true for Mapnik and CycleMap and false for the Google types.
	 * mDensity is the display density clamped to 1.5, used as the URL scale.
	 */
	private boolean mScaledToDpi = false;
	private float mDensity = 1;
	@SuppressWarnings("deprecation")
	private void setMapOption(){
		Logger.d("DisplayMetrics.density=" + dm.density
				+ ",256 * dm.density=" + (256 * dm.density) + ", mDensity=" + mDensity);
		// Drops tiles held in memory for the previous source before the new source is set.
		mMapView.getTileProvider().clearTileCache();
		Logger.d("清理tile缓存........");
		mMapView.setTileSource(getTileSource());
		Logger.d("setMapOption mMapType=" + mMapType + ", mScaledToDpi=" + mScaledToDpi);
	}

	/**
	 * The density is clamped only for the URL scale; the tile size uses the raw density. For
	 * example, density 3.0 gives scale=1.5 and 768 px tiles, while density 1.0 gives scale=1.0 and
	 * 256 px tiles.
	 */
	private ITileSource getTileSource() {
		String local = "zh-CN";
		ITileSource tileSource = null;
		if (!isZh) local = "en-US";
		// preDensity is the clamped value from the last call, so a change of display density
		// triggers a rebuild of the cached source.
		float preDensity = mDensity;
		mDensity = dm.density;
		mScaledToDpi = false;
		if (mDensity > 1.5f) mDensity = 1.5f;
		switch (mMapType) {
		case Mapnik :
			tileSource = TileSourceFactory.MAPNIK;
			mScaledToDpi = true;
			break;
		case CycleMap :
			tileSource = new XYTileSource("CycleMap", 0, 17, 256, ".png", new String[] {
					"http://a.tile.opencyclemap.org/cycle/", "http://b.tile.opencyclemap.org/cycle/", "http://c.tile.opencyclemap.org/cycle/" });
			mScaledToDpi = true;
			break;
		// default covers GoogleSatellite and any type without its own case. Case order in a switch
		// does not affect matching.
		default :
			String local1 = "http://mt1.google.cn/vt/lyrs=y&hl=" + local + "&gl=cn&scale=" + mDensity;
			String local2 = "http://mt2.google.cn/vt/lyrs=y&hl=" + local + "&gl=cn&scale=" + mDensity;
			String local3 = "http://mt3.google.cn/vt/lyrs=y&hl=" + local + "&gl=cn&scale=" + mDensity;
			// The cached source is rebuilt only when it is missing or the clamped density changed
			// since the last call.
			if (ms_googleSatellite == null || preDensity != mDensity) {
				ms_googleSatellite = new GoogleMapsTileSource("GoogleSatellite", null, 1, 19,
						(int)(256 * dm.density), ".png", new String[] { local1, local2, local3 });
			}
			mScaledToDpi = false;
			tileSource = ms_googleSatellite;
			break;
		// Terrain tiles stop at zoom 18; the other Google types go to 19.
		case GoogleTerrain :
			String local4 = "http://mt1.google.cn/vt/lyrs=p&hl=" + local + "&gl=cn&scale=" + mDensity;
			String local5 = "http://mt2.google.cn/vt/lyrs=p&hl=" + local + "&gl=cn&scale=" + mDensity;
			String local6 = "http://mt3.google.cn/vt/lyrs=p&hl=" + local + "&gl=cn&scale=" + mDensity;
			if (ms_googleTerrain == null || preDensity != mDensity) {
				ms_googleTerrain = new GoogleMapsTileSource("GoogleTerrain", null, 1, 18,
						(int)(256 * dm.density), ".png", new String[] { local4, local5, local6 });
			}
			tileSource = ms_googleTerrain;
			mScaledToDpi = false;
			break;
		case GoogleMap :
			String local7 = "http://mt1.google.cn/vt/lyrs=m&hl=" + local + "&gl=cn&scale=" + mDensity;
			String local8 = "http://mt2.google.cn/vt/lyrs=m&hl=" + local + "&gl=cn&scale=" + mDensity;
			String local9 = "http://mt3.google.cn/vt/lyrs=m&hl=" + local + "&gl=cn&scale=" + mDensity;
			if (ms_googleMap == null || preDensity != mDensity) {
				ms_googleMap = new GoogleMapsTileSource("GoogleMap", null, 1, 19,
						(int)(256 * dm.density), ".png", new String[] { local7, local8, local9 });
			}
			mScaledToDpi = false;
			tileSource = ms_googleMap;
			break;
		}
		return tileSource;
	}

	/**
	 * Use the ArchiveFileFactory to find what archive file types are
	 * registered, and then point the ArchiveFile to SDCard and look for
	 * archives.
	 * 
	 */
	private IArchiveFile[] findArchiveFiles() {
    	// Returns null when external storage is not mounted. Otherwise it returns every file in
    	// OSMDROID_PATH that ArchiveFileFactory can open, which may be none.
    	ArrayList<IArchiveFile> mArchiveFiles = new ArrayList<IArchiveFile>();
        if (!checkSdCard()) {
        	return null;
        }

		File[] osmdroidFiles = MapConstants.OSMDROID_PATH.listFiles();
		if (osmdroidFiles != null) {
			for (File file : osmdroidFiles) {
				final IArchiveFile archiveFile = ArchiveFileFactory
						.getArchiveFile(file);
				if (archiveFile != null) {
					mArchiveFiles.add(archiveFile);
				}
			}
		}
		IArchiveFile[] files=new IArchiveFile[mArchiveFiles.size()];
		return mArchiveFiles.toArray(files);
	}

	/**
	 * Only MEDIA_MOUNTED counts. Read-only media and every other state give false.
	 */
	private boolean checkSdCard() {
		String state = Environment.getExternalStorageState();
		Logger.d("sdcard state: " + state);
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// onMapLoaded must be set before this point to be called. It gets a null item and index
		// -1.
		if (onMapLoaded != null) {
			onMapLoaded.onClick(null, -1);
		}
	}

	@Override
	public void setButtonVisible(int mapType, int myLoc) {
		// The offline button uses the same visibility as the location button.
		btnMapType.setVisibility(mapType);
		btnLoc.setVisibility(myLoc);
		btnOfflineOpen.setVisibility(myLoc);
	}

	@Override
	public void setCenter(LatLng p) {
		setCenter(p, 0);
	}
	
	/**
	 * A zoom of 0 keeps the current level. Other values are truncated, so 15.7 becomes 15. The
	 * move is animated.
	 */
	public void setCenter(double lat,double lon,float zoom) {
		if (zoom != 0) {
			mMapControl.setZoom((int) zoom);
		}
		mMapControl.animateTo(new GeoPoint(lat, lon));
	}
	
	@Override
	public void setCenter(LatLng p, float zoom) {
		// A null point falls back to the current GPS fix, then to the location overlay's point.
		// With neither, nothing moves.
		if (p == null) {
			LatLng mNowPoint = getMainPoint();
			if (mNowPoint != null) {
				p = mNowPoint;
			} else {
				GeoPoint geoPoint = mLocationOverlay.getMyLocation();
				if (geoPoint != null) p = toLatLng(geoPoint);
			}
		}
		if (p != null) {
			setCenter(p.latitude, p.longitude, zoom);
		}
	}

	@Override
	public float getZoom() {
		return mMapView.getZoomLevel();
	}

	@Override
	public LatLng getLocalLatLng(LatLng p) {
		return (getLocalLatLng(p, this.mMapType));
	}

	/**
	 * null gives null. For the three Google types GpsCorrect.transform writes the shifted point as
	 * {lat, lon} into the array; every other type returns the point unchanged.
	 */
	LatLng getLocalLatLng(LatLng p,MapType pMapType) {
		if (p == null) {
			return null;
		}

		if (pMapType == MapType.GoogleSatellite
				|| pMapType == MapType.GoogleTerrain
				|| pMapType == MapType.GoogleMap) {
			double[] latlng = new double[2];
			GpsCorrect.transform(p.latitude, p.longitude, latlng);
			LatLng ll2 = new LatLng(latlng[0], latlng[1]);
			p = ll2;
		}
		return p;
	}

	@Override
	public LatLng getLocalLatLngReverse(LatLng p) {
		return (getLocalLatLngReverse(p, mMapType));
	}

	/**
	 * Undoes the shift for the three Google types that getLocalLatLng applies it to. All other
	 * types return the point unchanged.
	 */
	private LatLng getLocalLatLngReverse(LatLng lng,MapType pMapType) {
		if (pMapType == MapType.GoogleSatellite
				|| pMapType == MapType.GoogleTerrain
				|| pMapType == MapType.GoogleMap) {
			double[] latlng = new double[2];
			GpsCorrect.detransform(lng.latitude, lng.longitude, latlng);
			lng = new LatLng(latlng[0], latlng[1]);
		}
		return lng;
	}
	
	@Override
	public void setOnClickMap(final View.OnClickListener listener) {
		this.mapOnClick = listener;
	}

	@Override
	public void setOnClickMarker(final OnClickInterface listener) {
		this.markerOnClick = listener;
	}
	
	@Override
	public void setOnMapLoaded(OnClickInterface onMapLoaded) {
		this.onMapLoaded = onMapLoaded;
	}

	@Override
	public void setOnMapLongClick(OnClickInterface onMapLongClick) {
		this.onMapLongClick = onMapLongClick;
	}
	
	@Override
	public Object addMarker(final MyOverlayItem item) {
		return addMarker(item, true);
	}

	/**
	 * The raw lat and lon stay in the item and latLng gets the displayed position. With isFix
	 * false the raw point is shown uncorrected. The returned MapOverlayItem is the handle that
	 * removeMarker and setTargetMarker use.
	 */
	public Object addMarker(final MyOverlayItem item, boolean isFix) {
		if (isFix) {
			item.latLng = getLocalLatLng(new LatLng(item.lat, item.lon));
		} else {
			item.latLng = new LatLng(item.lat, item.lon);
		}

		final MapOverlayItem oitem = new MapOverlayItem(item.content, item.getLocation(), toGeoPoint(item.latLng), item);
		oitem.setMarker(MapConstants.getIconsDrawable(item.markerStyle, getActivity()));
		Logger.d("addMarker" + item.markerStyle);
		mItemOverlay.addItem(oitem);
		return oitem;
	}

	@Override
	public void removeMarkers(final String[] ids) {
		if (ids.length == 1 && ids[0].equals("")) {
			for (int idx = 0; idx < mItemOverlay.size(); idx++) {
				MapOverlayItem oitem = (MapOverlayItem)mItemOverlay.getItem(idx);
				MyOverlayItem mi = oitem.getItem();
				if (mi.tempType != 0 && mi.id != -3) {
					mItemOverlay.removeItem(idx);
					idx--;
				}
			}
		} else {
			// Otherwise each non-empty id is compared with the markers' ids as text, and only the
			// first match is removed. Unknown ids change nothing.
			for (String sid : ids) {
				Logger.d("removeMarkers sid=" + sid);
				if (sid.equals("")) continue;
				for (int idx = 0; idx < mItemOverlay.size(); idx++) {
					MapOverlayItem oitem = (MapOverlayItem)mItemOverlay.getItem(idx);
					final MyOverlayItem mi = oitem.getItem();
					if (sid.equals("" + mi.id)) {
						Logger.d("removeMarkers id=" + sid + ", i=" + idx + ", mItemOverlay.size=" + mItemOverlay.size());
						mItemOverlay.removeItem(idx);
						Logger.d("removeMarkers id=" + sid + ", i=" + idx + ", mItemOverlay.size=" + mItemOverlay.size());
						break;
					}
				}
			}
		}
	}

	@Override
	public void setMarkers(final List<MyOverlayItem> list, int selId) {
		final List<OverlayItem> ml = new ArrayList<OverlayItem>();
		for (final MyOverlayItem item : list) {
			item.latLng = getLocalLatLng(new LatLng(item.lat, item.lon));
			MapOverlayItem oitem = new MapOverlayItem(item.content, item.getLocation(), toGeoPoint(item.latLng), item);
			oitem.setMarker(MapConstants.getIconsDrawable(item.markerStyle, getActivity()));
			ml.add(oitem);
		}
		mItemOverlay.addItems(ml);
	}

	@Override
	public void addLinePoint(final LatLng point, int mid) {
		PolylineOverlay line = mPolylines.get(mid);
		if (line != null) {
			if (line.getPoints() == null) {
				line.setPoints(new ArrayList<GeoPoint>());
			}
			line.addPoint(toGeoPoint(point));
		} else {
			List<MyOverlayItem> list = new ArrayList<MyOverlayItem>();
			setLinePoints(list, mid, true, false);
		}
	}

	/**
	 * For each line id, the ids (as text) of the markers added with that line, so removeLine can
	 * remove them together.
	 */
	private Map<Integer, List<String>> mLineMarkers = new HashMap<Integer, List<String>>();
	
	@Override
	public void setLinePoints(final List<MyOverlayItem> list, final int id,final boolean isMain,final boolean zoomToSpan) {
		if(progressView!=null) {
			progressView.setVisibility(View.VISIBLE);
		}
		if (mMapView != null) {
			new Thread() {
				@Override
				public void run() {
					final List<String> lineMarker = new ArrayList<String>();
					final ArrayList<GeoPoint> linePoints = new ArrayList<GeoPoint>();
					for (final MyOverlayItem item : list) {
						if (item.pType.equals("line")) {
							// item.latLng in the caller's list is overwritten with the corrected
							// point.
							item.latLng = getLocalLatLng(item.latLng);
							linePoints.add(toGeoPoint(item.latLng));
						}else if(item.pType.equals("line_e")){
							item.latLng = getLocalLatLng(item.latLng);
							linePoints.add(toGeoPoint(item.latLng));
						} else {
							MyOverlayItem addItem = null;
							if (item.pType.equals("start")) {
								addItem = new MyOverlayItem(item.latLng, "start");
								addItem.content="\u8d77\u70b9";
								// Negative styles -1 and -2 select the start and end icons; "p"
								// keeps the item's own style.
								addItem.markerStyle = -1;
							} else if (item.pType.equals("end")) {
								addItem = new MyOverlayItem(item.latLng, "end");
								addItem.content="\u7ec8\u70b9";
								addItem.markerStyle = -2;
							} else if (item.pType.equals("p")) {
								addItem = new MyOverlayItem(item.latLng, "p");
								addItem.content="\u81ea\u5b9a\u4e49\u6807\u8bb0\u70b9";
								addItem.markerStyle = item.markerStyle;
							}
							if (addItem != null) {
								addItem.alt = item.alt;
								// Copies the source fields; content and pType here replace the
								// values given above. addMarker later recomputes latLng from the
								// copied lat and lon.
								addItem.content = item.content;
								addItem.id = item.id;
								addItem.lat = item.lat;
								addItem.lon = item.lon;
								addItem.mid = item.mid;
								addItem.photoPath = item.photoPath;
								addItem.pType = item.pType;
								addItem.time = item.time;
								final MyOverlayItem marker = addItem;
								// The marker overlay is changed on the handler thread, not on this
								// worker.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										addMarker(marker);
									}
								});
								// Records the id even before the posted addMarker runs.
								lineMarker.add(item.id + "");
							}
						}
					}
					// The markers, the marker list and the line go to the map on the UI thread, in
					// the order they were posted. The list replaces any recorded earlier for this id.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mLineMarkers.put(id, lineMarker);
							Logger.d("setLinePoints mLineMarkers.size=" + mLineMarkers.size());
							drawLine(isMain, linePoints, id);
						}
					});
					// Message 0 is queued after the posted runnables, so the line is drawn before
					// the progress view hides and zoomToSpan runs with the zoomToSpan flag.
					mHandler.sendMessage(mHandler.obtainMessage(0,Boolean.valueOf(zoomToSpan)));
				}
			}.start();
		}
	}

	/**
	 * Builds a new overlay for the id and replaces any older one in the overlays and in
	 * mPolylines.
	 */
	private void drawLine(boolean isMain,final ArrayList<GeoPoint> linePoints,int id) {
		Logger.d("drawLine linePoints.size=" + linePoints.size() + ", id=" + id + ", isMain=" + isMain);
		final PolylineOverlay line =new PolylineOverlay(getActivity());
		line.setMapView(mMapView);
		// Main lines are red, other lines blue, and LEADER_TRACE_ID yellow whatever isMain says.
		// resetLine leaves LEADER_TRACE_ID out for the same reason.
		int color = MapConstants.colorRed;
		if (!isMain) color = MapConstants.colorBlue;
		if(id==MapConstants.LEADER_TRACE_ID){
			color=MapConstants.colorYellow;
		}
		line.setColor(color);
		// Track lines are 3.5dp wide, thicker than the 2.8dp target line.
		line.setWidth(DensityUtil.dip2px(3.5f));
		line.setPoints(linePoints);
		try {
			// A line under an existing id replaces the older one, on the map and in the map entry.
			mMapView.getOverlays().remove(mPolylines.get(id));
			mMapView.getOverlays().add(line);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPolylines.put(id, line);
		linePoints.clear();
	}

	@Override
	public void setScrollEnable(boolean isScroll) {
		this.isScroll = isScroll;
	}

	@Override
	public void clean() {
		mLocationOverlay.disableMyLocation();
		mMapView.getTileProvider().clearTileCache();
		mMapView.onDetach();
		mMapView.getOverlays().clear();
		mMapView = null;
		Logger.d("clean.......");
	}

	@Override
	public void snapshot(final ISnapshotReadyCallback callback) {
	}

	@Override
	public void openDistance() {
	}

	@Override
	public String getDistanceShareString() {
		return "";
	}

	@Override
	public void showMarkersName(boolean check) {
		// Toggles marker titles on the overlay and redraws.
		mItemOverlay.setShowText(check);
		mMapView.invalidate();
	}

	@Override
	public void addNameTextOverlay(String name, LatLng p) {
	}

	@Override
	public void addMapTempSite(LatLng p, View layoutInfo, int tempType) {
		if (mCurItem != null) mCurItem.setMarker(MapConstants.getIconsDrawable(mCurItem.getItem().markerStyle, getActivity()));
	}

	@Override
	public void drawTargetLine(){
		if(mTargetMarker!=null&&getMainPoint()!=null){
			final List<GeoPoint> ls = new ArrayList<GeoPoint>();
			ls.add((GeoPoint)mTargetMarker.getPoint());
			ls.add(toGeoPoint(getMainPoint()));

			if (mLineTarget == null) {
				mLineTarget = drawLine(ls);
			} else {
				mLineTarget.setPoints(ls);
			}
			final LatLng p1 = toLatLng(ls.get(0));
			final LatLng p2 = toLatLng(ls.get(1));

			// The Baidu bounds builder is used only to get the midpoint for the label.
			LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
			boundBuilder.include(p1).include(p2);
			LatLngBounds bounds = boundBuilder.build();
			LatLng tp = bounds.getCenter();
			final double kmi = StringTools.nround(DistanceUtil.getDistance(p1, p2) / 1000, 2);
			final String tarText = kmi + " km";
			if (mTargetText == null) {
				mTargetText = new TextOverlay(getActivity(), tarText, toGeoPoint(tp));
				mMapView.getOverlays().add(mTargetText);
			} else {
				mTargetText.setText(tarText);
				mTargetText.setPoint(toGeoPoint(tp));
			}
			mMapView.invalidate();
		}
	}

	/**
	 * Target-line style: colorLine at 2.8dp. The overlay is added immediately and returned so the
	 * caller can keep it.
	 */
	private PolylineOverlay drawLine(List<GeoPoint> ls) {
		PolylineOverlay mLineTarget;
		mLineTarget=new PolylineOverlay(getActivity());
		mLineTarget.setMapView(mMapView);
		int color = MapConstants.colorLine;
		mLineTarget.setColor(color);
		mLineTarget.setWidth(DensityUtil.dip2px(2.8f));
		mLineTarget.setPoints(ls);
		mMapView.getOverlays().add(mLineTarget);
		return mLineTarget;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setTargetMarker(MyOverlayItem item){
		if(mTargetMarker==null){
			mTargetMarker=(MapOverlayItem)addMarker(item);
		}else{
			mTargetMarker.setPoint(toGeoPoint(item.latLng));
			mTargetMarker.setItem(item);
		}
		drawTargetLine();
	}

	@Override
	public void removeTargetMarker(){
		if(mTargetMarker!=null){
			// The marker added by addMarker lives in mItemOverlay.
			mItemOverlay.removeItem(mTargetMarker);
			mTargetMarker=null;
		}
	
		if(mLineTarget!=null){
			mMapView.getOverlays().remove(mLineTarget);
			mLineTarget=null;
		}

		if(mTargetText!=null){
			mMapView.getOverlays().remove(mTargetText);
			mTargetText=null;
		}
	}

	@Override
	public void invalidate() {
		mMapView.invalidate();
	}

	@Override
	public void startNavi() {
		// No location, or a latitude of exactly 0, is treated as "no fix yet". A marker must also
		// be selected.
		if (GpsService.location == null || GpsService.location.getLatitude() == 0) {
			Toast.makeText(getActivity(), R.string.openmap_fragment_0, Toast.LENGTH_SHORT).show();
			return;
		} else if (mCurItem == null) {
			Toast.makeText(getActivity(), R.string.openmap_fragment_1, Toast.LENGTH_SHORT).show();
			return;
		}

		final LatLng pt1 = BMapUtil.convertToBaidu(new LatLng(GpsService.location.getLatitude(), GpsService.location.getLongitude()));
		final LatLng pt2 = BMapUtil.convertToBaidu(new LatLng(mCurItem.getItem().lat, mCurItem.getItem().lon));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("\u8bf7\u9009\u62e9\u5bfc\u822a\u65b9\u5f0f");
		String[] provinces = {"\u767e\u5ea6\u5730\u56fe\u624b\u673a\u5bfc\u822a", "\u7f51\u9875\u5bfc\u822a"};

		builder.setItems(provinces, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface arg0, final int arg1) {
				if (arg1 == 0) {
					startNavi(pt1, pt2, mCurItem.getItem().content);
				} else {
					startWebNavi(pt1, pt2);
				}
			}
		}).setNegativeButton("\u53d6\u6d88", null);
		builder.create().show();
	}

	@Override
	public MyOverlayItem getCurrentItem() {
		MyOverlayItem item = null;
		if (mCurItem != null) {
			item = mCurItem.getItem();
			item.latLng = toLatLng(mCurItem.getPoint());
		}
		return item;
	}

	@Override
	public void setCurrentPosition(final LatLng positon) {
		if (mCurItem != null) {
			mCurItem.setPoint(toGeoPoint(positon));
			final MyOverlayItem item = getCurrentItem();
			if (item != null) {
				item.latLng = positon;
			}
		}
	}

	@Override
	public void updateCurrent(final MyOverlayItem item) {
		if (mCurItem != null) {
			mCurItem.setMarker(MapConstants.getIconsDrawable(item.markerStyle, getActivity()));
			mCurItem.setItem(item);
		}
	}

	@Override
	public void removeCurrent() {
		if (mCurItem != null) {
			mItemOverlay.removeItem(mCurItem);
			mCurItem = null;
		}
	}

	@Override
	public LatLng getMainPoint() {
		LatLng localLatLng = null;
		
		if (GpsService.location != null && GpsService.location.getLatitude() != 0 && GpsService.location.getLongitude() != 0) {
			final LatLng gp = new LatLng(GpsService.location.getLatitude(), GpsService.location.getLongitude());
			localLatLng = getLocalLatLng(gp);
		}
		return localLatLng;
	}

	@Override
	public void setIsMoveMarker(boolean isMove) {
		this.isMoveMarker = isMove;
	}

	@Override
	public boolean getIsMoveMarker() {
		return this.isMoveMarker;
	}

	@Override
	public void setLocationModeIsFollowing(boolean isFollow) {
		if (isFollow) {
			mLocationOverlay.enableFollowLocation();
		} else {
			mLocationOverlay.disableFollowLocation();
		}
		setLocationState();
	}

	@Override
	public int getLineCount() {
		int count = 0;
		for (Overlay ov : mMapView.getOverlays()) {
			if (ov instanceof PolylineOverlay) {
				PolylineOverlay poo = (PolylineOverlay)ov;
				count += poo.getNumberOfPoints();
			}
		}
		return count;
	}

	@Override
	public void resetLine(boolean isNewLine) {
		if (mPolylines != null) {
			for (Integer key : mPolylines.keySet()) {
				// Recolours every stored line blue except LEADER_TRACE_ID. isNewLine is not read.
				if (key != MapConstants.LEADER_TRACE_ID) {
					PolylineOverlay poo = mPolylines.get(key);
					poo.setColor(MapConstants.colorBlue);
					Logger.d("resetLine=" + poo.getNumberOfPoints());
				}
			}
		}
	}
	
	/**
	 * The start name is fixed text. If the Baidu app is missing or too old, a dialog offers to
	 * fetch it through OpenClientUtil; any other exception shows a different message dialog.
	 */
	private void startNavi(LatLng pt1,LatLng pt2,String tarName) {
		NaviParaOption para = new NaviParaOption();
		para.startPoint(pt1);
		para.startName("\u5f53\u524d\u4f4d\u7f6e");
		para.endPoint(pt2);
		para.endName(tarName);
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, getActivity());
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\u60a8\u5c1a\u672a\u5b89\u88c5\u767e\u5ea6\u5730\u56feapp\u6216app\u7248\u672c\u8fc7\u4f4e\uff0c\u70b9\u51fb\u786e\u8ba4\u5b89\u88c5\uff1f");
			builder.setTitle("\u63d0\u793a");
			builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					OpenClientUtil.getLatestBaiduMapApp(getActivity());
				}
			});
			builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}catch (Exception ex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\u6ca1\u6709\u6307\u5b9a\u5bfc\u822a\u76ee\u6807\u4f4d\u7f6e\uff0c\u8bf7\u91cd\u8bd5\uff01");
			builder.setTitle("\u63d0\u793a");
			builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Opens web navigation with fixed start and end names; exceptions are not caught here.
	 */
	private void startWebNavi(LatLng pt1,LatLng pt2) {
		NaviParaOption para = new NaviParaOption();
		para.startPoint(pt1);
		para.startName("\u7ebf\u8def\u8d77\u70b9");
		para.endPoint(pt2);
		para.endName("\u7ebf\u8def\u7ec8\u70b9");
		BaiduMapNavigation.openWebBaiduMapNavi(para, getActivity());
	}

	/**
	 * The upper limit is checked only offline, where it is the archive's mZoomMax. Online the map
	 * view's own limit applies.
	 */
	private void zoomInClick(View v) {
		if (!useDataConnection && mMapView.getZoomLevel() >= mZoomMax) {
			Toast.makeText(getActivity(), getString(R.string.openmap_fragment_13)+mMapView.getZoomLevel()+getString(R.string.openmap_fragment_2), Toast.LENGTH_SHORT).show();
		} else {
			Logger.d("zoomInClick mMapView.getZoomLevel()=" + mMapView.getZoomLevel() + "," +mMapView.getTileProvider());
			mMapControl.zoomIn();
			Toast.makeText(getActivity(), mMapView.getZoomLevel()+getString(R.string.openmap_fragment_2), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Mirrors zoomInClick with mZoomMin as the offline lower limit.
	 */
	private void zoomOutClick(View v) {
		if (!useDataConnection && mMapView.getZoomLevel() <= mZoomMin) {
			Toast.makeText(getActivity(), getString(R.string.openmap_fragment_14)+mMapView.getZoomLevel()+getString(R.string.openmap_fragment_2), Toast.LENGTH_SHORT).show();
		} else {
			Logger.d("zoomOutClick mMapView.getZoomLevel()=" + mMapView.getZoomLevel());
			mMapControl.zoomOut();
			Toast.makeText(getActivity(), mMapView.getZoomLevel()+getString(R.string.openmap_fragment_2), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showSatelliteViewClick(View v) {
		Intent intent =new Intent();
		intent.setClass(getActivity(), MapSelectActivity.class);
		intent.putExtra("mActivityType", mActivityType);
		// Request code 104 is handled in onActivityResult, which passes the result to
		// changeMapType.
		// In the map tab (activity type 1) MainActivity hands it to MapFragment, which can also switch engine.
		if (mActivityType == 1) getActivity().startActivityForResult(intent, 104);
		else startActivityForResult(intent, 104);
	}
	
	/**
	 * Toggles follow mode, updates the button, then centres on the GPS fix. Without one it shows a
	 * toast and falls back to the overlay's own location.
	 */
	private void showMyLocationClick(final View v) {
		Logger.d("pMapType.name="+mMapType.name());
		changeLocationState();
		setLocationState();
		final LatLng mNowPoint = getMainPoint();
		if (mNowPoint != null) {
			setCenter(mNowPoint);
		} else {
			Toast.makeText(getActivity(), R.string.openmap_fragment_3, Toast.LENGTH_SHORT).show();
			GeoPoint p = mLocationOverlay.getMyLocation();
			if (p != null) {
				setCenter(toLatLng(p));
			}
		}
	}

	/**
	 * Follow mode shows the follow icon with 2dp padding; otherwise the location icon gets 6dp
	 * padding.
	 */
	private void setLocationState() {
		int px = 0;
		if (mLocationOverlay.isFollowLocationEnabled()) {
			px = DensityUtil.dip2px(2.0f);
			btnLoc.setImageResource(R.drawable.main_icon_follow);
		} else {
			px = DensityUtil.dip2px(6.0f);
			btnLoc.setImageResource(R.drawable.main_icon_location);
		}
		btnLoc.setPadding(px, px, px, px);
	}

	private void changeLocationState() {
		if (mLocationOverlay.isFollowLocationEnabled()) {
			mLocationOverlay.disableFollowLocation();
		} else {
			mLocationOverlay.enableFollowLocation();
		}
		Logger.d("mLocationOverlay.isFollowLocationEnabled()="+mLocationOverlay.isFollowLocationEnabled());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("requestCode=" + requestCode + ", resultCode=" + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 104 :
					changeMapType(data);
					break;
			}
		}
	}

	@Override
	public void changeMapType(Intent data) {
		// P_MAP_TYPE must hold a MapType name. The same type does nothing, and a different type
		// re-projects points on the UI thread, which draws and touches the same markers and lines.
		MapType nowMapType=MapType.valueOf(data.getStringExtra("P_MAP_TYPE"));
		// Posting through mHandler makes doInBackground run on the handler thread, in step with
		// drawing. A switch between two Google types or between Mapnik and CycleMap gives t 0, so
		// only the tile source and centre are reset.
		if (mMapType != nowMapType) {
			new resetPoints().executeOnExecutor(new Executor() {
				@Override
				public void execute(Runnable command) {
					mHandler.post(command);
				}
			}, nowMapType);
		} else {
			Logger.d("changeMapType nowMapType=" + nowMapType.name());
		}
	}

	@Override
	public LatLng getMapCenter() {
		// Reported in uncorrected coordinates for the three Google types.
		return getLocalLatLngReverse(toLatLng(mMapView.getMapCenter()));
	}

	/**
	 * Shares a snapshot of the given view. Bitmaps wider than 480 px are scaled and cropped to
	 * 480x800 by ThumbnailUtils; smaller ones are returned as they are, and a missing drawing
	 * cache gives null.
	 */
	private class UMAdapter extends UMBaseAdapter {
		View view=null;
		public UMAdapter(View ctx) {
			view = ctx;
		}
		
		@Override
		public Bitmap getBitmap() {
			Bitmap bitmapTar=null;
			try {
				view.setDrawingCacheEnabled(true);
				Bitmap bitmapSrc = view.getDrawingCache(true);
				if (bitmapSrc != null) {
					if (bitmapSrc.getWidth() > 480) {
						bitmapTar=ThumbnailUtils.extractThumbnail(bitmapSrc, 480, 800);
					} else {
						bitmapTar=bitmapSrc;
					}
				} else {
					Logger.d("bitmap is NULL!");
				}
			} catch (Exception e) {
				Logger.e("bitmap is NULL!", e);
			}
			return bitmapTar;
		}
	}

	/**
	 * Re-projects markers, lines and the centre when the map type changes between corrected
	 * (Google) and uncorrected (Mapnik, CycleMap) coordinates.
	 */
	private class resetPoints extends AsyncTask<MapType, Void, Boolean> {
		MapType nowMapType;
		LatLng center;

		public resetPoints() {
			// Captures the centre in the old type's coordinates before mMapType changes.
			center = toLatLng(mMapView.getMapCenter());
		}

		@Override
		protected Boolean doInBackground(MapType... params) {
			nowMapType = params[0];

			// 1: Google (corrected) to OSM, 2: OSM to Google (corrected)
			int t = 0;

			if ((mMapType == MapType.GoogleSatellite || mMapType == MapType.GoogleTerrain || mMapType == MapType.GoogleMap) && (nowMapType == MapType.CycleMap || nowMapType == MapType.Mapnik)) {
				t = 1;
				// Going to an uncorrected type, the centre is undone to raw coordinates while
				// mMapType is still the old Google type.
				center = getLocalLatLngReverse(center);
			} else if ((mMapType == MapType.CycleMap || mMapType == MapType.Mapnik) && (nowMapType == MapType.GoogleSatellite || nowMapType == MapType.GoogleTerrain || nowMapType == MapType.GoogleMap)) {
				t = 2;
			}
			Logger.d("resetPoints","resetPoints t=" + t + ",mMapType=" + mMapType + ", nowMapType=" + nowMapType);
			// Switched before the loops, so getLocalLatLng with the default type already corrects
			// for the new type.
			mMapType = nowMapType;
			if (t > 0) {
				for (int i = 0; i < mItemOverlay.size(); i++) {
					final MapOverlayItem item = (MapOverlayItem)mItemOverlay.getItem(i);

					final MyOverlayItem mi = item.getItem();
					// Markers are rebuilt from their raw lat/lon, not from their current screen
					// points: raw for t 1, corrected for t 2.
					if (t == 1) {
						mi.latLng = new LatLng(mi.lat, mi.lon);
					} else if (t == 2) {
						mi.latLng = getLocalLatLng(new LatLng(mi.lat, mi.lon));
					}
					item.setPoint(toGeoPoint(mi.latLng));
				}
				// Lines keep no raw points, so each point is converted. GoogleSatellite is passed
				// explicitly because mMapType has already changed, and all three Google types
				// share one correction.
				for (Overlay ov : mMapView.getOverlays()) {
					if (ov instanceof PolylineOverlay) {
						PolylineOverlay po = (PolylineOverlay)ov;

						List<GeoPoint> list = po.getPoints();
						List<GeoPoint> listNew = new ArrayList<GeoPoint>();
						for (GeoPoint p : list) {
							LatLng ll = toLatLng(p);
							if (t == 1) {
								ll = getLocalLatLngReverse(ll, MapType.GoogleSatellite);
							} else if (t == 2) {
								ll = getLocalLatLng(ll, MapType.GoogleSatellite);
							}
							listNew.add(toGeoPoint(ll));
						}
						list.clear();
						po.clearPath();
						po.setPoints(listNew);
						Logger.d("line " + po.getNumberOfPoints());
					}
				}
				if (t == 2) {
					// mMapType is now a Google type, so this corrects the raw centre for it.
					center = getLocalLatLng(center);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Rebuilds the tile source for the new type, then centres on the converted point.
			setMapOption();
			mMapControl.setCenter(toGeoPoint(center));
			mMapView.invalidate();
		}
	}

	/**
	 * With on, saves the zoom and centre, then zooms to the raw lat/lon bounds of all markers
	 * padded by 0.009 degrees. It returns the corners {north-west, south-east}. For example,
	 * markers at (30.0,120.0) and (30.1,120.2) give (30.109,119.991) and (29.991,120.209). With
	 * off, it restores the saved view once.
	 */
	private GeoPoint[] zoomToSpan(boolean on) {
		GeoPoint[] ops = null;
		if (on) {
			mPreZoom = mMapView.getZoomLevel();
			mPreCenter = mMapView.getMapCenter();
			
			double maxLat = 0, maxLon = 0, minLat = 0, minLon = 0;
			for (int i = 0; i < mItemOverlay.size(); i++) {
				MapOverlayItem item = (MapOverlayItem)mItemOverlay.getItem(i);
				Logger.d("item.item.lat=" + item.item.lat + ", item.item.lon=" + item.item.lon);
				// All four bounds at 0 mean not yet seeded, so the first item, or any item met
				// while they are still 0, seeds them.
				if (maxLat == 0 && maxLon == 0 && minLat == 0 && minLon == 0) {
					maxLat = item.item.lat;
					maxLon = item.item.lon;
					minLat = item.item.lat;
					minLon = item.item.lon;
				}
				if (item.item.lat >= maxLat) maxLat = item.item.lat;
				if (item.item.lat < minLat) minLat = item.item.lat;
				if (item.item.lon <= minLon) minLon = item.item.lon;
				if (item.item.lon > maxLon) maxLon = item.item.lon;
			}
			
			// If any bound is exactly 0, no zoom happens and null is returned.
			if (maxLat != 0 && maxLon != 0 && minLat != 0 && minLon != 0) {
				GeoPoint p1 = new GeoPoint(maxLat + 0.009, minLon - 0.009);
				GeoPoint p2 = new GeoPoint(minLat - 0.009, maxLon + 0.009);
				
				Logger.d("zoomToSpan p1.lat=" + p1.getLatitude() + ", p1.lon=" + p1.getLongitude());
				Logger.d("zoomToSpan p2.lat=" + p2.getLatitude() + ", p2.lon=" + p2.getLongitude());
				// BoundingBox takes north, east, south, west.
				BoundingBox box = new BoundingBox(p1.getLatitude(),p2.getLongitude(), p2.getLatitude(), p1.getLongitude());
				mMapView.zoomToBoundingBox(box, true);
				ops = new GeoPoint[] {p1, p2};
			}
		} else {
			if (mPreCenter != null && mPreZoom != 0) {
				mMapControl.setZoom(mPreZoom);
				mMapControl.animateTo(mPreCenter);
				mPreZoom = 0;
				mPreCenter = null;
			}
		}
		return ops;
	}
	
	private GeoPoint offlineP1, offlineP2;
	/**
	 * Lowest zoom level counted and downloaded. The highest comes from the dialog's seek bar in
	 * cacheZoomMax.
	 */
	private int cacheZoomMin = 10;
	private CacheManager mgr = null;
	private CircleOverlay<CircleOverlayItem> offlineCircleOverlay;
	@SuppressLint("InflateParams")
	public void openOfflineMode(boolean showDownload, final boolean isOpenNewWindow) {
		this.isOffLine = showDownload;
		final GeoPoint[] ops = zoomToSpan(true);
		if (ops != null) {
			offlineP1 = ops[0];
			offlineP2 = ops[1];
			offlineMapCilck(null);
		}
		
		final View layOffLineview = findViewById(R.id.layOffline);
		layOffLineview.setVisibility(showDownload ? View.VISIBLE : View.GONE);
		if (showDownload) {
			if (uiControl != null) {
				// uiControl hears 0 when the panel opens and 1 when hiddenOfflineContros closes
				// it.
				uiControl.onClick(getCurrentItem(), 0);
			}
			setLayBtnsPadding(DensityUtil.dip2px(130.0f));
			btnMapType.setVisibility(View.GONE);
			btnOfflineOpen.setVisibility(View.GONE);
			View viewTips = findViewById(R.id.layOfflineTips);
			// The tips view shows unless the offline_tips preference is false; it defaults to
			// true.
			if (settings.getBoolean("offline_tips", true)) {
				viewTips.setVisibility(View.VISIBLE);
			} else {
				viewTips.setVisibility(View.GONE);
			}
			View btnOfflineSelect=layOffLineview.findViewById(R.id.btnOfflineSelect);
			btnOfflineSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OpenMapFragment.this.startActivityForResult(new Intent(OpenMapFragment.this.getActivity(),
							OffLineManagerActivity.class), 210);
				}
			});
			
			View btnOfflineOk = layOffLineview.findViewById(R.id.btnOfflineOk);
			btnOfflineOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// With no selection, a default box is taken from screen pixels: 80 px in from
					// each side, 230 px from the top and 330 px from the bottom. On a 1080x1920
					// screen that spans (80,230) to (1000,1590).
					if (offlineBox == null) {
						clearOffline();
						Projection proj = mMapView.getProjection();
						GeoPoint gp1 = (GeoPoint)proj.fromPixels(80, 230);
						GeoPoint gp2 = (GeoPoint)proj.fromPixels(dm.widthPixels - 80, dm.heightPixels - 330);
						offlineBox = new BoundingBox(gp1.getLatitude(), gp2.getLongitude(), gp2.getLatitude(), gp1.getLongitude());
		
						if (offlinePolygon == null) {
							offlinePolygon = new Polygon(getActivity());
							offlinePolygon.setFillColor(0x332c2255);
							offlinePolygon.setStrokeColor(Color.BLUE);
							offlinePolygon.setStrokeWidth(DensityUtil.dip2px(3.0f));
							mMapView.getOverlays().add(offlinePolygon);
						}
						List<IGeoPoint> iGeoPoints = Polygon.pointsAsRect(offlineBox);
						setOfflinePolygonPoints(iGeoPoints);
					}
					
					if ((int)getZoom() - 1 < 1) {
					}
					
					final View view = getActivity().getLayoutInflater().inflate(R.layout.offline_selector_dialog, null);
					
					final TextView zoomLevel = (TextView)view.findViewById(R.id.zoomLevel);
					final SeekBar zoomSeekBar = (SeekBar)view.findViewById(R.id.zoomSeekBar);
					cacheEstimate = (TextView)view.findViewById(R.id.txtSize);
					
					etFileName = ((EditText)view.findViewById(R.id.dtFileName));
					// The seek bar runs up to the map's max zoom. Setting it to the max fires
					// onProgressChanged, which sets cacheZoomMax and shows the first estimate.
					zoomSeekBar.setMax(mMapView.getMaxZoomLevel());
					zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
		
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
		
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							zoomLevel.setText(String.format(Locale.ROOT, "%d", progress));
							cacheZoomMax = progress;
							updateEstimate(false);
						}
					});
					
					zoomSeekBar.setProgress(mMapView.getMaxZoomLevel());
					
					final CustomDialog dlg = new CustomDialog(getActivity());
					dlg.setTitleText(getString(R.string.openmap_fragment_9)).setMessageView(view).setOnYesListener(getString(R.string.res_ok), new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// An empty name is replaced in the field by a default name plus
							// (count+1) of the files in OSMDROID_PATH; three files give "(4)".
							// name itself stays empty, so the check below passes and
							// updateEstimate reads the generated name from the field.
							String name = etFileName.getText().toString();
							if (name.equals("")) {
								File f = MapConstants.OSMDROID_PATH;
								String[] fs = f.list();
								String newName = getString(R.string.openmap_fragment_10);
								if(fs!=null){
									int fcount = fs.length;
									newName += "(" + (fcount + 1) + ")";
								}else{
									newName += "(" + 1 + ")";
								}
								etFileName.setText(newName);
							}
							// Names with "_" or "." are refused because the archive file name uses
							// "_" as its field separator and "." before the extension.
							if (!name.contains("_") && !name.contains(".")) {
								dlg.dismiss();
								isOffLine = false;
								updateEstimate(true);
							} else {
								Toast.makeText(getActivity(), R.string.openmap_fragment_11, Toast.LENGTH_SHORT).show();
							}
						}
					}).setOnNoListener(getString(R.string.res_cancel), new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							dlg.dismiss();
						}
					}).show();
				}
			});
			
			View btnOfflineClear = layOffLineview.findViewById(R.id.btnOfflineClear);
			btnOfflineClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearOffline();
				}
			});
			View btnOfflineCancle = layOffLineview.findViewById(R.id.btnOfflineCancle);
			btnOfflineCancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel finishes the activity unless the panel was opened with
					// isOpenNewWindow; in that case it only hides the panel.
					if (!isOpenNewWindow) {
						getActivity().finish();
					} else {
						hiddenOfflineContros(layOffLineview);
					}
				}
			});
		} else {
			hiddenOfflineContros(layOffLineview);
		}
	}

	private SqliteArchiveTileWriter writer = null;
	/**
	 * Without startJob, creates a plain CacheManager once and refreshes the tile count and size
	 * text. With startJob, writes to a new SQLite archive and starts the async download from
	 * cacheZoomMin to cacheZoomMax.
	 */
	private void updateEstimate(boolean startJob) {
		try {
			if (startJob) {
				// file name: <name>_<mapType>_<maxZoom>_<north>_<east>_<south>_<west>
				String cacheOutput = etFileName.getText().toString();
				// For example, name "hill", GoogleMap, max 16 and box 30.1/120.2/30.0/120.0 give
				// "hill_GoogleMap_16_30.1_120.2_30.0_120.0.sqlite".
				cacheOutput += "_" + mMapType.name() + "_" + cacheZoomMax + "_";
				cacheOutput += offlineBox.getLatNorth() + "_";
				cacheOutput += offlineBox.getLonEast() + "_";
				cacheOutput += offlineBox.getLatSouth() + "_";
				cacheOutput += offlineBox.getLonWest();
				
				String outputName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "osmdroid" + File.separator + cacheOutput + ".sqlite";
				writer = new SqliteArchiveTileWriter(outputName);
				mgr = new CacheManager(mMapView, writer);
			} else if (mgr == null) {
				mgr = new CacheManager(mMapView);
			}
			
			// Requires offlineBox. A null box throws here, and the catch below only prints it.
			cacheNorth = offlineBox.getLatNorth();
			cacheEast = offlineBox.getLonEast();
			cacheSouth = offlineBox.getLatSouth();
			cacheWest = offlineBox.getLonWest();
			BoundingBox bb = new BoundingBox(cacheNorth, cacheEast, cacheSouth, cacheWest);
			int tilecount = mgr.possibleTilesInArea(bb, cacheZoomMin, cacheZoomMax);
			String fileSize = OffLineDownTools.sumTotalSize(tilecount, mMapType, getActivity());
			cacheEstimate.setText(getString(R.string.openmap_fragment_7) + tilecount + getString(R.string.openmap_fragment_8) + fileSize);
			if (startJob) {
				if (downloadPrompt != null) {
					downloadPrompt.dismiss();
					downloadPrompt = null;
				}
				
				// Failure shows the error count and closes the writer but keeps the activity open;
				// completion closes the writer and finishes the activity.
				mgr.downloadAreaAsync(getActivity(), bb, cacheZoomMin, cacheZoomMax, new CacheManager.CacheManagerCallback() {
					@Override
					public void onTaskFailed(final int errors) {
						Toast.makeText(getActivity(), "Download complete with " + errors + " errors", Toast.LENGTH_LONG).show();
						if (writer != null) {
							writer.onDetach();
						}
					}
	
					@Override
					public void updateProgress(final int progress, final int currentZoomLevel, final int zoomMin, final int zoomMax) {
					}
	
					@Override
					public void downloadStarted() {
					}
	
					@Override
					public void setPossibleTilesInArea(int total) {
					}
	
					@Override
					public void onTaskComplete() {
						Toast.makeText(getActivity(), "Download complete!", Toast.LENGTH_LONG).show();
						if (writer != null) {
							writer.onDetach();
						}
						getActivity().finish();
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the selection, closes the panel, brings the buttons and padding back, tells uiControl,
	 * and restores the view that openOfflineMode saved.
	 */
	private void hiddenOfflineContros(View view) {
		clearOffline();
		isOffLine = false;
		view.setVisibility(View.GONE);
		btnMapType.setVisibility(View.VISIBLE);
		btnOfflineOpen.setVisibility(View.VISIBLE);
		setLayBtnsPadding(DensityUtil.dip2px(20f));
		if(uiControl!=null)uiControl.onClick(getCurrentItem(), 1);
		zoomToSpan(false);
	}

	private UIControlInterface uiControl;
	@Override
	public void setOnUIControls(UIControlInterface control) {
		uiControl=control;
	}

	@Override
	public void setLayBtnsPadding(int margin) {
		View v = findViewById(R.id.layBtns);
		v.setPadding(0, 0, 0, margin);
		View v2 = findViewById(R.id.layBtns2);
		v2.setPadding(0, 0, 0, margin);
	}

	private BoundingBox offlineBox;
	private Polygon offlinePolygon;
	private double cacheSouth, cacheWest, cacheNorth, cacheEast;
	private int cacheZoomMax;
	/**
	 * Each point must be a GeoPoint, since it is cast. A polygon created here has a stroke but no
	 * fill colour, unlike those made elsewhere.
	 */
	public void setOfflinePolygonPoints(List<IGeoPoint> iGeoPoints) {
		List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		for (IGeoPoint iGeoPoint : iGeoPoints) {
			geoPoints.add((GeoPoint)iGeoPoint);
		}
		if (offlinePolygon == null) {
			offlinePolygon = new Polygon(getActivity());
			offlinePolygon.setStrokeColor(Color.BLUE);
			offlinePolygon.setStrokeWidth(DensityUtil.dip2px(3.0f));
			mMapView.getOverlays().add(offlinePolygon);
		}
		offlinePolygon.setPoints(geoPoints);
	}

	@Override
	public void navigateSite(int type, int index) {
		if (index != -1) {
			int i;
			if (type == 0) {
				if (index - 1 < 0) {
					i = mItemOverlay.size() - 1;
				} else {
					i = index - 1;
				}
			} else {
				if (index + 1 > mItemOverlay.size() - 1) {
					i = 0;
				} else {
					i = index + 1;
				}
			}
			onMarkerClickListener.onItemSingleTapUp(i, mItemOverlay.getItem(i));
		}
	}

	/**
	 * Each call fills the empty corner: the first gets a circle, the second completes the
	 * rectangle. With a null gp, only the existing corners are used.
	 */
	private void offlineMapCilck(GeoPoint gp) {
		if (offlinePolygon == null) {
			offlinePolygon = new Polygon(getActivity());
			offlinePolygon.setFillColor(0x442c2255);
			offlinePolygon.setStrokeColor(Color.BLUE);
			offlinePolygon.setStrokeWidth(DensityUtil.dip2px(3.0f));
			mMapView.getOverlays().add(offlinePolygon);
		}
		
		if (offlineP1 == null) {
			offlineP1 = gp;
			addPointCircle(offlineP1);
		} else if (offlineP2 == null) {
			offlineP2 = gp;
		}
		if (offlineP1 != null && offlineP2 != null) {
			// If the second corner is north-west of the first, the two are swapped so that
			// offlineP1 is the north-west corner and offlineP2 the south-east one for the box
			// below.
			if (offlineP2.getLatitude() > offlineP1.getLatitude() && offlineP2.getLongitude() < offlineP1.getLongitude()) {
				GeoPoint tp = new GeoPoint(offlineP1);
				offlineP1 = new GeoPoint(offlineP2);
				offlineP2 = tp;
			}
	
			// Once a box exists, a tap north of its centre moves the first corner and any other
			// tap moves the second.
			if (offlineBox != null && gp != null) {
				GeoPoint centerBox = offlineBox.getCenter();
				if (gp.getLatitude() > centerBox.getLatitude()) {
					offlineP1 = gp;
				} else {
					offlineP2 = gp;
				}
			}
			offlineBox = new BoundingBox(offlineP1.getLatitude(), offlineP2.getLongitude(), offlineP2.getLatitude(), offlineP1.getLongitude());
			setOfflinePolygonPoints(Polygon.pointsAsRect(offlineBox));
			
			// Circles are redrawn for just the two current corners.
			if (offlineCircleOverlay != null) {
				offlineCircleOverlay.removeAllItems();
			}
			addPointCircle(offlineP1);
			addPointCircle(offlineP2);
		}

		mMapView.invalidate();
	}

	/**
	 * Removes the circles and the rectangle and resets both corners and the box, so the next OK
	 * press builds the default box again.
	 */
	public void clearOffline() {
		if (offlineCircleOverlay != null) {
			offlineCircleOverlay.removeAllItems();
		}
		mMapView.getOverlays().remove(offlineCircleOverlay);
		mMapView.getOverlays().remove(offlinePolygon);
		offlineCircleOverlay = null;
		offlinePolygon = null;
		offlineP1 = null;
		offlineP2 = null;
		offlineBox = null;
		mMapView.invalidate();
	}

	public BoundingBox getOfflieBox() {
		return offlineBox;
	}

	/**
	 * Corner marker: a white circle of 5dp radius with a 2dp semi-transparent red stroke, on an
	 * overlay created on first use.
	 */
	private void addPointCircle(GeoPoint gp) {
		if (offlineCircleOverlay == null) {
			offlineCircleOverlay = new CircleOverlay<CircleOverlayItem>(getActivity());
			mMapView.getOverlays().add(offlineCircleOverlay);
		}
		CircleOverlayItem point1 = new CircleOverlayItem("", "", gp);
		point1.setFillColor(Color.WHITE);
		point1.setRadius(DensityUtil.dip2px(5.0f));
		point1.setStroke(point1.new Stroke(DensityUtil.dip2px(2.0f), 0xaaff0000));
		offlineCircleOverlay.addItem(point1);
	}

	public void loadKmlFile(String kmlPath) {
		Logger.d("kmlPath=" + kmlPath);
		try {
			KmlDocument kmlDocument = new KmlDocument();
			// The extension is checked case-insensitively: .kml is parsed as KML and anything else
			// as KMZ.
			if (kmlPath.toLowerCase().endsWith(".kml")) {
				kmlDocument.parseKMLFile(new File(kmlPath));
			} else {
				kmlDocument.parseKMZFile(new File(kmlPath));
			}

			Drawable defaultMarker = getResources().getDrawable(R.drawable.icon_marka);
			Bitmap defaultBitmap = ((BitmapDrawable)defaultMarker).getBitmap();
			Style defaultStyle = new Style(defaultBitmap, 0xeeface0d, DensityUtil.dip2px(5.0f), 0x30aa1010);
			// The default style applies to features that carry no style of their own.
			FolderOverlay kmlOverlay = (FolderOverlay)kmlDocument.mKmlRoot.buildOverlay(mMapView, defaultStyle, null, kmlDocument);
			mMapView.getOverlays().add(kmlOverlay);
			final BoundingBox BB = kmlDocument.mKmlRoot.getBoundingBox();
			Logger.d("getLatNorthE6="+BB.getLatNorth()+",getLatSouthE6="+BB.getLatSouth()+",getLonEastE6="+BB.getLonEast()+",getLonWestE6="+BB.getLonWest());
			// Callers load the file on a worker thread: the views are changed on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					btnMapType.setVisibility(View.GONE);
					btnOfflineOpen.setVisibility(View.GONE);
					mMapControl.animateTo(BB.getCenter());
				}
			});
			
			// The zoom to the KML bounds runs two seconds after the pan to their centre.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.d("postDelayed!");
					mMapView.zoomToBoundingBox(BB, true);
				}
			}, 2000);
		} catch (Exception ex) {
			// Failures are reported by a toast on the main thread and logged.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), R.string.openmap_fragment_12, Toast.LENGTH_SHORT).show();
				}
			});
			Logger.e("打开kml失败：", ex);
		}
	}
	
	public void clearLoadKml() {
		// Removes every overlay, not only the KML one: markers, lines, the scale bar and the
		// location overlay go too.
		mMapView.getOverlays().clear();
		mMapView.invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Logger.d("OpenMapFragment onDestroy");
		clean();
		super.onDestroy();
	}

	@Override
	public void removeLine(int lineId) {
		Logger.d("removeLine lineId=" + lineId + ", mLineMarkers.size=" + mLineMarkers.size());
		if (mMapView == null) {
			Logger.d("removeLine mMapView == null");
			return;
		}
		mMapView.getOverlays().remove(mPolylines.get(lineId));
		mPolylines.remove(lineId);
		List<String> lms = mLineMarkers.get(lineId);
		if (lms != null) {
			String[] ids = lms.toArray(new String[lms.size()]);
			removeMarkers(ids);
		}
		mLineMarkers.remove(lineId);
		mMapView.invalidate();
	}
	
	@Override
	public void removeMarker(Object item) {
		for (int i = 0; i < 99999; i++) {
			OverlayItem overlayItem = mItemOverlay.getItem(i);
			if (overlayItem == null) break;
			if (overlayItem.getTitle().equals(((OverlayItem)item).getTitle())) {
				mItemOverlay.removeItem(i);
				break;
			}
		}
	}

	@Override
	public void removeMarkerAll() {
		mItemOverlay.removeAllItems();
	}
	
	@Override
	public void removeLineAll() {
	}
	
	@Override
	public void updateMarker(Object marker, MyOverlayItem item) {
		for (int i = 0; i < mItemOverlay.size(); i++) {
			MapOverlayItem oitem = (MapOverlayItem)mItemOverlay.getItem(i);
			if (oitem.item.id == item.id) {
				mItemOverlay.removeItem(i);
				item.markerStyle = oitem.getItem().markerStyle;
				addMarker(item);
				break;
			}
		}
	}

	@Override
	public void sosMarker(MyOverlayItem mi) {
		for (int i = 0; i < mItemOverlay.size(); i++) {
			MapOverlayItem oitem = (MapOverlayItem)mItemOverlay.getItem(i);
			if (oitem.getTitle().equals(mi.content)) {
				oitem.getItem().markerStyle = mi.markerStyle;
				break;
			}
		}
	}
	
	@Override
	public void addLineMarker(int lineId, MyOverlayItem item) {
		List<String> lineMarker = mLineMarkers.get(lineId);
		if (lineMarker == null) {
			lineMarker = new ArrayList<String>();
		}
		lineMarker.add(item.id + "");
		mLineMarkers.put(lineId, lineMarker);
		addMarker(item);
	}
	
	/**
	 * Only language codes ending in "zh" count as Chinese.
	 */
	private boolean isZh(){   
        Locale locale = getResources().getConfiguration().locale;    
        String language = locale.getLanguage();    
        if (language.endsWith("zh"))    
          return true;    
        else   
          return false;    
    }

}
