/*
 * Builds request messages for the chat service and sends them through a Messenger obtained by
 * binding to MessageService. bindMessageService starts the bind, and the Messenger becomes
 * available only when conn's onServiceConnected runs; until then sendRequestMessage drops every
 * request without error. Each public request method checks its required arguments and throws
 * RuntimeException when one is empty. It then packs the values into a HashMap under the key names
 * the service reads, and hands it to sendRequestMessage with a RequestMessage id that becomes
 * Message.what. unBindMessageService ends the binding made with the same conn.
 */
package com.torvalix.xlapp.chart.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.HashMap;

/**
* 请求消息发送与处理代理
*/
public class MessageRequestAgent {
	/**
	 * Used for both binding and unbinding; Android requires the same Context for both calls.
	 */
	private Context context;
	/**
	 * Null until the service connects; sendRequestMessage checks it to decide whether to send at
	 * all.
	 */
	private Messenger messenger ;
	
	/**
	 * Shared by the bind and unbind calls, because unbindService only accepts the connection
	 * object that was passed to bindService.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder ibiner) {
			// Wraps the binder returned by the service, so that send() delivers messages to the
			// service.
			messenger = new Messenger(ibiner);
			Logger.d("OK messenger connected........");
		}
	};
	
	public MessageRequestAgent(Context context){
		this.context = context;
	}
	
	
	/**
	 * Wraps params in a RequestMessage placed in Message.obj, with reqId as Message.what. While
	 * messenger is still null, the request is discarded silently. A RemoteException from send is
	 * logged and not rethrown, so callers get no failure signal.
	 */
	public void sendRequestMessage(int reqId,HashMap<String, Object> params){
		try{
			if(messenger != null){
				// Message.obtain reuses a pooled Message instead of allocating a new one.
				Message reqMsg = Message.obtain();
				reqMsg.what = reqId;
				
				RequestMessage task = new RequestMessage();
				task.params = params;
				reqMsg.obj = task;
				messenger.send(reqMsg);
			}
		}catch (RemoteException e) {
			Logger.e("调用远程接口出现错误.",e);
		}
	}
	
	/**
	 * 发送一个创建队伍请求消息
	 * @param uid
	 * @param teamName
	 * @param teamLogo
	 * @param channel
	 * @param teamTime
	 */
	public void createTeamInfo(String uid,String teamName,String teamLogo,String channel,String teamTime){
		// uid is the only required field. The other arguments are added only when non-empty, so
		// the service sees the key as absent rather than empty. For example,
		// createTeamInfo("u1","A",null,"",null) sends just {uid=u1, teamName=A}.
		if(StringUtils.isEmpty(uid )){
			throw new RuntimeException("更新成员信息缺少uid.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		if(!StringUtils.isEmpty(teamName)){
			params.put("teamName", teamName);
		}
		
		if(!StringUtils.isEmpty(teamLogo)){
			// The logo is sent under the key teamImg, and the channel under teamChannel.
			params.put("teamImg", teamLogo);
		}
		
		if(!StringUtils.isEmpty(channel)){
			params.put("teamChannel", channel);
		}
		
		if(!StringUtils.isEmpty(teamTime)){
			params.put("teamTime", teamTime);
		}
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_CREATETEAM, params);
	}

	/**
	 * 发送一个修改用户请求消息 
	 * @param uid
	 * @param nickname
	 * @param memberLogo
	 * @param gender
	 * @param age
	 * @param city
	 * @param area
	 * @param mobile
	 */
	public void updateMemberInfo(String uid, String nickname, String memberLogo,
			String gender, String age, String city, String area, String mobile) {
	
		// Same pattern as createTeamInfo: uid is required, and every other field is optional and
		// omitted when empty.
		if(StringUtils.isEmpty(uid )){
			throw new RuntimeException("更新成员信息缺少uid.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		if(!StringUtils.isEmpty(nickname)){
			params.put("nickname", nickname);
		}
		
		if(!StringUtils.isEmpty(memberLogo)){
			// The logo is sent under the key headerpic.
			params.put("headerpic", memberLogo);
		}
		
		if(!StringUtils.isEmpty(gender)){
			params.put("gender", gender);
		}
		
		if(!StringUtils.isEmpty(age)){
			params.put("age", age);
		}
		
		if(!StringUtils.isEmpty(city)){
			params.put("city", city);
		}
		
		if(!StringUtils.isEmpty(area)){
			params.put("area", area);
		}
		
		if(!StringUtils.isEmpty(mobile)){
		params.put("mobile", mobile);
		}
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_UPDATE_MEMBERINFO, params);
	
	}
	
