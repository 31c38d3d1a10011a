/*
 * Records a GPS track in the background. A receiver turns each location-change broadcast from
 * GpsService into message 1 on mHandler. The handler filters the fix, appends it as a point to the
 * current line through TraceDBHelper, and broadcasts ACTION_MY_TRACE with the new point id. The
 * line id, pause/start state and distance live in static fields of MapFragment that the service
 * both reads and writes, so foreground and background recording share one running total. A
 * notification with id 100 shows the point count and distance and is cancelled in onDestroy. If
 * the line id is -1 when a point is saved, the service stops itself.
 */
package com.torvalix.xlapp.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.StarterActivity;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.fragments.MapFragment;
import com.torvalix.xlapp.utils.NotificationManagerUtils;
import com.torvalix.xlapp.utils.StringTools;

import java.util.Date;

public class MapTraceService extends Service {
	protected static final String TAG = "MapTraceService";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.d("TraceService onCreate.");
		super.onCreate();
		// Created here before the first notification, though showAppNotification and
		// updateNotification also create it if it is still null.
		notificationUtils = new NotificationManagerUtils(this);
		// The initial notification shows one point and zero metres under id 100, the same id that
		// updateNotification replaces and onDestroy cancels.
		showAppNotification(1, 0,getString(R.string.map_trace_service_2));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.d("TraceService onStart....................");
		super.onStart(intent, startId);
		try {
			IntentFilter myIntentFilter = new IntentFilter();
	        myIntentFilter.addAction("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE");
	        // From here on, each location-change broadcast posts message 1 to mHandler.
	        registerReceiver(mBroadcastReceiver, myIntentFilter);
	        
	        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        	// A stored line id other than -1 means a recording was under way, so the line id and
        	// start state are put back into MapFragment and new points keep going into that line.
        	int tempTraceId = sharedPreferences.getInt(P_TRACE_LINE_ID, -1);
        	if(tempTraceId != -1){
        		MapFragment.mTraceDbId = tempTraceId;
        		MapFragment.mState = MapFragment.STATE_CODE.start;
        	}
		} catch (Exception e) {
			Logger.e("onStart error.",e);
		}
	}
	
	/**
	 * The handler is built on the thread that creates the service, so handleMessage runs there;
	 * mPreLocation and mLineCount keep their values across messages for the life of the service.
	 */
	Handler mHandler = new Handler() {
		private Location mPreLocation;
		private int mLineCount;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(GpsService.location != null && GpsService.location.getLatitude() != 0){
	        		// While paused, fixes are dropped without updating mPreLocation, so the first
	        		// fix after resuming is measured from the last saved point.
	        		if(MapFragment.mState == MapFragment.STATE_CODE.pause){
		        		Logger.w("is pause...return..");
		        		return ;
		        	}
					//只接收GPS数据
					if (GpsService.location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
						if (mPreLocation != null) {
							//计算距离单位米
							double mi = GpsService.location.distanceTo(mPreLocation);
							
							// A fix closer than straceMinLen metres to the last saved point is
							// skipped and mPreLocation stays put, so small moves add up: with
							// fixes 2 m apart, one is dropped, and the next one, 4 m from the
							// saved point, is kept and adds 4 to mMi.
							if (mi < straceMinLen) {
								Logger.d("mi="+mi+", straceMinLen="+straceMinLen+", MainFrmtActivity.useTotal="+GpsService.useTotal);
								return;
							}else{
								MapFragment.mMi += mi;
							}
						}
						// A non-zero MapFragment.mLineCount is copied as the count; otherwise the
						// handler counts its own saved points starting from zero.
						if(MapFragment.mLineCount != 0){
							//在前台，已经开始了采集路径
							mLineCount = MapFragment.mLineCount;
						}else{
							//不在前台，在后台采集路径，依靠自己来增加数量。
							mLineCount += 1;
						}
						// The total distance is passed truncated to whole metres; the notification
						// only changes once the count reaches 2.
						updateNotification(mLineCount,(int) MapFragment.mMi,getString(R.string.map_trace_service_0));
						
						mPreLocation = GpsService.location;
						MyOverlayItem item = new MyOverlayItem();
						item.pType = "line";
						item.lat = GpsService.location.getLatitude();
						item.lon = GpsService.location.getLongitude();
						item.alt = GpsService.location.getAltitude();
						if(GpsService.location != null){
							item.speed = GpsService.location.getSpeed();
						}
						item.time = StringTools.sdf_full.format(new Date());
						item.content = "line";
						TraceDBHelper db = new TraceDBHelper(MapTraceService.this);
						try {
							// A line id of -1 is treated as a deleted line: the throw lands in the
							// catch below, which shows a toast, drops queued fixes and stops the
							// service.
							if(MapFragment.mTraceDbId == -1){
								throw new RuntimeException("线路异常删除.");
							}
							int id = db.insertPoint(MapFragment.mTraceDbId, item);
							// Listeners receive the row id returned by insertPoint in the "id"
							// extra.
							Intent intent = new Intent(ACTION_MY_TRACE);
							intent.putExtra("id", id);
							sendBroadcast(intent);
						} catch (Exception e) {
							Logger.d("save db error.", e);
							Toast.makeText(MapTraceService.this, R.string.map_trace_service_1, Toast.LENGTH_LONG).show();
							mHandler.removeMessages(1);
							MapTraceService.this.stopSelf();
							return ;
						}finally{
							// The helper is closed on every path, including the early return from
							// the catch.
							db.close();
						}
						Logger.d("MapTraceService lat=" + item.lat+", lon=" + item.lon+", mLineCount=" + mLineCount);
					}
				}else{
					Logger.w("location is null or MainFrmtActivity.latitude=0. gpsservice error.");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Minimum distance in metres between two saved points.
	 */
	private static int straceMinLen = 3;
	private static int straceMinTime = 20;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent i) {
	    	if (i.getAction().equals("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE")) {
	    		// Only a signal is passed on; the handler reads the latest fix from
	    		// GpsService.location itself.
	    		mHandler.sendEmptyMessage(1);
	    	}
	    }
	};
	
	@Override
	public void onDestroy() {
		Logger.d("TraceService onDestroy.");
		super.onDestroy();
		// Queued fixes are dropped and the receiver is removed so no new ones arrive, then
		// notification 100 is removed.
		mHandler.removeMessages(1);
		unregisterReceiver(mBroadcastReceiver);
		notificationUtils.cancel(100);
	}

	/**
	 * 成员
	 */
	public final static String ACTION_MY_TRACE = "com.leduoworks.gpstoolbox.service.MapTraceService_Broadcast";
	public final static String P_TRACE_LINE_ID = "P_TRACE_LINE_ID";//保存线路ID，需要在程序bug闪退的情况下继续采集数据。
	/**
	 * Holds the last built notification, replaced on every show or update.
	 */
	Notification notif;
	NotificationManagerUtils notificationUtils;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	void showAppNotification(int pcount,int mi,String tickerText){
		if(notificationUtils == null){
			notificationUtils = new NotificationManagerUtils(MapTraceService.this);
		}
		String from = getString(R.string.map_trace_service_0);
		// The title switches to the paused text while MapFragment is paused.
		if(MapFragment.mState == MapFragment.STATE_CODE.pause){
    		from = getString(R.string.map_trace_service_3);
    	}
		// The body is resource text 4, the point count, resource text 5, then the distance in
		// metres.
		String message = getString(R.string.map_trace_service_4) + pcount+getString(R.string.map_trace_service_5) + mi;
		// Tapping this first notification opens StarterActivity.
		notif = notificationUtils.genNotification(1, R.drawable.ic_launcher, from, 
				from,message , StarterActivity.class,
				null, false);
		notificationUtils.notify(100, notif);
		
	}
	
	void updateNotification(int pcount,int mi,String tickerText) {
		if(notificationUtils == null){
			notificationUtils = new NotificationManagerUtils(MapTraceService.this);
		}
		
		// Counts below 2 leave the current notification as it is; from 2 on it is rebuilt, and
		// tapping it opens MainActivity instead.
		if(pcount >= 2){
			String from = getString(R.string.map_trace_service_0);
			if(MapFragment.mState == MapFragment.STATE_CODE.pause){
	    		from = getString(R.string.map_trace_service_3);
	    	}
			String message = getString(R.string.map_trace_service_4) + pcount+getString(R.string.map_trace_service_5) + mi;
			
			
			notif = notificationUtils.genNotification(1, R.drawable.ic_launcher, from, 
					from,message , MainActivity.class,
					null, false);
			notificationUtils.notify(100, notif);
		}
	}
}
