/*
 * Runs on the Looper of the thread that constructs it and turns ResponseMessage replies into UI
 * effects according to Message.what: error toasts, a loading dialog or system notifications. Codes
 * it does not handle itself are passed, with the reply's params, to the callback set through
 * setCallback. Any exception in dispatch or in the helpers is caught and logged, so one bad
 * message does not stop the handler.
 */
package com.torvalix.xlapp.chart.services;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.utils.NotificationManagerUtils;
import com.torvalix.xlapp.utils.ProgressDialog;

public class ResponseMessageHandler extends Handler {
	private Context context;
	private NotificationManagerUtils notificationUtils;
	private MessageResponseAgent.MessageResponseCallBack callback;
	
	public ResponseMessageHandler(Context context) {
		this.context = context;
		notificationUtils = new NotificationManagerUtils(this.context);
	}
	
	public void setCallback(MessageResponseAgent.MessageResponseCallBack callback) {
		this.callback = callback;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			ResponseMessage resp = null;
			super.handleMessage(msg);
			if(msg != null) {
				if(msg.obj != null) {
					 // An obj that is not a ResponseMessage throws ClassCastException here, which
					 // the catch below logs; a null obj is skipped and never reaches the callback.
					 resp = (ResponseMessage) msg.obj;
					 
					 switch(msg.what) {
					 case ResponseMessage.RESPONSE_MSG_ERROR_TIP:
						 errorTipMsgHandler(resp);
						 break;
					 case ResponseMessage.RESPONSE_MSG_NOTICE:
						 noticeMsgHandler(resp);
						 break;
					 case ResponseMessage.RESPONSE_LOADING_MSG_TIP:
						 showLoadingDialog(resp);
						 break;
					 default:
						 // With no callback set, result codes are dropped silently.
						 if(callback != null && msg.obj != null) {
							 callback.callback(msg.what, resp.params);
						 }
					 }
				}
			}
			
		} catch(Exception e) {
			Logger.e("处理响应消息时,出现异常.", e);
		}
	}
	
	
	/**
	 * 错误提示信息处理器
	 */
	public void errorTipMsgHandler(ResponseMessage resp) {
		// A null resp.params throws here, and the catch in handleMessage absorbs it.
		Object obj = resp.params.get(ResponseMessage.RESPONSE_ERROR_TIP_MSG);
		if(obj != null) {
			Toast.makeText(context, String.valueOf(obj), Toast.LENGTH_LONG).show();
		}
	}
	
	public void showLoadingDialog(ResponseMessage resp) {
		Object obj = resp.params.get(ResponseMessage.RESPONSE_LOADING_MSG_ISLOADING);
		if(obj != null) {
			if(obj instanceof Boolean) {
				// Converting through String gives back the same boolean. A loading message is
				// shown only when the RESPONSE_LOADING_MSG value is a String; otherwise nothing is
				// shown.
				boolean isloadingDialog = Boolean.valueOf(String.valueOf(obj));
				ProgressDialog progressDialog = new ProgressDialog(this.context);
				if(isloadingDialog) {
					obj = resp.params.get(ResponseMessage.RESPONSE_LOADING_MSG);
					if(obj != null) {
						if(obj instanceof String) {
							String loadingMsg = String.valueOf(obj);
							progressDialog.closeLoading();
							progressDialog.loading(loadingMsg);
						}
					}
				} else {
					progressDialog.closeLoading();
				}
			}
		}
	}
	
	/**
	 * 通知消息处理器
	 */
	public void noticeMsgHandler(ResponseMessage resp) {
		Object obj = resp.params.get(ResponseMessage.RESPONSE_NOTICE_MSG);
		if(obj != null) {
			// Values of any other type are ignored, so no notification is posted.
			if(obj instanceof NoticeMessage) {
				NoticeMessage msg = (NoticeMessage) obj;
				// Notification built with the app icon and posted under msgID, which also keys its
				// PendingIntent.
				Notification notification = notificationUtils.genNotification(msg.msgID, R.drawable.ic_launcher, msg.msgNoticeTitle, msg.msgTitle, msg.msgContent, 
						msg.targetClass, msg.params, true);
				notificationUtils.notify(msg.msgID, notification);
			}
		}
	}
}
