/*
 * Base activity that subclasses extend to get shared setup: a portrait lock, no title,
 * registration with a shared ActivityManager, a request agent bound to the message service, the
 * shared response agent and a loading dialog. onCreate completes this setup and then calls
 * onMyCreate, where subclasses build their screen. It also offers toast and loading helpers, wires
 * a CustomNavBar back action when the layout has one, and judges network results through
 * handlerReqFilter.
 */
package com.torvalix.xlapp.common.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.ActivityManager;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.services.MessageRequestAgent;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.utils.ProgressDialog;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.view.CustomNavBar;

import java.util.List;

public abstract class AbstractActivity extends FragmentActivity {
	public Context mContext;
	private MessageRequestAgent reqMsgAgent;
	private MessageResponseAgent respMsgAgent;
	public ProgressDialog loadingDialog;
	private static ActivityManager sManager = ActivityManager.getInstance();
	public CustomNavBar titleBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		
		// Portrait is requested before super.onCreate, and only when the current request differs,
		// which avoids a redundant request.
		if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before any content is set. That is why onMyCreate, where
		// subclasses call setContentView, comes last.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		sManager.onCreate(this);
		
		reqMsgAgent = new MessageRequestAgent(getApplicationContext());
		// The response agent is obtained with this activity, while the request agent gets the
		// application context.
		respMsgAgent = MessageResponseAgent.getIntance(this);
		loadingDialog = new ProgressDialog(this);
		
		onMyCreate(savedInstanceState);
	}
	
	public MessageRequestAgent getReqMsgAgent() {
		return reqMsgAgent;
	}
	
	public MessageResponseAgent getRespMsgAgent() {
		return respMsgAgent;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Only layouts set through this resource-id overload get the title bar lookup. The left
		// image and the left text both close the activity.
		View view = this.findViewById(R.id.titleBar);
		if(view != null && view instanceof CustomNavBar) {
			titleBar = (CustomNavBar) view;
			titleBar.setOnItemclickListner(CustomNavBar.ClickType_LEFT_IMAGE, new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}
				
			});
			
			titleBar.setOnItemclickListner(CustomNavBar.ClickType_LEFT_TEXT, new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					AbstractActivity.this.finish();
					
				}
				
			});
		}	
	}
	
	public abstract void onMyCreate(Bundle savedInstanceState);
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// While a view has focus, a touch only hides the keyboard and returns whether it was
		// hidden; the event does not reach super.
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			result = mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}
	
	/**
	 * 显示Toast 较短
	 */
	public void showToastMsg(String msg) {
		Toast.makeText(this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 显示Toast 较长时间
	 */
	public void showLongToastMsg(String msg) {
		Toast.makeText(this.getBaseContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	public void showLoading(String msg) {
		if(loadingDialog != null) {
			// Any open dialog is closed before loading is called again with the new message.
			if(loadingDialog.isLoading()) {
				loadingDialog.closeLoading();
			}
			
			loadingDialog.loading(msg);
		}
	}
	
	public void updateLoadingDialog(String msg) {
		// Does nothing unless a dialog is showing.
		if(loadingDialog != null && loadingDialog.isLoading()) {
			loadingDialog.setMessage(msg);
		}
	}
	
	public void closeLoadingDialog() {
		if(loadingDialog.isLoading()) {
			loadingDialog.closeLoading();
		}
	}
	
	public String getCurrentUserId() {
		// Returns the empty string if the database lookup throws.
		String currentUserId = "";
		try {
			MemberInfoDBHelper helper = new MemberInfoDBHelper(this.getApplication());
			currentUserId = helper.getCurrentUserId();
		} catch(Exception e) {
			Logger.e("获取已登录成员ID时出现异常.", e);
		}
		
		return currentUserId;
	}
	
	/**
	 * These static helpers delegate to the single ActivityManager instance shared by all
	 * subclasses.
	 */
	public static Activity getTopActivity() {
		return sManager.getTopActivity();
	}
	
	public static List<Activity> getActivities() {
		return sManager.getActivities();
	}
	
	public static void finishAllActivities() {
		sManager.finishAllActivities();
	}
	
	public static String getAplicationInBackgroundFlag() {
		return sManager.getAplicationInBackgroundFlag();
	}
	
	/**
	 * 请求过滤器 true 过滤 false 放行
	 */
	public boolean handlerReqFilter(Object response) {
		// Returns true (filter) for null, for any String and for any BaseResult whose retCode is
		// not "1", each after showing a toast; only a retCode of "1" returns false. Example: a
		// BaseResult with retCode "0" and a blank retDesc shows abstract_activity_4 and returns
		// true.
		boolean result = true;
		if (null == response) {
			showToastMsg(this.getString(R.string.abstract_activity_1));
		} else {
			if(response.getClass().equals(String.class)) {
				final String IP_ERROR = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
				if ((String) response == IP_ERROR) {
					showToastMsg(this.getString(R.string.abstract_activity_2));
				} else if ((String) response == NetUtils.TIME_OUT) {
					showToastMsg(this.getString(R.string.abstract_activity_3));
				} else {
					showToastMsg((String) response);
				}
			} else {
				if (!((BaseResult) response).getRetCode().equals("1")) {
					showToastMsg(StringUtils.isBlank(((BaseResult) response).getRetDesc()) ? this.getString(R.string.abstract_activity_4) : ((BaseResult) response).getRetDesc());
				} else {
					result = false;
				}
			}
			
		}
		return result;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		sManager.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		sManager.onResume(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binding happens in onStart, so reqMsgAgent, created in onCreate, is always set by this
		// point.
		reqMsgAgent.bindMessageService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		reqMsgAgent.unBindMessageService();
		sManager.onDestroy(this);
	}
}
