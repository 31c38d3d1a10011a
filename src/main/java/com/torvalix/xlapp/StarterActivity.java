/*
 * Splash screen that checks for Bluetooth LE support, plays a short zoom animation and then opens
 * either the main screen or a login screen. onMyCreate inflates the layout and calls initData.
 * When BLE is available, initData sets the image, posts an empty message to the handler and starts
 * GpsService. The handler scales the image from 1.5 to 1 over one second, and the animation's end
 * listener calls init, which reads stored preferences and the member database to pick the next
 * activity and then finishes. Without BLE only a dialog is shown, and nothing moves the user past
 * this screen.
 */
package com.torvalix.xlapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.user.activity.LoginEmailActivity;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class StarterActivity extends AbstractActivity{
    private static final String TAG="StarterActivity";
    /**
     * Request code checked in onActivityResult; if that request comes back cancelled, the splash
     * screen closes.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Assigned only in the BLE branch of initData, which is also the only place that posts to the
     * handler, so the animation never runs with it null.
     */
    private ImageView iv=null;
	View view;
    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = initUI(inflater, null);
        setContentView(v);
        initView();
        registerListeners();
        initData();
        fetchIntent();
    }
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }
    public View initUI(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_start, null);
        return view;
    }

    /**
     *	检查设备是否支持BLE
     */
    private boolean checkBluetooth(){
    	// Returns true only when the system reports the BLE feature and the BluetoothManager
    	// returns an adapter; a device without the feature returns false without touching the
    	// Bluetooth service.
    	boolean isSupportBluetoothLE=false;
    	 // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
    	if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
    	{
    		isSupportBluetoothLE=false;
    	}
    	else
    	{
    		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        	isSupportBluetoothLE=mBluetoothAdapter!=null?true:false;
    	}
    	return isSupportBluetoothLE;
    }

    public void initData() {
    	 if(checkBluetooth()){
    		 //本地化
    		 iv=(ImageView)findViewById(R.id.iv);
			 // Only the "zh" language switches to the welcome drawable; other locales keep the
			 // image set in the layout.
			 if(Locale.getDefault().getLanguage().equals("zh")){
				 iv.setImageResource(R.drawable.welcome);
    		 }
    		 // The message is handled on a later pass of the main looper, after initData and the
    		 // rest of onMyCreate have returned.
    		 Message message = Message.obtain();
			 handler.sendMessage(message);
			 
    		 //************************ 开启GPS定位服务 ******************************//
    		 Intent sintent = new Intent();
    		 sintent.setClass(this, GpsService.class);
    		 startService(sintent);
    	 }else{
    		 DialogUtil.showDialog(this, "小狼提示","需要蓝牙4.0，您的设备不支持，无法使用！",true);
    	 }
    }
    
    //动画效果
    private Handler handler = new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//播放动画效果
			AnimatorSet animatorSet = new AnimatorSet();
			// Both axes shrink together from 1.5x to normal size over 1000 ms at a constant rate.
			final ObjectAnimator scaleX =
					   ObjectAnimator.ofFloat(iv, "scaleX", 1.5f,1f);
			final ObjectAnimator scaleY =
					   ObjectAnimator.ofFloat(iv, "scaleY", 1.5f,1f);
			animatorSet.setDuration(1000);
			animatorSet.setInterpolator(new LinearInterpolator());
			animatorSet.play(scaleX).with(scaleY);
			animatorSet.start();
			animatorSet.addListener(new AnimatorListenerAdapter() {
				 @Override
				 public void onAnimationEnd(Animator animation) {
				  super.onAnimationEnd(animation);
				  init();
				 }
				});
		}	
	};
	
	/**
	 * MainActivity needs a stored user id whose row exists in the member database, plus either a
	 * non-empty token or the guest flag. Every other case goes to LoginActivity when
	 * SystemUtil.isZh is true, or to LoginEmailActivity otherwise. For example, if a token is
	 * stored but no member row is found, the user goes to login.
	 */
	void init(){
		Intent intent = new Intent();
		String user_uid = SpUtils.getKeyString(SpUtils.USER_UID, "");
		MemberInfoModel memberInfo = null;
		if(!StringUtils.isEmpty(user_uid)){
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(this);
			try {
				memberInfo = dbHelper.getMemberInfoByUid(SpUtils.getKeyString(SpUtils.USER_UID, ""));
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
		if ((!StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.TOKEN, "")))
				&& (!StringUtils.isEmpty(user_uid))&& (memberInfo != null)
				) {
			intent.setClass(this, MainActivity.class);
		}else if(SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)&& (!StringUtils.isEmpty(user_uid)) && (memberInfo != null)){
			intent.setClass(this, MainActivity.class);
		}else{
			if(SystemUtil.isZh(this)){//添加语言判断
				intent.setClass(this, LoginActivity.class);
			}else{
				intent.setClass(this, LoginEmailActivity.class);//国际版登录页面
			}
		}
		startActivity(intent);
		// Finishing removes the splash from the back stack, so pressing Back on the next screen
		// does not return here.
		finish();
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    /**
     * 	 initiate all the views
     */
    public void initView() {
    	
    }
    /**
     *   add your listeners here
     */
    public void registerListeners() {
    }
    public void fetchIntent() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 用户没有启动蓝牙,现在关闭该页面
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
        	finish();
        	return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onResume() {
    	Logger.d("onResume....");
		super.onResume();
		// Each resume and pause is paired with a MobclickAgent call so Umeng analytics can track
		// this screen's session.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		Logger.d("onPause.....");
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
