/*
 * Builds the conversation list, mixing section-title rows with group and one-to-one chat rows.
 * getItemViewType maps each model class to a view type. bingDataToListView reads that type at the
 * position from getCurrentPosition and picks which binder inflates and fills the row. Chat rows
 * show the team's or peer's name and picture, the last message time, a one-line preview built by
 * showMessageText, and an unread badge whose count comes from RequestMessageHandler.
 * updateChatListItem and addChatListItem pass models to the base class's updateData and addData.
 */
package com.torvalix.xlapp.chart.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.ChatTitleModel;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.MessageTipModel;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TextMessageModel;
import com.torvalix.xlapp.chart.services.RequestMessageHandler;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.view.BadgeView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public class ConversationListAdapter extends CommonListAdapter<ChatModel>{
	private Context context;
	public ConversationListAdapter(Context context) {
		this.context = context;
	}

	public ConversationListAdapter(Context context, List<ChatModel> datas) {
		this.context = context;
		if (datas != null) {
			this.setDataList(datas);
		}
	}

	/**
	 * Group, single and title models map to their ChatModel constants. A null model or any other
	 * model class yields -1, which no binder handles.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatModel model = getItem(position);
		if (model != null) {
			if (model instanceof GroupChatModel) {
				return ChatModel.VIEW_CHAT_TYPE_GROUP;
			} else if (model instanceof SingleChatModel) {
				return ChatModel.VIEW_CHAT_TYPE_SINGLE;
			} else if (model instanceof ChatTitleModel) {
				return ChatModel.VIEW_CHAT_TYPE_TITLE;
			}
		}
		return -1;
	}

	/**
	 * Together with getItemViewType, this lets the list recycle a row only into a row of the same
	 * type, which the holder casts in both binders depend on.
	 */
	@Override
	public int getViewTypeCount() {
		return ChatModel.VIEW_CHAT_TYPE_COUNT;
	}

	private View bingDataToConversationClassTitle(ChatModel itemData, int viewChatType, View convertView)
			throws RuntimeException {
		ConversationClassTitleHolder holder = null;
		if (convertView == null) { // 如果不存在视图，则初始化视图以及内部组件并设置标签Holder
			holder = new ConversationClassTitleHolder();
			convertView = View.inflate(context, R.layout.item_fragment_conversation_classtitle, null);
			holder.conversationType = (TextView) convertView.findViewById(R.id.conversationType);
			convertView.setTag(holder); // 将视图存放到标签中，方便下次滑动时重用
		} else { // 如果存在则直接加载视图标签
			holder = (ConversationClassTitleHolder) convertView.getTag();
		}

		// The type check guards the cast to ChatTitleModel.
		if (itemData != null && viewChatType == ChatModel.VIEW_CHAT_TYPE_TITLE) {
			ChatTitleModel ctm = (ChatTitleModel) itemData;
			String title = ctm.getTitle();
			holder.conversationType.setText(title);
		}

		return convertView;
	}

	private View bingDataToConversation(ChatModel itemData, int viewChatType, View convertView) throws RuntimeException {
		ConversationHolder holder = null;
		if (convertView == null) { // 如果不存在视图，则初始化视图以及内部组件并设置标签Holder
			holder = new ConversationHolder();
			convertView = View.inflate(context, R.layout.item_fragment_conversation, null);
			holder.conversationheaderpic = (ImageView) convertView.findViewById(R.id.conversationheaderpic);
			holder.msgCount = (TextView) convertView.findViewById(R.id.msgCount);
			// The badge is created once per inflated row and attached to the msgCount view, then
			// reused through the holder.
			holder.unReaderMsgCount = new BadgeView(context, holder.msgCount);
			holder.unReaderMsgCount.setTextColor(Color.WHITE);
			holder.unReaderMsgCount.setBadgePosition(BadgeView.POSITION_CENTER);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.peoplenum = (TextView) convertView.findViewById(R.id.peoplenum);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			
			holder.conent = (EmojiconTextView) convertView.findViewById(R.id.conent);
			convertView.setTag(holder); // 将视图存放到标签中，方便下次滑动时重用
		} else { // 如果存在则直接加载视图标签
			holder = (ConversationHolder) convertView.getTag();
		}

		if (itemData != null) {
			String title = "";
			String logo = "";
			String createTime = "";
			String conent = "";
			String unReaderMessageCount = "";
			// Group rows take the title and picture from the team and the preview sender from the
			// message's member. The unread count is keyed by team number.
			if (ChatModel.VIEW_CHAT_TYPE_GROUP == viewChatType) {
				GroupChatModel model = (GroupChatModel) itemData;
				TeamInfoModel tim = model.getTeamInfo();
				title = tim.getTeamName();
				logo = tim.getTeamLogoFullName();
				MessageModel mm = model.getMessage();
				createTime = mm.getConversationMsgCreateTimeFormat();
				String nickName = model.getMemberInfo().getNickname();
				conent = showMessageText(nickName,mm);
				unReaderMessageCount = RequestMessageHandler.getUnReaderMessageCountOfTeam(tim.getTeamNo());
				
				holder.peoplenum.setVisibility(View.GONE);
				holder.title.setText(title);
				// The text comes from the stored P_TEAM_CHANNEL value and defaults to 0, giving
				// "(0)"; the view was hidden on the line above.
				holder.peoplenum.setText("("+SpUtils.getKeyInt("P_TEAM_CHANNEL", 0)+")");
				holder.time.setText(createTime);
				holder.conent.setText(conent);
				
				ImageUtils.getInstance(context).displayTeamHeaderPic(holder.conversationheaderpic, logo);
			} else if (ChatModel.VIEW_CHAT_TYPE_SINGLE == viewChatType) {
				SingleChatModel model = (SingleChatModel) itemData;
				MemberInfoModel mim = model.getToMemberInfo();
				title = mim.getNickname();
				logo = mim.getMemberLogoFullName();
				String nickName = mim.getNickname();
				MessageModel mm = model.getMessage();
				createTime = mm.getConversationMsgCreateTimeFormat();
				conent = showMessageText(nickName,mm);
				unReaderMessageCount = RequestMessageHandler.getUnReaderMessageCountOfSingle(model.getToMemberNo());
				
				holder.peoplenum.setVisibility(View.GONE);
				holder.title.setText(title);
				holder.time.setText(createTime);
				holder.conent.setText(conent);
				
				ImageUtils.getInstance(context).displayMemberHeaderPic(holder.conversationheaderpic,logo);
			}
			

			// 未读消息数量
			if(unReaderMessageCount != null && !"".equals(unReaderMessageCount) ){
				// A non-empty count is written to the badge and shown. An empty string clears and
				// hides the badge, so a row recycled from one that had unread messages drops its
				// badge.
				holder.unReaderMsgCount.setText(unReaderMessageCount);
				holder.unReaderMsgCount.show();
			}else if("".equals(unReaderMessageCount) ){
				holder.unReaderMsgCount.setText("");
				holder.unReaderMsgCount.hide();
			}
		}
		return convertView;
	}


	/**
	 * Builds the preview line. Sent messages show the content alone, while received ones are
	 * prefixed with the nickname and a colon: a received text "hi" from nickname N gives "N:hi".
	 * For SOS and tip messages the text is assigned rather than appended, so no prefix appears in
	 * either direction. An unknown type leaves "" for sent messages and just "N:" for received
	 * ones, and an unknown direction returns "".
	 */
	private String showMessageText(String toNickname,MessageModel mm) {
		String text = "";
		if(mm.getMsgDirect() == MessageModel.MSG_DIRECT_SEND){
			int type = mm.getMsgType();
			if(type == MessageModel.MSG_TYPE_TEXT){
				TextMessageModel tmm = mm.getTextMsgModel();
				text += tmm.getMsgContent();
			}else if(MessageModel.MSG_TYPE_LOCATION == type){
				mm.getLocationMsgModel();
				text += context.getString(R.string.conversationlist_adapter_1);
			}else if(MessageModel.MSG_TYPE_SOS == type){
				SOSMessageModel smm = mm.getSosMsgModel();
				// The SOS preview names the sender recorded in the SOS model, not toNickname.
				text = smm.getNickname()+context.getString(R.string.conversationlist_adapter_2);
			}else if(MessageModel.MSG_TYPE_MSGTIP == type){
				MessageTipModel mtm = mm.getMessageTipModel();
				text = mtm.getMsgContent();
			}
		}else if (MessageModel.MSG_DIRECT_RECEIVE == mm.getMsgDirect()) {
			text = toNickname + ":";
			int type = mm.getMsgType();
			if(type == MessageModel.MSG_TYPE_TEXT){
				TextMessageModel tmm = mm.getTextMsgModel();
				text += tmm.getMsgContent();
			}else if(MessageModel.MSG_TYPE_LOCATION == type){
				mm.getLocationMsgModel();
				text += context.getString(R.string.conversationlist_adapter_1);
			}else if(MessageModel.MSG_TYPE_SOS == type){
				SOSMessageModel smm = mm.getSosMsgModel();
				text = smm.getNickname()+context.getString(R.string.conversationlist_adapter_2);
			}else if(MessageModel.MSG_TYPE_MSGTIP == type){
				MessageTipModel mtm = mm.getMessageTipModel();
				text = mtm.getMsgContent();
			}
		}
		return text;
	}

	/**
	 * The type comes from the position given by getCurrentPosition, not from itemData itself. A
	 * type of -1 matches neither branch, and the incoming convertView is returned unchanged.
	 */
	@Override
	public View bingDataToListView(ChatModel itemData, View convertView) {
		try {
			int currentPosition = getCurrentPosition();
			int itemViewType = getItemViewType(currentPosition);
			if (itemViewType == ChatModel.VIEW_CHAT_TYPE_TITLE) {
				convertView = bingDataToConversationClassTitle(itemData, itemViewType, convertView);
			} else if (ChatModel.VIEW_CHAT_TYPE_GROUP == itemViewType || ChatModel.VIEW_CHAT_TYPE_SINGLE == itemViewType) {
				convertView = bingDataToConversation(itemData, itemViewType, convertView);
			}

		} catch (Exception e) {
			// Binding errors are logged and the row is returned as far as it got, so the list
			// keeps drawing.
			Logger.e("聊天界面列表数据出现异常.", e);
		}
		return convertView;

	}

	public class ConversationClassTitleHolder {
		public TextView conversationType;
	}

	public class ConversationHolder {
		public ImageView conversationheaderpic;
		public TextView msgCount;
		public TextView title;
		public TextView peoplenum;
		public TextView time;
		public EmojiconTextView conent;
		public BadgeView unReaderMsgCount;
	}

	public void updateChatListItem(ChatModel model) {
		this.updateData(model);
	}
	public void addChatListItem(ChatModel model) {
		this.addData(model);
	}
}
