/*
 * Runs a bound service that gives clients the binder of a Messenger wrapping a
 * RequestMessageHandler, and listens for the team dismiss, kick and quit broadcasts while the
 * service exists. onCreate registers the receiver, builds the thread pool, and creates the handler
 * and its Messenger. onBind then returns that Messenger's binder, and onDestroy unregisters the
 * receiver. The receiver turns each of those broadcasts into a launch of MainActivity, adding
 * alert extras for dismiss and kick.
 */
package com.torvalix.xlapp.chart.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Messenger;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 消息服务
 */
public class MessageService extends Service {
	/**
	 * workQueue is an unbounded LinkedBlockingDeque, so once three threads exist, extra tasks wait
	 * in the queue and the pool does not grow toward maximumPoolSize.
	 */
	private int corePoolSize = 3;
	private int maximumPoolSize = 5;
	private int keepAliveTime = 2;
	private TimeUnit timeUnit = TimeUnit.MINUTES;
	private LinkedBlockingDeque<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
	private ThreadPoolExecutor executor;
	private RequestMessageHandler handler;
	private Messenger messenger = null;
	private NotifyMsgReceiver notifyMsgReceiver;
	/**
	 * Guards registration so the receiver is registered at most once and is unregistered only if
	 * it was registered; unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean isNotifyOpen = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d("MessageService.onCreate");
		
		if(!isNotifyOpen) {
			notifyMsgReceiver = new NotifyMsgReceiver();
			
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_DISMISS_TEAM");
			myIntentFilter.addAction("com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_QUIT_TEAM");
			myIntentFilter.addAction("com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_KICK_TEAM");
			
			registerReceiver(notifyMsgReceiver, myIntentFilter);
			
			isNotifyOpen = true;
		}
		
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue);
	
		handler = new RequestMessageHandler (this);
		// onBind hands out this Messenger's binder, and clients send their requests through it to
		// handler.
		messenger = new Messenger(handler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d("MessageService.onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d("MessageService.onDestroy");
		if(isNotifyOpen) {
			unregisterReceiver(notifyMsgReceiver);
			isNotifyOpen = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.d("MessageService.onBind");
		IBinder binder = null;
		if(messenger != null) {
			binder = messenger.getBinder();
		} else {
			Logger.e("消息服务再绑定时出现异常.");
		}
		
		return binder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Logger.d("MessageService.onRebind");
	}
	
	/**
	 * 处理推送通知消息的接收器
	 */
	public class NotifyMsgReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				try {
					String action = intent.getAction();
					Intent lanuchIntent = new Intent();
					// setFlags replaces any existing flags, then addFlags ORs in NEW_TASK, which
					// is required to start an activity from the service's non-activity context.
					// CLEAR_TOP reuses an existing MainActivity by finishing the activities above
					// it.
					lanuchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					lanuchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if("com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_DISMISS_TEAM".equals(action)) {
						lanuchIntent.setClass(getApplicationContext(), MainActivity.class);
						lanuchIntent.putExtra("INTENT_ALERT_DIALOG", true);
						lanuchIntent.putExtra("INTENT_ALERT_DIALOG_CONTENT", context.getString(R.string.message_service_1));
						
						startActivity(lanuchIntent);
					} else if("com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_KICK_TEAM".equals(action)) {
						lanuchIntent.setClass(getApplicationContext(), MainActivity.class);
						lanuchIntent.putExtra("INTENT_ALERT_DIALOG", true);
						lanuchIntent.putExtra("INTENT_ALERT_DIALOG_CONTENT", context.getString(R.string.message_service_2));
					
						startActivity(lanuchIntent);
					} else if("com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_QUIT_TEAM".equals(action)) {
						// Quit launches MainActivity with no alert extras. Any other action falls
						// through and does nothing.
						lanuchIntent.setClass(getApplicationContext(), MainActivity.class);
						startActivity(lanuchIntent);
					} 
				} catch(Exception e) {
					Logger.e("处理通知消息时出现异常.", e);
				}
			}
		}
		
		
	}
}