	/**
	 * 队长发送解散队伍请求消息
	 * @param memberNo
	 * @param teamNo
	 */
	public void dismissTeam(String memberNo,String teamNo){
		// Both identifiers are required and go into the map unchanged.
		if(StringUtils.isEmpty(memberNo) || StringUtils.isEmpty(teamNo) ){
			throw new RuntimeException( "解散队伍时,成员编号或队伍编号不能为空.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("memberNo", memberNo);
		params.put("teamNo", teamNo);
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_DISMISS_TEAM, params);
	}
	
	/**
	 * 队长发送踢出队伍请求消息
	 * @param memberNo
	 * @param teamNo
	 */
	public void kickTeam(String memberNo,String teamNo){
		if(StringUtils.isEmpty(memberNo) || StringUtils.isEmpty(teamNo) ){
			throw new RuntimeException( "踢出队伍时,成员编号或队伍编号不能为空.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("memberNo", memberNo);
		params.put("teamNo", teamNo);
		
		// The payload is identical to dismissTeam and quitTeam; only the request id tells the
		// service which action to take.
		sendRequestMessage(RequestMessage.REQUEST_MSG_KICK_TEAM, params);
	}

	/**
	 * 成员发送退出队伍请求消息
	 * @param memberNo
	 * @param teamNo
	 */
	public void quitTeam(String memberNo,String teamNo){
		if(StringUtils.isEmpty(memberNo) || StringUtils.isEmpty(teamNo) ){
			throw new RuntimeException( "退出队伍时,成员编号或队伍编号不能为空.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("memberNo", memberNo);
		params.put("teamNo", teamNo);
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_QUIT_TEAM, params);
	}
	
	/**
	 * 成员发送扫描入队请求消息
	 * @param uid
	 * @param teamLogo
	 * @param teamNo
	 * @param teamName
	 * @param teamChannel
	 * @param teamTime
	 */
	public void joinTeamByChannel(String uid,String teamLogo,String teamNo,String teamName,String teamChannel ,String teamTime){
		// Every argument except teamTime must be non-empty; teamTime is put into the map even when
		// it is null or empty.
		if(StringUtils.isEmpty(uid) ){
			throw new RuntimeException( "扫描入队时,成员ID不能为空.");
		}
		if(StringUtils.isEmpty(teamLogo) ){
			throw new RuntimeException( "扫描入队时,队标不能为空.");
		}
		if(StringUtils.isEmpty(teamNo) ){
			throw new RuntimeException( "扫描入队时,队伍编号不能为空.");
		}
		if(StringUtils.isEmpty(teamName) ){
			throw new RuntimeException( "扫描入队时,队伍名称不能为空.");
		}
		if(StringUtils.isEmpty(teamChannel) ){
			throw new RuntimeException( "扫描入队时,队伍通道不能为空.");
		}
	
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The member id goes under fk_uid here, unlike the uid key used by createTeamInfo and
		// updateMemberInfo.
		params.put("fk_uid", uid);
		params.put("teamImg", teamLogo);
		params.put("teamNo", teamNo);
		params.put("teamName", teamName);
		params.put("teamChannel", teamChannel);
		params.put("teamTime", teamTime);
		sendRequestMessage(RequestMessage.REQUEST_MSG_JOIN_TEAM_CHANNEL, params);
	}

	/**
	 * 发送一个群聊文本消息
	 * @param memberNo
	 * @param teamNo
	 * @param msgText
	 */
	public void sendTextMsgOfGroupChat(String memberNo, String teamNo,String msgText) {

		if(StringUtils.isEmpty(memberNo)){
			throw new RuntimeException(" 发送群聊文本消息时,成员编号不能为空.");
		}
		if(StringUtils.isEmpty(teamNo)){
			throw new RuntimeException(" 发送群聊文本消息时,队伍编号不能为空.");
		}
		
		// Empty text is rejected before any map is built, so nothing is sent.
		if(StringUtils.isEmpty(msgText)){
			throw new RuntimeException(" 发送群聊文本消息时,文本内容不能为空.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("memberNo", memberNo);
		params.put("teamNo", teamNo);
		params.put("msgContent", msgText);
		sendRequestMessage(RequestMessage.REQUEST_MSG_SEND_GROUPCHAT_TEXTMESSAGE, params);
	
	}

	/**
	 * 发送一个群聊位置消息
	 * @param memberNo
	 * @param teamNo
	 * @param address
	 * @param latitude
	 * @param longitude
	 */
	public void sendLocationMsgOfGroupChat(String memberNo, String teamNo,String address, double latitude,double longitude) {
		// Only the member and team numbers are checked; address may be null, and the coordinates
		// are not range-checked.
		if(StringUtils.isEmpty(memberNo)){
			throw new RuntimeException(" 发送群聊位置消息时,成员编号不能为空.");
		}
		if(StringUtils.isEmpty(teamNo)){
			throw new RuntimeException(" 发送群聊位置消息时,队伍编号不能为空.");
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("memberNo", memberNo);
		params.put("teamNo", teamNo);
		params.put("address", address);
		// The doubles are autoboxed to Double when stored in the map.
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_SEND_GROUPCHAT_LOCATIONMESSAGE, params);
	
	}

	/**
	 * 发送sos消息 
	 * @param uid
	 */
	public void sendSOSMsgOfGroupChat(String uid) {
		// There is no argument check here, so a null or empty uid is still sent.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		sendRequestMessage(RequestMessage.REQUEST_MSG_SEND_GROUPCHAT_SOSMESSAGE, params);
	}
	
	
	/**
	 * 发送一个单聊文本消息
	 * @param teamNo
	 * @param fromMemberNo
	 * @param toMemberNo
	 * @param msgText
	 */
	public void sendTextMsgOfSingleChat(String teamNo, String fromMemberNo,
			String toMemberNo, String msgText) {

		// All four values are required. The first empty one found throws, checked in the order
		// sender, receiver, team, text.
		if(StringUtils.isEmpty(fromMemberNo)){
			throw new RuntimeException(" 发送单聊文本消息时,成员编号(发送者)不能为空.");
		}
		if(StringUtils.isEmpty(toMemberNo)){
			throw new RuntimeException(" 发送单聊文本消息时,成员编号(接收者)不能为空.");
		}
		if(StringUtils.isEmpty(teamNo)){
			throw new RuntimeException(" 发送单聊文本消息时,队伍编号不能为空.");
		}
		
		if(StringUtils.isEmpty(msgText)){
			throw new RuntimeException(" 发送单聊文本消息时,文本内容不能为空.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("teamNo", teamNo);
		params.put("fromMemberNo", fromMemberNo);
		params.put("toMemberNo", toMemberNo);
		params.put("msgContent", msgText);
		
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_SEND_SINGLECHAT_TEXTMESSAGE, params);
	
	}

	/**
	 * 发送一个单聊位置消息
	 * @param teamNo
	 * @param fromMemberNo
	 * @param toMemberNo
	 * @param address
	 * @param latitude
	 * @param longitude
	 */
	public void sendLocationMsgOfSingleChat(String teamNo, String fromMemberNo,String toMemberNo, String address, double latitude,double longitude) {
		// Only the identifiers are checked; address and coordinates pass through as given, with
		// the coordinates stored as boxed Doubles.
		if(StringUtils.isEmpty(fromMemberNo)){
			throw new RuntimeException(" 发送单聊文本消息时,成员编号(发送者)不能为空.");
		}
		if(StringUtils.isEmpty(toMemberNo)){
			throw new RuntimeException(" 发送单聊文本消息时,成员编号(接收者)不能为空.");
		}
		if(StringUtils.isEmpty(teamNo)){
			throw new RuntimeException(" 发送单聊位置消息时,队伍编号不能为空.");
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("teamNo", teamNo);
		params.put("fromMemberNo", fromMemberNo);
		params.put("toMemberNo", toMemberNo);
		params.put("address", address);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		
		sendRequestMessage(RequestMessage.REQUEST_MSG_SEND_SINGLECHAT_LOCATIONMESSAGE, params);
	}
	
	/**
	 * 绑定消息服务
	 */
	public void bindMessageService(){
		// BIND_AUTO_CREATE starts MessageService if it is not running. Binding completes
		// asynchronously, so requests sent right after this call are dropped until
		// onServiceConnected sets messenger.
		Intent i = new Intent( context , MessageService.class);
		context.bindService(i, conn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 解绑消息服务
	 */
	public void unBindMessageService(){
		// unbindService throws IllegalArgumentException if conn is not currently bound, for
		// example when this is called twice or before bindMessageService.
		context.unbindService(conn);
	}
}
