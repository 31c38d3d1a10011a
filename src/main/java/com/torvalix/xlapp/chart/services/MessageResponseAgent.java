/*
 * Carries results from the chat service back to the app along two routes. Handler messages go
 * through a single ResponseMessageHandler: each send method wraps a params map in a
 * ResponseMessage, sets Message.what to a type id and queues it, while setCallback passes the
 * listener to that handler. Broadcasts go through sendResponseBroadcastMsg as package-restricted
 * Intents with BroadCastMessage actions, and regBroadcastReceiver registers receivers for those
 * actions. One shared instance, made on the first getIntance call, holds the Context and handler
 * for both routes.
 */
package com.torvalix.xlapp.chart.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageResponseAgent {
	/**
	 * Created on the first getIntance call and then reused; the Context passed at that point is
	 * the one used for every later broadcast and registration.
	 */
	private static MessageResponseAgent 	agent;
	private ResponseMessageHandler 		responseMsgHandler;
	private Context context;
	
	private MessageResponseAgent(  Context context ){
		this.context = context;
		// Built once here, so a callback set through setCallback applies to every message this
		// instance sends.
		this.responseMsgHandler = new ResponseMessageHandler(context);
	}
	
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static MessageResponseAgent getIntance( Context context ){
		if(agent == null ){
			agent = new MessageResponseAgent( context );
		}
		return agent;
	}

	public  interface  MessageResponseCallBack {
		public  void callback( int msgType ,  HashMap<String, Object> respParams );
	}
	/**
	 * 响应返回消息
	 * @param msgType
	 * @param respParams
	 */
	public void sendResponseMessage( int msgType , HashMap<String, Object> respParams  ){
		try{
			// obtain(handler) takes a pooled Message already targeted at the handler, and
			// sendMessage queues it rather than delivering it inline. Any exception is logged, and
			// that response is lost.
			Message msg = Message.obtain( responseMsgHandler );
			msg.what = msgType;
			ResponseMessage respMsg = new ResponseMessage();
			respMsg.params = respParams;
			msg.obj = respMsg;
			responseMsgHandler.sendMessage(msg);
		}catch( Exception e ){
			Logger.e( "发送响应消息接口出现错误." ,e );
		}

	}
		
	/**
	 * 发送一个关闭进度条的消息
	 */
	public void cancelLoadingDialog(){
		if( responseMsgHandler != null   ){
			HashMap<String, Object> responseMsg = new HashMap<String, Object>();
			// The type id alone carries the meaning, so the map is left empty.
			sendResponseMessage( ResponseMessage.RESPONSE_CANCEL_LOADING_DIALOG, responseMsg );
		}
	}
	
	/**
	 *  发送一个显示或关闭进度条的消息
	 * @param isLoading
	 * @param msg
	 */
	public void sendResponseLoadingDialog( boolean isLoading,String msg ){
		if( responseMsgHandler != null   ){
			HashMap<String, Object> responseMsg = new HashMap<String, Object>();
			// The receiver gets the text and a flag saying whether to show (true) or close (false)
			// the dialog.
			responseMsg.put( ResponseMessage.RESPONSE_LOADING_MSG, msg );
			responseMsg.put( ResponseMessage.RESPONSE_LOADING_MSG_ISLOADING, isLoading );
			sendResponseMessage( ResponseMessage.RESPONSE_LOADING_MSG_TIP, responseMsg );
		}
	}

	/**
	 * 发送一个TIP消息
	 * @param tipMsg
	 */
	public void sendResponseTipMsg( String tipMsg ){
		if(  responseMsgHandler != null  ){
			HashMap<String, Object> responseMsg = new HashMap<String, Object>();
			responseMsg.put( ResponseMessage.RESPONSE_ERROR_TIP_MSG, tipMsg );
			sendResponseMessage( ResponseMessage.RESPONSE_MSG_ERROR_TIP,  responseMsg );
		}
	}

	/**
	 * 发送一个操作结果消息
	 */
	public void sendResponseInvokeResultMsg( boolean isSuccess ){
		if( responseMsgHandler != null  ){
			HashMap<String, Object> responseMsg = new HashMap<String, Object>();
			responseMsg.put( ResponseMessage.RESPONSE_INVOKE_RESULT_MSG, isSuccess );
			sendResponseMessage( ResponseMessage.RESPONSE_MSG_RESULT_INVOKE,  responseMsg );
		}
	
	}

	/**
	 * 发送一个通知消息
	 * @param msgTitle
	 * @param msgContent
	 */
	public void sendResponseNoticeMsg( String noticeMsgTitle , String msgTitle,String msgContent,Class<?> targetClass ,HashMap<String, Object> map  ){
		if( responseMsgHandler != null  ){
			// Delegates with NOTICE_NORMAL as the notice id.
			sendResponseNoticeMsg( NoticeMessage.NOTICE_NORMAL, noticeMsgTitle,msgTitle,msgContent, targetClass , map  );
		}
	}
	
	public void sendResponseNoticeMsg( int noticeMsgId,String noticeMsgTitle , String msgTitle,String msgContent,Class<?> targetClass ,HashMap<String, Object> map  ){
		if( responseMsgHandler != null  ){
			NoticeMessage noticeMsg = new NoticeMessage();
			noticeMsg.msgID = noticeMsgId;
			noticeMsg.msgNoticeTitle = noticeMsgTitle;
			noticeMsg.msgTitle = msgTitle;
			noticeMsg.msgContent = msgContent;
			noticeMsg.targetClass = targetClass;
			// A null map becomes an empty one, so the receiver can read params without a null
			// check.
			noticeMsg.params = map != null ? map : new HashMap<String, Object>();
			
			HashMap<String, Object> responseMsg = new HashMap<String, Object>();
			// The whole NoticeMessage travels inside the map under RESPONSE_NOTICE_MSG.
			responseMsg.put( ResponseMessage.RESPONSE_NOTICE_MSG, noticeMsg );
			sendResponseMessage( ResponseMessage.RESPONSE_MSG_NOTICE,  responseMsg );
		}
	}

	/**
	 * 发送一个广播
	 * @param action
	 * @param params
	 */
	public void sendResponseBroadcastMsg( String action, HashMap<String, Object> params  ){
		// Unlike the handler methods, this path does not check responseMsgHandler. setPackage
		// limits delivery to receivers in this app. The map travels as a Serializable extra and is
		// replaced by an empty map when null.
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(BroadCastMessage.PARAMS_BROADCAST_KEY ,  params != null ? params : new HashMap<String, Object>() );
		context.sendBroadcast(intent);
	}
	
	/**
	 * 响应一个创建队伍成功
	 * @param teamNo
	 */
	public void sendResponseCreateTeamSuccess(String teamNo) {
		if( !StringUtils.isEmpty(teamNo) ){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("teamNo", teamNo);
			sendResponseMessage( ResponseMessage.RESPONSE_MSG_RESULT_CREATETEAM_SUCCESS, params );
		}
	}
	
	/**
	 * 响应一个用户获取的附近队伍信息
	 * @param nearbyTeams
	 */
	public void sendResponseRefreshNearByTeams(ArrayList<TeamInfoModel> nearbyTeams) {
	
		// A null or empty list sends nothing, so listeners are not told when no teams were found.
		if( nearbyTeams!= null && nearbyTeams.size() != 0){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("xl_teaminfo", nearbyTeams);
			sendResponseMessage( ResponseMessage.RESPONSE_MSG_RESULT_LOAD_NEARBY_TEAMS, params );
		}
		
	}

	/**
	 * 响应一个获取队伍详情的消息
	 * @param teamNo
	 */
	public void sendResponseRefreshTeamInfo(String teamNo) {
		if( !StringUtils.isEmpty(teamNo)){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("teamNo", teamNo);
			sendResponseMessage( ResponseMessage.RESPONSE_MSG_RESULT_RELOAD_TEAMINFO, params );
		}
	}

	/**
	 * 响应成员退出队伍成功消息
	 */
	public void sendResponseQuitTeam() {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put( ResponseMessage.RESPONSE_INVOKE_RESULT_MSG, true );
		sendResponseMessage( 5, params );
		
	}

	/**
	 * 响应刷新群聊列表的消息
	 * @param teamNo
	 */
	public void sendResponseRefreshGroupChat(String teamNo) {
		// An empty teamNo sends no broadcast.
		if( !StringUtils.isEmpty(teamNo)){
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("teamNo", teamNo);
			sendResponseBroadcastMsg( BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_RELOAD_GROUPCHAT_LIST, params );
		}
	}

    /**
     * 响应刷新单聊列表的消息
     */
    public void sendResponseRefreshSingleChat() {
            // Sent with an empty map; the action alone tells receivers to reload.
            HashMap<String, Object> params = new HashMap<String, Object>();
            sendResponseBroadcastMsg( BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_RELOAD_SINGLECHAT_LIST, params );
    }

	/**
	 * 响应一个解散队伍的回执消息
	 * @param isSuccess
	 */
	public void sendDismissTeamMessageResult(boolean isSuccess) {
		// Sent whether isSuccess is true or false, with the outcome under
		// RESPONSE_INVOKE_RESULT_MSG.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(ResponseMessage.RESPONSE_INVOKE_RESULT_MSG, isSuccess);
		
		sendResponseMessage(ResponseMessage.RESPONSE_MSG_RESULT_DISMISS_TEAM, params);
	}

	/**
	 * 响应一个队伍被解散的广播
	 */
	public void dismissTeamBroadCastMsg() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		sendResponseBroadcastMsg(BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_DISMISS_TEAM, params);
	}

	/**
	 * 响应一个被踢出队伍的广播
	 */
	public void kickTeamBroadCastMsg() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		sendResponseBroadcastMsg(BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_KICK_TEAM, params);
	}

	/**
	 * 响应一个成员离开队伍的广播
	 */
	public void quitTeamBroadCastMsg() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		sendResponseBroadcastMsg(BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_QUIT_TEAM, params);
	}
	/**
	 * 响应刷新我的队伍消息
	 */
	public void refreshMyTeam() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		sendResponseBroadcastMsg(BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_REFRESH_MY_TEAMINFO, params);
	}

	/**
	 * 响应刷新会话列表
	 */
	public void reloadConversationList() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		sendResponseBroadcastMsg(BroadCastMessage.RESPONSE_BROADCAST_MSG_RESULT_RELOAD_CONVERSATION_LIST, params);		
	}
	
	/**
	 * 设置返回消息回调
	 * @param callback
	 */
	public void setCallback( MessageResponseCallBack callback  ){
		// The callback only receives handler messages; broadcasts reach receivers registered
		// through regBroadcastReceiver instead.
		if( responseMsgHandler != null  ){
			responseMsgHandler.setCallback( callback );
		}
	}
	
	public void regBroadcastReceiver( BroadcastReceiver broadcastReceiver,String... actions ){
		IntentFilter myIntentFilter = new IntentFilter();  
		// With no actions, the filter matches nothing, yet the receiver is still registered.
		if( actions != null && actions.length >= 1  ){
			for ( String action : actions ) {
				myIntentFilter.addAction( action );
			}
		}
		// On TIRAMISU and later, the receiver is registered as not exported, so only broadcasts
		// from this app reach it, matching the setPackage in sendResponseBroadcastMsg.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
			context.registerReceiver(broadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			context.registerReceiver(broadcastReceiver, myIntentFilter);
		}
	}
	
	public void unRegBroadcastReceiver( BroadcastReceiver broadcastReceiver ){
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is caught and printed, so a double unregister does not crash
		// the caller.
		try{
		context.unregisterReceiver(broadcastReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
}
