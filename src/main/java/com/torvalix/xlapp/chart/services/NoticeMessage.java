/*
 * Serializable payload for one system notification, holding its titles, content, the class to open
 * and extra params; msgID defaults to NOTICE_NORMAL (999) and is the id noticeMsgHandler posts it
 * under.
 */
package com.torvalix.xlapp.chart.services;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 通知消息
 */
public class NoticeMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int NOTICE_NORMAL = 999;
	public static final int NOTICE_GROUP_CHAT = 1000;
	public static final int NOTICE_SINGLE_CHAT = 1001;
	
	public static final String PARAMS_NOTIFY_KEY = "PARAMS_NOTIFY_KEY";
	
	public String msgNoticeTitle; //消息通知标题
	public String msgTitle;
	public String msgContent;
	public Class<?> targetClass;
	public int msgID = NOTICE_NORMAL;
	public HashMap<String, Object> params;
}
