/*
 * Serializable reply whose params map carries the payload. The string constants are keys into that
 * map, and the integer constants serve as Message.what codes read by ResponseMessageHandler.
 */
package com.torvalix.xlapp.chart.services;

import java.io.Serializable;
import java.util.HashMap;

public class ResponseMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String RESPONSE_INVOKE_RESULT_MSG = "RESPONSE_INVOKE_RESULT_MSG";
	/**
	 * The key's value differs from the constant's name, so senders and readers must both use the
	 * constant, not the literal text.
	 */
	public static final String RESPONSE_ERROR_TIP_MSG = "RESPONSE_ERROR_MSG";
	public static final String RESPONSE_NOTICE_MSG = "RESPONSE_NOTICE_MSG";
	public static final String RESPONSE_LOADING_MSG = "RESPONSE_LOADING_MSG";
	public static final String RESPONSE_LOADING_MSG_ISLOADING = "RESPONSE_LOADING_MSG_ISLOADING";
	
	public static final int RESPONSE_MSG_RESULT_CREATETEAM = 0;
	public static final int RESPONSE_MSG_RESULT_CREATETEAM_SUCCESS = 1;
	public static final int RESPONSE_MSG_RESULT_UPDATEMEMBER = 2;
	public static final int RESPONSE_MSG_RESULT_LOAD_NEARBY_TEAMS = 3;
	public static final int RESPONSE_MSG_RESULT_RELOAD_TEAMINFO = 4;
	public static final int RESPONSE_MSG_RESULT_DISMISS_TEAM = 5;
	
	/**
	 * ResponseMessageHandler handles -1, -2 and -3 itself (error toast, loading dialog and
	 * notification); every other what code goes to its callback.
	 */
	public static final int RESPONSE_MSG_RESULT_INVOKE = -2;		//调用其他方法消息
	public static final int RESPONSE_MSG_ERROR_TIP = -1;	//错误信息
	public static final int RESPONSE_MSG_NOTICE = -3;		//通知消息
	public static final int RESPONSE_LOADING_MSG_TIP = -2;
	public static final int RESPONSE_CANCEL_LOADING_DIALOG = -3;
	
	public HashMap<String, Object> params;
}
