/*
 * Keeps one device position current by merging two sources: a Baidu LocationClient on the phone
 * and member positions pushed by ComService over Bluetooth. Baidu fixes are converted to WGS84
 * Location objects, screened, smoothed against recent fixes and stored in the static location.
 * When ComService reports this device's own member number, the phone client is stopped and that
 * position is used instead. Other members' positions are written to the TraceDBHelper tables, and
 * each update is announced by broadcast. Static fields let other screens read the position and the
 * fix log, and onDestroy saves the last point to preferences and clears the database tables.
 */
package com.torvalix.xlapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.SosDialogActivity;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.events.MapLogEvent;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.MapLogActivity;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.BaiduUtils;
import com.torvalix.xlapp.utils.PositionUtil;
import com.torvalix.xlapp.utils.StringTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;

/**
 * A started service only: onBind returns null, so components talk to it through static fields and
 * the broadcasts named below.
 */
public class GpsService extends Service {
	protected static final String t = "GpsService";

    /**
     * Latitude threshold in onDestroy below which no position is saved to preferences.
     */
    public static final double VERY_SMALL = 0.0000001;
	public static final String BROADCAST_LOC_CHANGE="com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE";
	public static final String BROADCAST_LOC_CHANGE_TEMP="com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE_TEMP";
	public static final String BROADCAST_MEMBER_LOC_CHANGE="com.torvalix.service.GpsService_MEMBER_LOC_CHANGE";
	public static final String BROADCAST_TEAMLEADER_LOC_CHANGE="com.torvalix.service.GpsService_TEAMLEADER_LOC_CHANGE";
	PowerManager.WakeLock wakeLock = null;
	private LocationManager mLocationManager;


    /**
     * Satellite count from the most recent Baidu conversion, clamped to at least 0 there;
     * onDestroy sets it to -1.
     */
    public static int useTotal ;
    /**
     * Fix history shown by MapLogActivity, newest first and capped at 1000 entries by addLog.
     */
    public static LinkedList<MapLogActivity.LocLog> gpsLogs=new LinkedList<MapLogActivity.LocLog>();

	private LocationClient mBDLocClient = null;
    /**
     * Current accepted position, shared statically; written only through setLocation and set back
     * to null by removeBDLocation and onDestroy, so readers must expect null.
     */
    public static Location location ;
    /**
     * Position restored from preferences in initBDLocation; getLastKnownLatLng prefers it over
     * lastKnownLocation.
     */
    private static LatLng lastLatLng;
    private static Location lastKnownLocation;

    private BDLocationListener mBDLocListener = new MyBDLocationListener();

