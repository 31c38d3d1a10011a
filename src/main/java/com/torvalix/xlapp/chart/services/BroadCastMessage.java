/*
 * Defines the action strings and the extra key for in-app broadcasts; MessageResponseAgent sends
 * Intents with these actions, carrying a params map under PARAMS_BROADCAST_KEY.
 */
package com.torvalix.xlapp.chart.services;

import java.io.Serializable;
import java.util.HashMap;

/**
* 广播消息对象
*/
public class BroadCastMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Receivers read the params HashMap from the Intent extras under this key.
	 */
	public static final String PARAMS_BROADCAST_KEY 					= "PARAMS_BROADCAST_KEY";
	
	public static final String	RESPONSE_BROADCAST_MSG_RESULT_QUIT_TEAM 				= "com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_QUIT_TEAM";
	public static final String	RESPONSE_BROADCAST_MSG_RESULT_KICK_TEAM					= "com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_KICK_TEAM";
	public static final String	RESPONSE_BROADCAST_MSG_RESULT_DISMISS_TEAM 				= "com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_DISMISS_TEAM";
	public static final String	RESPONSE_BROADCAST_MSG_RESULT_REFRESH_MY_TEAMINFO 		= "com.torvalix.services.RESPONSE_BROADCAST_MSG_RESULT_REFRESH_MY_TEAMINFO";
	/**
	 * The value lacks the BROADCAST_MSG_RESULT part of the constant's name, so receivers must
	 * match on the constant itself rather than on a string built from the name.
	 */
	public static final String 	RESPONSE_BROADCAST_MSG_RESULT_RELOAD_GROUPCHAT_LIST 	= "com.torvalix.services.RESPONSE_RELOAD_GROUPCHAT_LIST";
	public static final String 	RESPONSE_BROADCAST_MSG_RESULT_RELOAD_CONVERSATION_LIST 	= "com.torvalix.services.RESPONSE_RELOAD_CONVERSATION_LIST";
    public static final String 	RESPONSE_BROADCAST_MSG_RESULT_RELOAD_SINGLECHAT_LIST 	= "com.torvalix.services.RESPONSE_RELOAD_SINGLECHAT_LIST";

	
	public String 				  action;
	public HashMap<String, Object> params;
}
