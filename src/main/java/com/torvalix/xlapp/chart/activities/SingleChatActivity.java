/*
 * Shows a one-to-one chat built on ChatActivity. initUI takes a SingleChatModel from the launching
 * intent, either as a direct extra or nested in a notification parameter map. loadChatData,
 * sendTextMsg and sendLocationMsg then read the sender, receiver and team numbers from that model,
 * so they rely on initUI having set it. A receiver registered on first resume reloads the history
 * whenever the reload broadcast arrives.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.services.NoticeMessage;
import com.torvalix.xlapp.chart.services.RequestMessageHandler;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class SingleChatActivity extends ChatActivity {

	private ChatDBHelper chatDBHelper;

	private ReloadSingleChatListReceiver reloadSingleChatListReceiver;

	/**
	 * Set only in initUI; it stays null when the intent carries neither extra.
	 */
	private SingleChatModel chatModel;

	@Override
	public void initUI() {
		Intent i = getIntent();
		if (i != null) {
			chatModel = (SingleChatModel) i.getSerializableExtra(ChatModel.CLASS_KEY);
			if (i.hasExtra(ChatModel.CLASS_KEY)) {
				chatModel = (SingleChatModel) i.getSerializableExtra(ChatModel.CLASS_KEY);
			} else if (i.hasExtra(NoticeMessage.PARAMS_NOTIFY_KEY)) {
				// A notification launch wraps the model in a parameter map under the same class
				// key.
				HashMap<String, Object> params = (HashMap<String, Object>) i.getSerializableExtra(NoticeMessage.PARAMS_NOTIFY_KEY);
				chatModel = (SingleChatModel) params.get(ChatModel.CLASS_KEY);
			}

			// The people icon and its click handler are installed only when a model was found, so
			// the handler can read chatModel.
			if (chatModel != null) {
				getTitleBar().setRightImage(R.drawable.icon_people);
				getTitleBar().setCenterText("");

				//点击查看成员信息
				getTitleBar().setOnItemclickListner(CustomNavBar.ClickType_RIGHT_IMAGE, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent i = new Intent();
							i.setClass(SingleChatActivity.this, MemberInfoActivity.class);
							// The member page is keyed by the other party's uid, not by member
							// number.
							String uid = chatModel.getToUid();
							i.putExtra("uid", uid);
							startActivity(i);
						} catch (Exception e) {
							Logger.e("点击查看成员信息按钮时,出现异常.", e);
						}
					}
				});
			}
		}
	}

	@Override
	public void loadChatData() throws DbException {
		String toMemberNo = chatModel.getToMemberNo();
		String fromMemberNo = chatModel.getFromMemberNo();
		// History is looked up by the sender and receiver member number pair.
		List<MessageModel> datas = getChatDbHelper().getSingleChatHistoryMessageList(fromMemberNo, toMemberNo);
		getChatAdapter().setDataList(datas);
		// Runs after the adapter is filled, so the unread count for the other member is cleared
		// each time history loads, including broadcast reloads.
		RequestMessageHandler.deleteUnReaderMessageCountOfSingle(toMemberNo);
	}

	@Override
	public boolean getChatType() {
		// Always false for this subclass, which sends through the single-chat methods.
		return false;
	}

	@Override
	public void sendTextMsg(String msgText) {
		String teamNo = chatModel.getTeamNo();
		String toMemberNo = chatModel.getToMemberNo();
		String fromMemberNo = chatModel.getFromMemberNo();
		getReqMsgAgent().sendTextMsgOfSingleChat(teamNo, fromMemberNo, toMemberNo, msgText);
	}

	@Override
	public void sendLocationMsg(String address, double lat, double lng) {
		String teamNo = chatModel.getTeamNo();
		String toMemberNo = chatModel.getToMemberNo();
		String fromMemberNo = chatModel.getFromMemberNo();
		getReqMsgAgent().sendLocationMsgOfSingleChat(teamNo, fromMemberNo, toMemberNo, address, lat, lng);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps later resumes from registering a second receiver.
		if (reloadSingleChatListReceiver == null) {
			reloadSingleChatListReceiver = new ReloadSingleChatListReceiver();
			// Registered once in onResume and unregistered in onDestroy. The same action string is
			// checked again in onReceive.
			getRespMsgAgent().regBroadcastReceiver(reloadSingleChatListReceiver, "com.torvalix.services.RESPONSE_RELOAD_SINGLECHAT_LIST");
		}

		MobclickAgent.onResume(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skips the unregister when onResume never ran, since nothing was registered then.
		if (reloadSingleChatListReceiver != null) {
			getRespMsgAgent().unRegBroadcastReceiver(reloadSingleChatListReceiver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Non-static so onReceive can call the enclosing activity's loadChatData.
	 */
	public class ReloadSingleChatListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				try {
					final String action = intent.getAction();
					if ("com.torvalix.services.RESPONSE_RELOAD_SINGLECHAT_LIST".equals(action)) {
						// Any failure here, such as a DbException, is logged rather than thrown
						// from onReceive.
						loadChatData();
					}
				} catch (Exception e) {
					Logger.e("刷新会话列表时出现异常.", e);
				}
			}
		}
	}
}