    /**
     * Recent raw fixes used by Algorithm to smooth new fixes; after each addition it holds at most
     * six entries.
     */
    private LinkedList<LocationEntity> locationList = new LinkedList<>();
    public static String locAddress = "";

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            new LatLng(location.getLatitude(), location.getLongitude());
            // Locale.ROOT keeps a '.' decimal separator in the debug line whatever the device
            // locale.
            String log = String.format(Locale.ROOT, "LA:%f, LO:%f, P:%s, ACC:%f",
                    location.getLatitude(), location.getLongitude(),
                    location.getProvider(), location.getAccuracy());
            Log.d("KALOG", log);
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            }
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		// The Baidu client is created only if absent, then member callbacks and Bluetooth are set
		// up before the SOS receiver is registered.
		Logger.d("GpsService onCreate.");
		super.onCreate();

        if(mBDLocClient==null)
		    initBDLocation();
		
		initComService();

        ComService.getInstance().initBluetooth(this);
		
		registerReceiver(mReceiver, makeIntentFilter());

        // Resets a shared flag in AppConstant each time the service is created.
        AppConstant.IS_RESET_XB = false;
	}
	

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Drops any callback ComService holds before the one below is registered, so repeated
		// starts keep only one.
		ComService.getInstance().removeCallBack();

        // Restores the device's member number before acquiring the wake lock and registering the
        // callback.
        initCurrentNO();
		
		// Make the service run as long as possible.
		acquireWakeLock();
		// When ComService fires this callback, the phone client is restarted if removeBDLocation
		// had stopped it; if the client still exists nothing changes.
		ComService.getInstance().regNoneGsp(new ComService.CallBack() {
			@Override
			public void onResult(boolean result) {

			Logger.d("收到0x23后重新开启手机定位.");
                if(mBDLocClient==null)
                    initBDLocation();
			}
		});
		// Returns the default start mode from Service.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Matches only the SOS alert action that mReceiver handles.
	 */
	public static IntentFilter makeIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torvalix.ComService.ACTION_SOS_ALERT");
		return intentFilter;
	}

	/**
	 * 当前信标ID无效时，按当前用户从数据库中恢复。
	 */
	private void initCurrentNO(){
		// Runs only when the stored number is below 1; the member number is a string, so a
		// non-numeric value throws NumberFormatException, which the catch logs, leaving the number
		// unchanged.
		try {
			if(ComService.getInstance().getCurrentNO()<1){
				MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(this);
				TeamToMemberModel ttmm=memberInfoDbHelper.getTeamToMemberByUid(AppConstant.getCurrentUserId());
				if(ttmm!=null){
					ComService.getInstance().setCurrentNO(Integer.parseInt(ttmm.getMemberNo()));
					Logger.d("重置当前CurrentNO="+ttmm.getMemberNo());
				}
			}
		}catch (Exception ex){
			Logger.e("查询当前用户信标ID错误。",ex);
		}
	}
	
	private  void initComService(){

        // Each callback delivers a map from member number to Location; all database writes for one
        // batch share one transaction.
        ComService.getInstance().regMemberData(new ComService.MemberDataCallBack() {
            @Override
            public void onRef(Map<Integer, Location> locations) {
                TraceDBHelper db = new TraceDBHelper(GpsService.this);
                db.beginTransaction();
                try {

                    for (Integer no : locations.keySet()) {
                        Location loc2 = locations.get(no);
                        MyOverlayItem item = new MyOverlayItem();
                        item.pType = "line";
                        item.lat = loc2.getLatitude();
                        item.lon = loc2.getLongitude();
                        item.alt = loc2.getAltitude();
                        item.speed = loc2.getSpeed();
                        item.markerStyle = 0;
                        // Every item in a batch gets the current wall-clock time, not the
                        // Location's own time.
                        item.time = StringTools.sdf_full.format(new Date());
                        // The member number equal to this device's own number is taken as the
                        // device position and stops the phone's Baidu client, so two sources do
                        // not feed the current location. The client is stopped first, as that
                        // also clears the location it fed.
                        if (ComService.getInstance().getCurrentNO() == no) {
                            removeBDLocation();//防止重复使用ComService的位置
                            setLocation(loc2, GpsService.this, false);
                            continue;
                        } else if (ComService.getInstance().getTeamLeaderNO() == no) {
                            item.markerStyle = 2;
                            item.content = "line";
                            int id = db.insertPoint(MapConstants.LEADER_TRACE_ID, item);
                            Intent intent = new Intent(BROADCAST_TEAMLEADER_LOC_CHANGE);
                            intent.putExtra("id", id);
                            intent.putExtra("lat", item.lat);
                            intent.putExtra("lon", item.lon);
                            sendBroadcast(intent);
                        }

                        // This check runs after the leader branch, so a number equal to SOS_U_ID
                        // ends with marker style 6 even if it is also the leader.
                        if (no == ComService.SOS_U_ID) {//SOS报警位置，地图特殊图标显示
                            item.markerStyle = 6;
                        }

                        db.insertOrUpdateMemberPoint(no, item);
                    }
                    // Any exception skips this call, so endTransaction rolls back the whole batch
                    // rather than keeping a partial update.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e("importKML error.", e);
                } finally {
                    db.endTransaction();
                    db.close();
                }
                // Sent after the transaction closes, whether it committed or not.
                Intent intent = new Intent(BROADCAST_MEMBER_LOC_CHANGE);
                sendBroadcast(intent);
            }
        });

    }

    /**
     * Order of preference: saved preference point, then the client's cached fix converted in
     * initBDLocation, then a fixed default point, so the result is never null.
     */
    public static LatLng getLastKnownLatLng() {
        LatLng p;
        if(lastLatLng!=null)
            p=lastLatLng;
        else if (lastKnownLocation!=null)
            p=new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        else
            p= new LatLng(39.907475, 116.391262); //天安门广场

        return p;
    }

    private void initBDLocation() {

        // Application context is used so the client does not hold on to the service as a Context.
        mBDLocClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        mBDLocClient.registerLocationListener(mBDLocListener);    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy );//设置定位模式
        option.setOpenGps(true);//打开gps
        // Fixes come back in gcj02 coordinates; convertBDToGPS converts them before they are
        // stored.
        option.setCoorType("gcj02");//设置坐标类型
        option.setOpenAutoNotifyMode(5000, 5, 1);
        option.setIsNeedAddress(false);
        option.setNeedDeviceDirect(true);
        mBDLocClient.setLocOption(option);


        // Started before the saved point is read, so fixes may already arrive while the fields
        // below are still being filled.
        mBDLocClient.start();


        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Values come from onDestroy's save; 0 is the default, so a missing pair, or one with a
        // zero coordinate, is treated as absent.
        double lat = settings.getFloat("lat", 0);
        double lon = settings.getFloat("lon", 0);
        if (lat != 0 && lon != 0) {
            lastLatLng = new LatLng(lat, lon);
        }

        // Falls back to a GPS-provider Location built from the saved point when the client has no
        // cached fix; if neither exists, lastKnownLocation keeps its old value.
        if(mBDLocClient.getLastKnownLocation()!=null){
            lastKnownLocation =convertBDToGPS(mBDLocClient.getLastKnownLocation());
        }else if(lastLatLng!=null){
            Location l=new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lastLatLng.latitude);
            l.setLongitude(lastLatLng.longitude);
            lastKnownLocation=l;
        }

        mHandler.sendEmptyMessageDelayed(0,3000);
    }


    /***
     * 将百度定位结果转换为GPS坐标的Location对象
     */
    private static Location convertBDToGPS(BDLocation bdLocation){

        String provider;
        // Type 61 becomes the GPS provider and 161 the network provider; every other type becomes
        // passive, which onReceiveLocation then treats as a non-GPS current fix.
        switch(bdLocation.getLocType()){
            case 61:
                provider=LocationManager.GPS_PROVIDER;
                break;
            case 161:
                provider=LocationManager.NETWORK_PROVIDER;
                break;
            default:
                provider=LocationManager.PASSIVE_PROVIDER;
                break;
        }
        Location location=new Location(provider);

		// Side effect: each conversion overwrites the shared satellite count, even for fixes that
		// are later rejected.
		useTotal=bdLocation.getSatelliteNumber();
		if(useTotal<0)useTotal=0;
        double latitude = bdLocation.getLatitude();
        double longitude = bdLocation.getLongitude();

        // The coordinates pass through PositionUtil.gcj_To_Gps84 and are rounded to six decimals
        // before being stored.
        PositionUtil.Gps newPos = PositionUtil.gcj_To_Gps84(latitude, longitude);
        double wgLat = newPos.getWgLat();
        double wgLon = newPos.getWgLon();
		// 这里得到需要的第三方经纬度,然后去转换成标准经纬度
		location.setLatitude(StringTools.nround(wgLat, 6));
		location.setLongitude(StringTools.nround(wgLon, 6));
		location.setSpeed(bdLocation.getSpeed());
		location.setAltitude(bdLocation.getAltitude());


        //解析百度定位时间
        String t=bdLocation.getTime();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

        // A missing time, or one that does not match yyyy-MM-dd HH:mm:ss, leaves the Location's
        // time at 0.
        long time=0;
        if(t!=null){
            try {
                Date date=format.parse(t);

                time=date.getTime();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		location.setTime(time);
        location.setAccuracy(bdLocation.getGpsAccuracyStatus());
        return location;
    }






    /**
     * 保存当前位置并广播位置变化
     */
    private static void setLocation(Location location, Context ctx,boolean isPhoneLoc) {


        // A fix with either coordinate exactly 0 is dropped without a broadcast, and location
        // keeps its previous value.
        if(location==null
                || location.getLatitude()==0
                ||location.getLongitude()==0)
            return;
            GpsService.location = location;

            Intent toAdd = new Intent(BROADCAST_LOC_CHANGE);
		toAdd.putExtra("lat", location.getLatitude());
		toAdd.putExtra("lon", location.getLongitude());

            // True for fixes from the phone's Baidu client, false for this device's position
            // reported by ComService.
            toAdd.putExtra("isPhoneLoc", isPhoneLoc);
            ctx.sendBroadcast(toAdd);
    }

	/**
	 * Copies only latitude and longitude under the GPS provider; location must be non-null when
	 * this is called.
	 */
	public static Location getLocationClone(){
		Location l=new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(location.getLatitude());
		l.setLongitude(location.getLongitude());
		return l;
	}
    /**
     * Does nothing when the client is already gone, so repeated own-number updates from ComService
     * stop it only once.
     */
    private void removeBDLocation() {
    	if(mBDLocClient!=null) {
            Logger.d("removeBDLocation mBDLocClient=" + mBDLocClient);
            mBDLocClient.unRegisterLocationListener(mBDLocListener);    //移除监听函数
            mBDLocClient.stop();
            mBDLocClient=null;
            // Clearing the position makes the next accepted Baidu fix pass the null-location test
            // in onReceiveLocation.
            location=null;
        }
    }
    
    /**
     * Parses the argument as degrees minutes seconds.
     *
     * @param coordinate the coordidinate as degrees, minutes, seconds
     * @return coordinate represented by its <CODE>double</CODE> value
     * @exception  IllegalArgumentException if <CODE>coordinate</CODE> is wrong
     * @exception  NullPointerException if <CODE>coordinate</CODE> is null
     */
    public static double convert(String coordinate) {
    	if (coordinate == null) {
    		throw new NullPointerException("coordinate");
    	}
                
    	boolean negative = false;
    	// A leading '-' is removed and applied to the final value. An empty string throws from
    	// charAt(0) before this check, an index exception rather than IllegalArgumentException.
    	if (coordinate.charAt(0) == '-') {
    		coordinate = coordinate.substring(1);
    		negative = true;
    	}

    	StringTokenizer st = new StringTokenizer(coordinate, ":");
    	int tokens = st.countTokens();
    	if (tokens < 1) {
    		throw new IllegalArgumentException("coordinate="+coordinate);
    	}
    	try {
    		String degrees = st.nextToken();
    		double val;
    		// A single token is taken as decimal degrees with no range check, so "-200" returns
    		// -200.0.
    		if (tokens == 1) {
    			val = Double.parseDouble(degrees);
    			return negative ? -val : val;
    		}
                        
    		String minutes = st.nextToken();
    		int deg = Integer.parseInt(degrees);
    		double min;
    		double sec = 0.0;
                        
    		// With three tokens, degrees and minutes must be integers and seconds may be decimal;
    		// with two, minutes may be decimal. Example: "12:30.5" gives 12 + 30.5/60 = 12.508333.
    		if (st.hasMoreTokens()) {
    			min = Integer.parseInt(minutes);
    			String seconds = st.nextToken();
    			sec = Double.parseDouble(seconds);
    		} else {
    			min = Double.parseDouble(minutes);
    		}
                        
    		// Only "-180:0" or "-180:0:0" passes with 180 degrees; "180:0" is rejected.
    		boolean isNegative180 = negative && (deg == 180) &&
    		    (min == 0) && (sec == 0);
                        
    		// deg must be in [0, 179] except for the case of -180 degrees 
    		if ((deg < 0.0) || (deg > 179 && !isNegative180)) {
    			throw new IllegalArgumentException("coordinate="+coordinate);
    		}
    		// min must be in [0, 60)
    		if ((min < 0) || (min >= 60)) {
    			throw new IllegalArgumentException("coordinate="+coordinate);
    		}
                        
    		// sec must be in [0, 60)
    		if ((sec < 0) || (sec >= 60)) {
    			throw new IllegalArgumentException("coordinate="+coordinate);
    		}
                        
    		// Example: "12:30:36" gives (43200 + 1800 + 36) / 3600 = 12.51.
    		val = (deg*3600.0 + min*60 + sec) / 3600;
    		return negative ? -val : val;
    	} catch (NumberFormatException e) {
    		throw new IllegalArgumentException("coordinate="+coordinate);
    	}
    }
    
    private void acquireWakeLock() {
    	// The null check means repeated onStartCommand calls acquire the lock only once, and
    	// releaseWakeLock releases that one hold.
    	if (wakeLock == null) {
    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    		// A partial wake lock keeps the CPU running with the screen off, so fixes and
    		// Bluetooth callbacks continue.
    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE , "PostLocationService");
    		if (wakeLock != null) {
    			wakeLock.acquire();
    		}
    	}
    }

    private void releaseWakeLock() {
    	if (wakeLock != null) {
    		wakeLock.release();
    		wakeLock = null;
    	}
    }
	@Override
	public void onDestroy() {
		Logger.d("GpsService onDestroy.........................");
		useTotal=-1;
		if(location!=null&&location.getLatitude()>VERY_SMALL){//防止在还没有真正获得位置点时,就执行了备份。
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Stored as float, so some precision is lost before initBDLocation reads the values
			// back.
			settings.edit()
					.putFloat("lat", (float) location.getLatitude())
					.putFloat("lon", (float) location.getLongitude()).apply();
		}
		
		// Static fields are cleared before the client is stopped, so getLastKnownLatLng returns
		// the default point from now on.
		lastKnownLocation=null;
		location=null;
		lastLatLng=null;
		removeBDLocation();
        if(mHandler!=null)
		    mHandler.removeMessages(0);

		ComService.getInstance().release();
		unregisterReceiver(mReceiver);

		// Removes the leader trace and all member positions, so a new session starts with empty
		// tables.
		TraceDBHelper db=new TraceDBHelper(this);
		db.deletePointByMainId(MapConstants.LEADER_TRACE_ID); //删除领队轨迹
		Logger.d("release  删除领队轨迹");
		db.deleteMemeberPoint();//删除成员当前位置
		Logger.d("release  删除成员位置");
		db.close();
		releaseWakeLock();
		Logger.d("release  完全退出。。。。。。。");
		super.onDestroy();
        // Ends the whole process after cleanup, which also drops every static field and the fix
        // log.
        System.exit(0);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				if(intent.getAction().equals("com.torvalix.ComService.ACTION_SOS_ALERT")) {
					// A missing "state" extra counts as true, so the SOS dialog opens unless the
					// sender passes false.
					boolean state=intent.getBooleanExtra("state", true);					
					if(state){
						SOSMessageModel sosModel= (SOSMessageModel) intent.getSerializableExtra("sosModel");
						Intent dintent=new Intent();
						dintent.setClass(context, SosDialogActivity.class);
						dintent.putExtra("sosModel", sosModel);
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
						// a service context, not from an activity.
						dintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(dintent);
					}
				}
			}
		};
		


    /**
     * 处理百度GPS定位接口
     */
    public class MyBDLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation newLocation) {
            if (newLocation == null) {
                return;
            }

            // Any latitude or longitude below 0.0000001, including negative values, drops the fix
            // before conversion or logging.
            if (newLocation.getLatitude() < 0.0000001||  newLocation.getLongitude() < 0.0000001) { //坐标无效时忽略
                return;
            }


            Location locationFromBaidu = convertBDToGPS(newLocation);

            float moveDistance=0f;
            if(location!=null)
                moveDistance=location.distanceTo(locationFromBaidu);
            // Because && binds tighter than ||, a fix is accepted when there is no current
            // position, when the current one is not from GPS, or when this fix is type 61 with
            // accuracy status 2 or lower. Once a GPS fix is held, later network fixes are only
            // logged.
            if (location== null
                    || !location.getProvider().equals(LocationManager.GPS_PROVIDER)
                    || newLocation.getGpsAccuracyStatus()<=2 && newLocation.getLocType()==61 //GPS定位成功且精度良好
                    )
            {
                // Algorithm may move the BDLocation's coordinates in place, so it is converted
                // again to pick up the smoothed position.
                Algorithm(newLocation);
                locationFromBaidu =convertBDToGPS(newLocation);
                /**处理百度的经纬度转换为GPS **/
                setLocation(locationFromBaidu,GpsService.this,true);
                // location can still be null here if setLocation dropped a zero coordinate; a null
                // log entry then records the skipped fix.
                if(location!=null){
                    addLog(location,true);
                }else
                {
                    Logger.d("BDLL null");
                    addLog(null,false);
                }
            } else {
                addLog(locationFromBaidu,false);

            }

        }


        private void addLog(Location locationFromBaidu, boolean use) {
            // Newest entries go to the front; above 1000 the oldest at the tail is removed,
            // keeping the size at 1000.
            gpsLogs.add(0,new MapLogActivity.LocLog(locationFromBaidu,use));
            if(gpsLogs.size()>1000)
                gpsLogs.removeLast();
            EventBus.getDefault().post(new MapLogEvent()); // MapLogActivity redraws the log
        }

       

        /**
         * 根据近期位置的加权速度平滑当前位置
         */
        private boolean Algorithm(BDLocation location) {
            boolean iscalculate  = false;

            // The first two fixes are only recorded; smoothing needs at least two earlier fixes.
            if (locationList.isEmpty() || locationList.size() < 2) {
                LocationEntity temp = new LocationEntity();
                temp.location = location;
                temp.time = System.currentTimeMillis();
                locationList.add(temp);
            } else {

                // Trims to five before scoring, so the loop reads at most five entries and
                // EARTH_WEIGHT indexes 0 to 4.
                if (locationList.size() > 5)
                    locationList.removeFirst();
                double score = 0;
                for (int i = 0; i < locationList.size(); i++) {
                    LatLng lastPoint = new LatLng(locationList.get(i).location.getLatitude(), locationList.get(i).location.getLongitude());
                    LatLng curPoint = new LatLng(location.getLatitude(), location.getLongitude());
                    double distance = DistanceUtil.getDistance(lastPoint, curPoint);
                    // Speed is metres over elapsed milliseconds, divided again by 1000: 10 m after
                    // 2000 ms gives 10 / 2000 / 1000 = 0.000005. A zero elapsed time gives
                    // infinity, which falls outside the band below.
                    double curSpeed = distance / (System.currentTimeMillis() - locationList.get(i).time) / 1000;
                    score += curSpeed * BaiduUtils.EARTH_WEIGHT[i];
                }

                // Inside the band the fix becomes the midpoint of itself and the newest stored
                // fix, changing the caller's BDLocation.
                if (score > 0.00000999 && score < 0.00005) { //经验值

                    location.setLongitude((locationList.get(locationList.size() - 1).location.getLongitude() + location.getLongitude()) / 2);
                    location.setLatitude((locationList.get(locationList.size() - 1).location.getLatitude() + location.getLatitude()) / 2);
                    iscalculate = true;
                }
                // The fix is stored after any smoothing, so later scores measure from smoothed
                // positions.
                LocationEntity newLocation = new LocationEntity();
                newLocation.location = location;
                newLocation.time = System.currentTimeMillis();
                locationList.add(newLocation);
            }

            return iscalculate;

        }
    }
    /**
     * Pairs a Baidu fix with the System.currentTimeMillis() value at which Algorithm stored it.
     */
    class LocationEntity {

        BDLocation location;
        long time;

    }

}
