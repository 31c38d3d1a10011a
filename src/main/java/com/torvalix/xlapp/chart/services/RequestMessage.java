/*
 * Serializable request whose kind is named by the integer constants 1 through 16 and whose
 * arguments travel in the params map.
 */
package com.torvalix.xlapp.chart.services;

import java.io.Serializable;
import java.util.HashMap;

public class RequestMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Codes run from 1 to 16 with no gaps or repeats, so a new request kind needs a fresh value to
	 * stay distinct.
	 */
	public static final int REQUEST_MSG_CREATETEAM = 1;
	public static final int REQUEST_MSG_UPDATE_MEMBERINFO = 2;
	public static final int REQUEST_MSG_DISMISS_TEAM = 3;
	public static final int REQUEST_MSG_QUIT_TEAM = 4;
	public static final int REQUEST_MSG_KICK_TEAM = 5;
	public static final int REQUEST_MSG_JOIN_TEAM = 6;
	public static final int REQUEST_MSG_JOIN_TEAM_PASSWD = 7;
	public static final int REQUEST_MSG_REFRESH_NEARBY_TEAM = 8;
	public static final int REQUEST_MSG_APPROVE_JOIN_TEAM = 9;
	public static final int REQUEST_MSG_REJECT_JOIN_TEAM = 10;
	public static final int REQUEST_MSG_SEND_GROUPCHAT_TEXTMESSAGE = 11;
	public static final int REQUEST_MSG_SEND_GROUPCHAT_LOCATIONMESSAGE = 12;
	public static final int REQUEST_MSG_SEND_SINGLECHAT_TEXTMESSAGE = 13;
	public static final int REQUEST_MSG_SEND_SINGLECHAT_LOCATIONMESSAGE = 14;
	public static final int REQUEST_MSG_SEND_GROUPCHAT_SOSMESSAGE = 15;
	public static final int REQUEST_MSG_JOIN_TEAM_CHANNEL = 16;
	
	/**
	 * Arguments keyed by string; the field is null until the sender assigns a map.
	 */
	public HashMap<String, Object> params;
}
