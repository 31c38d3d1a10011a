package com.torvalix.xlapp.chart.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.services.NoticeMessage;
import com.torvalix.xlapp.chart.services.RequestMessageHandler;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * 群聊
 *
 */
public class GroupChatActivity extends ChatActivity 
{

	/**
	 * Stays null when the intent carries neither extra; sendTextMsg, sendLocationMsg and onDestroy
	 * dereference it without a check.
	 */
	private GroupChatModel chatModel;
	private ReloadGroupChatListReceiver reloadGroupChatListReceiver;
	@Override
	public void initUI() 
	{
		
		//获取传递过来的参数
		Intent i = getIntent();
		if(i != null) 
		{
			if(i.hasExtra(ChatModel.CLASS_KEY)) {
				chatModel = (GroupChatModel) i.getSerializableExtra(ChatModel.CLASS_KEY);
			}
			else if(i.hasExtra(NoticeMessage.PARAMS_NOTIFY_KEY)) {
				// Notification launches wrap the model inside a HashMap under the same CLASS_KEY
				// instead of putting it on the intent directly.
				HashMap<String,Object> params = (HashMap<String, Object>) i.getSerializableExtra(NoticeMessage.PARAMS_NOTIFY_KEY);
				chatModel = (GroupChatModel) params.get(ChatModel.CLASS_KEY);
			}
			
			if(chatModel != null) 
			{
				//设置标题
				getTitleBar().setCenterText(getResources().getString(R.string.group_chat));
				
				//设置右边按钮为成员资料按钮，暂定为人头像.
				getTitleBar().setRightImage(R.drawable.icon_peoples);
				
				//设置监听事件
				getTitleBar().setOnItemclickListner(CustomNavBar.ClickType_RIGHT_IMAGE, new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						try {
							
							// Read at click time, so the team shown is whatever the model holds
							// when tapped; a null team opens nothing.
							TeamInfoModel tim = chatModel.getTeamInfo();
							if(tim != null) 
							{
								//跳到群资料界面
								Intent i = new Intent();
								i.setClass(GroupChatActivity.this,TeamInfoActivity.class);
								
								String teamNo = tim.getTeamNo();
								i.putExtra("teamNo", teamNo);
								startActivity(i);
							}
						}
						catch(Exception e) {
							Logger.e("点击查看队伍信息按钮时,出现异常.", e);
						}
					}
				});
			}
			
		}
	}

	@Override
	public void sendTextMsg(String msgText) 
	{
		// The team number addresses the whole group; the sender is identified by the current
		// member number.
		String teamNo = chatModel.getTeamInfo().getTeamNo();
		getReqMsgAgent().sendTextMsgOfGroupChat(getCurrentMemberNo(), teamNo, msgText);
	}
	
	@Override
	public void sendLocationMsg(String address, double lat,double lng) 
	{
		String teamNo = chatModel.getTeamInfo().getTeamNo();
		getReqMsgAgent().sendLocationMsgOfGroupChat(getCurrentMemberNo(), teamNo,address,lat,lng);
	}

	@Override
	public void loadChatData() throws DbException 
	{
		try {
			// Any failure, including a null team, is logged and leaves the adapter's previous list
			// in place.
			String teamNo = chatModel.getTeamInfo().getTeamNo();
			List<MessageModel> datas = getChatDbHelper().getGroupChatHistoryMessageList(teamNo);
			getChatAdapter().setDataList(datas);
		}
		catch(Exception e) {
			Logger.e("加载群聊数据时出现异常.",e);
		}
	}
	
	private void deleteUnReaderMessage() 
	{
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registered once in onResume and unregistered in onDestroy.
		if (reloadGroupChatListReceiver == null) {
			reloadGroupChatListReceiver = new ReloadGroupChatListReceiver();
			getRespMsgAgent().regBroadcastReceiver(reloadGroupChatListReceiver, "com.torvalix.services.RESPONSE_RELOAD_GROUPCHAT_LIST");
		}
	
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Runs on every destroy, so leaving the chat always clears the team's unread count and
		// tells the home screen it is 0.
		String teamNo = chatModel.getTeamInfo().getTeamNo();
		//删除群消息未读数
		RequestMessageHandler.deleteUnReaderMessageCountOfTeam(teamNo);

		//发送广播至首页
		Intent msgIntent = new Intent("ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT");
		msgIntent.putExtra("teamNo",teamNo);
		msgIntent.putExtra("count", 0);
		sendBroadcast(msgIntent);
		
		//注销广播接收者
		if(reloadGroupChatListReceiver != null) {
			getRespMsgAgent().unRegBroadcastReceiver(reloadGroupChatListReceiver);	
		}
		
	}

	@Override
	public boolean getChatType() 
	{
		// true marks this chat as a group chat; ChatActivity branches on this value.
		return true;
	}
	
	/**
	 * 打开群聊会话.
	 */
	public static boolean openGroupChatActivity(Context context) throws DbException
	{
		boolean flag = false;
		TeamInfoDBHelper tdh = new TeamInfoDBHelper(context);
		TeamInfoModel tim = tdh.getCurrentTeam();
		
		if(tim != null) 
		{
			String teamNo = tim.getTeamNo();
			ChatDBHelper cdh = new ChatDBHelper(context);
			// Only the first, latest group chat of the current team is opened; an empty list or no
			// current team returns false without starting anything.
			List<GroupChatModel> chatModels = cdh.getLatestGroupChatList(teamNo);
			
			if(chatModels != null && chatModels.size() > 0) 
			{
				GroupChatModel chatModel = chatModels.get(0);
				Intent i = new Intent();
				i.setClass(context, GroupChatActivity.class);
				i.putExtra(ChatModel.CLASS_KEY,chatModel);
				
				//标志为如果有组件栈运行，则跳到activity界面
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				context.startActivity(i);
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 刷新群聊列表
	 *
	 */
	public class ReloadGroupChatListReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent != null) {
				try {
				String action = intent.getAction();
					// The receiver is registered for this one action, but it is checked again
					// before reloading.
					if("com.torvalix.services.RESPONSE_RELOAD_GROUPCHAT_LIST".equals(action)) {
						loadChatData();
					}
				}
				catch(Exception e) {
					Logger.e("刷新群聊会话列表时出现异常.",e);
				}
			}
		}
		
	}
	
}
