/*
 * Turns a list of chat messages into list rows, picking one of six row layouts for each message
 * from its direction and type, and fills the row with text, location, SOS or tip content. Each row
 * is built in bingDataToListView, which asks getItemViewType for the layout number and passes the
 * message and any recycled row to one of four binding methods. Each binding method inflates a
 * layout and tags it with a holder the first time, then reuses that tag. The chatType flag is set
 * from outside and decides whether the sender's name, avatar and member id come from the group
 * record or from one side of the single-chat record. Click listeners created during binding use
 * the adapter's context to open the map screen for location and SOS rows, or the member screen
 * when an avatar is tapped.
 */
package com.torvalix.xlapp.chart.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.MemberInfoActivity;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.LocationMessageModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.MessageTipModel;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TextMessageModel;
import com.torvalix.xlapp.map.openmap.OffLineSelectorActivity;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.StringTools;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

/**
 * One context is used for layout inflation, string lookups, avatar loading and every activity
 * start made by the inner listeners. Those listeners catch and log anything startActivity throws,
 * so a failed launch shows up only in the log.
 */
public class MessageAdapter extends CommonListAdapter<MessageModel>
{
  /**
   * 上下文对象
   */
  private Context context;

  /**
   * 是群聊还是单聊
   */
  private boolean chatType;

  /**
   * 发送文本消息View
   */
  private final int VIEW_SEND_TEXT_MSG = 0;

  /**
   * 发送定位消息View
   */
  private final int VIEW_SEND_LOCATION_MSG = 1;

  /**
   * 接收文本消息
   */
  private final int VIEW_RECEIVED_TEXT_MSG = 2;

  /**
   * 接收定位消息
   */
  private final int VIEW_RECEIVED_LOCATION_MSG = 3;

  /**
   * SOS消息
   */
  private final int VIEW_SOS_MSG = 4;

  /**
   * 聊天提示消息
   */
  private final int VIEW_TIP_MSG = 5;

  /**
   * 构造函数
   * 
   * @param context 上下文对象
   */
  public MessageAdapter(Context context)
  {
    super();
    this.context = context;

  }

  /**
   * 构造函数
   * 
   * @param datas
   * @param context
   */
  public MessageAdapter(Context context, List<MessageModel> datas)
  {
    // A null list is skipped, so the base adapter keeps whatever data it starts with. A non-null
    // list is handed to setDataList unchanged.
    super();
    this.context = context;
    // 绑定数据
    if (datas != null)
    {
      setDataList(datas);
    }
  }

  /**
   * 是群聊消息还是单聊消息,
   * 若为True表示群聊,False表示单聊
   * 
   * @return
   */
  public boolean isChatType()
  {
    return chatType;
  }

  /**
   * 设置聊天消息是群聊还是单聊
   * 
   * @param chatType
   */
  public void setChatType(boolean chatType)
  {
    // chatType starts as false, so a new adapter binds every row as a single chat until
    // setChatType(true) is called. Each row reads the value that is current when it is bound, so
    // set it before the list draws.
    this.chatType = chatType;
  }

  /**
   * The checks run in order: send plus text gives 0, send plus location gives 1, receive plus text
   * gives 2 and receive plus location gives 3. After those, SOS gives 4 and tip gives 5 whatever
   * the direction. A null item yields -1, which bingDataToListView sends to the tip binder. Any
   * other message falls back to its raw type number.
   */
  @Override
  public int getItemViewType(int position)
  {
    int viewType = -1;

    MessageModel messageModel = getItem(position);
    if (messageModel != null)
    {
      if (messageModel.getMsgDirect() == MessageModel.MSG_DIRECT_SEND && messageModel.getMsgType() == MessageModel.MSG_TYPE_TEXT)
      {
        // 当前发送的文本消息
        viewType = VIEW_SEND_TEXT_MSG;
      }
      else if (messageModel.getMsgDirect() == MessageModel.MSG_DIRECT_SEND && messageModel.getMsgType() == MessageModel.MSG_TYPE_LOCATION)
      {
        // 当前发送的定位消息
        viewType = VIEW_SEND_LOCATION_MSG;
      }
      else if (MessageModel.MSG_DIRECT_RECEIVE == this.getItem(position).getMsgDirect() && this.getItem(position).getMsgType() == MessageModel.MSG_TYPE_TEXT)
      {
        // 当前接收到的文本消息
        viewType = VIEW_RECEIVED_TEXT_MSG;
      }
      else if (MessageModel.MSG_DIRECT_RECEIVE == this.getItem(position).getMsgDirect() && MessageModel.MSG_TYPE_LOCATION == this.getItem(position).getMsgType())
      {
        // 当前接收到的定位消息
        viewType = VIEW_RECEIVED_LOCATION_MSG;
      }
      else if (MessageModel.MSG_TYPE_SOS == this.getItem(position).getMsgType())
      {
        // SOS紧急消息
        viewType = VIEW_SOS_MSG;
      }
      else if (MessageModel.MSG_TYPE_MSGTIP == this.getItem(position).getMsgType())
      {
        // 提示性等消息
        viewType = VIEW_TIP_MSG;
      }
      else
      {
        // 默认根据消息类型区分
        viewType = this.getItem(position).getMsgType();
        // The clamp keeps the fallback below getViewTypeCount(). For example, a raw type value of
        // 9 is at least 6, so it becomes 5 and is bound as a tip. A raw value below 6 is returned
        // unchanged and is bound as that view number.
        if (viewType >= getViewTypeCount())
        {
          viewType = VIEW_TIP_MSG;
        }
      }
    }

    return viewType;
  }

  @Override
  public int getViewTypeCount()
  {
    // This count must match the constants 0 through 5. A new row layout needs a new constant and a
    // larger count here. Otherwise the clamp in getItemViewType folds the new type into the tip
    // layout.
    return 6;
  }

  /**
   * 绑定数据至消息文本视图
   * 
   * @param itemData 数据
   * @param viewType 视图类型
   * @param convertView
   */
  private View bingDataToTextMessageView(final MessageModel itemData, int viewType, View convertView)
  {
    // One method serves both text layouts. viewType picks the sent or received layout, and in
    // single chat it also picks which side supplies the name, uid and avatar. If viewType is
    // neither text constant, no holder is created and the later field accesses fail inside the
    // try. Any exception is only logged, and the row comes back partly bound or as it was
    // recycled.
    try
    {
      // 在内存中复用视图View,不用每次都创建视图
      TextMessageHolder viewHolder = null;

      Logger.d("方向:" + itemData.getMsgDirect());

      if (VIEW_SEND_TEXT_MSG == viewType)
      {
        // 当前发送的文本消息
        if (convertView == null)
        {
          // A null convertView means the list has no row to recycle. The layout is inflated
          // without a parent, and its child views are looked up once and stored in the holder.
          convertView = View.inflate(this.context, R.layout.item_chat_sent_message, null);

          viewHolder = new TextMessageHolder();
          // 头像
          viewHolder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
          // 消息时间
          viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
          // 用户ID
          viewHolder.tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
          // 消息内容
          viewHolder.tv_chatcontent = (EmojiconTextView) convertView.findViewById(R.id.tv_chatcontent);
          // 进度条
          viewHolder.pb_sending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
          // 消息状态
          viewHolder.msg_status = (ImageView) convertView.findViewById(R.id.msg_status);

          // 通过setTag将holder与convertView绑定
          convertView.setTag(viewHolder);

        }
        else
        {
          // 取出复用的holder
          viewHolder = (TextMessageHolder) convertView.getTag();
        }
      }
      else if (VIEW_RECEIVED_TEXT_MSG == viewType)
      {
        if (convertView == null)
        {
          // The received layout is looked up with the same ids as the sent one, so a single holder
          // class serves both.
          convertView = View.inflate(this.context, R.layout.item_chat_received_message, null);

          viewHolder = new TextMessageHolder();
          // 头像
          viewHolder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
          // 消息时间
          viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
          // 用户ID
          viewHolder.tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
          // 消息内容
          viewHolder.tv_chatcontent = (EmojiconTextView) convertView.findViewById(R.id.tv_chatcontent);
          // 进度条
          viewHolder.pb_sending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
          // 消息状态
          viewHolder.msg_status = (ImageView) convertView.findViewById(R.id.msg_status);

          // 通过setTag将holder与convertView绑定
          convertView.setTag(viewHolder);

        }
        else
        {
          // 取出复用的holder
          viewHolder = (TextMessageHolder) convertView.getTag();
        }
      }

      // The message type is tested again here, so a message that is not text leaves the recycled
      // row's previous content on screen.
      if (itemData != null)
      {

        // 只有消息是文本消息时才展示
        if ((itemData.getMsgType() == MessageModel.MSG_TYPE_TEXT))
        {
          // 自己发送的消息才显示发送状态
          if (itemData.getMsgDirect() == MessageModel.MSG_DIRECT_SEND)
          {
            // Only the three known states change visibility. Any other status value leaves
            // pb_sending and msg_status as the recycled row had them; for example, a row that last
            // showed a spinner keeps showing it. Received rows never reach this switch, so their
            // status views keep the layout's own settings.
            int msgStatus = itemData.getMsgStatus();
            switch (msgStatus)
            {
              case MessageModel.MSG_SEND_STATUS_FAILURE:
                // 进入页面显示
                viewHolder.pb_sending.setVisibility(View.GONE);
                viewHolder.msg_status.setVisibility(View.VISIBLE);
                break;
              case MessageModel.MSG_SEND_STATUS_SENDING:
                // 发送消息
                viewHolder.pb_sending.setVisibility(View.VISIBLE);
                viewHolder.msg_status.setVisibility(View.GONE);
                break;
              case MessageModel.MSG_SEND_STATUS_SUCCESS:
                // 发送成功
                viewHolder.pb_sending.setVisibility(View.GONE);
                viewHolder.msg_status.setVisibility(View.GONE);
                break;
              default:
                break;
            }
          }

          // 获得消息
          TextMessageModel textMsgModel = itemData.getTextMsgModel();

          // 消息时间
          viewHolder.timestamp.setText(itemData.getConversationMsgCreateTimeFormat());

          // 显示的昵称
          String nickname = "";
          // nickname and uid start empty. A message without a chat record therefore shows a blank
          // name, and a tap on its avatar does nothing, because the member listener ignores an
          // empty uid.
          String uid = "";

          if (this.isChatType())
          {
            // 群聊消息
            GroupChatModel group = itemData.getGroupChatModel();
            if (group != null)
            {
              // In a group chat, the uid, name and avatar always come from the group record's
              // member, whether the row is sent or received.
              uid = group.getFk_memberId();

              //成员信息
              MemberInfoModel fromMember = group.getMemberInfo();
              if (fromMember != null)
              {
                nickname = fromMember.getNickname();

                // 加载头像
                ImageUtils.getInstance(this.context).displayMemberHeaderPic(viewHolder.iv_userhead, fromMember.getMemberLogoFullName());
              }
            }
          }
          else
          {
            // 单聊消息
            SingleChatModel singleChat = itemData.getSingleChatModel();
            if (singleChat != null)
            {
              // In a single chat the view type, not getMsgDirect, picks the side. Sent rows read
              // the from-member and from-uid; received rows read the to-member and to-uid.
              if (VIEW_SEND_TEXT_MSG == viewType)
              {
                //自己发送的消息
                //成员信息
                MemberInfoModel fromMember = singleChat.getFromMemberInfo();

                uid = singleChat.getFromUid();
                if (fromMember != null)
                {
                  nickname = fromMember.getNickname();
                  // 加载头像
                  ImageUtils.getInstance(this.context).displayMemberHeaderPic(viewHolder.iv_userhead, fromMember.getMemberLogoFullName());
                }
              }
              else if (VIEW_RECEIVED_TEXT_MSG == viewType)
              {
                //接收到的消息
                //成员信息
                MemberInfoModel toMember = singleChat.getToMemberInfo();

                uid = singleChat.getToUid();
                if (toMember != null)
                {
                  nickname = toMember.getNickname();

                  // 加载头像
                  ImageUtils.getInstance(this.context).displayMemberHeaderPic(viewHolder.iv_userhead, toMember.getMemberLogoFullName());
                }

              }
            }
          }

          // 用户ID
          viewHolder.tv_userid.setText(nickname);
          // A new listener is created on every bind and replaces the one left on a recycled
          // avatar, so a tap opens the member shown in this row.
          OnViewMemberInfoMsgListener memberInfoMsgListener = new OnViewMemberInfoMsgListener(uid);
          viewHolder.iv_userhead.setOnClickListener(memberInfoMsgListener);

          // 消息内容
          textMsgModel.getMsgContent();
          // textMsgModel is used without a null check. If a text message has no text model, this
          // line throws, and the row keeps the name and time already set but its old content.
          viewHolder.tv_chatcontent.setText(textMsgModel.getMsgContent());

        }
      }

    }
    catch (Exception e)
    {
      Logger.e("聊天-绑定数据至消息文本出现异常.", e);
    }

    return convertView;
  }

  /**
   * 绑定数据至消息定位视图
   * 
   * @param itemData 数据
   * @param viewType 视图类型
   * @param convertView
   */
  private View bingDataToLocationMessageView(final MessageModel itemData, int viewType, View convertView)
  {

    // Mirrors the text binder, using the two location layouts. It also sets the address line and
    // computes a sender number for the map screen. The send status is applied last, after the
    // click listeners are attached.
    try
    {
      // 在内存中复用视图View,不用每次都创建视图
      LocationMessageHolder viewHolder = null;

      if (VIEW_SEND_LOCATION_MSG == viewType)
      {
        if (convertView == null)
        {
          // The holder is created before inflation here, unlike the text binder, but the result is
          // the same: one LocationMessageHolder tagged on each new row.
          viewHolder = new LocationMessageHolder();

          convertView = View.inflate(this.context, R.layout.item_chat_sent_location, null);

          // 定位消息
          viewHolder.locationMsgLayout = (LinearLayout) convertView.findViewById(R.id.ll_location);
          // 头像
          viewHolder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
          // 消息时间
          viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
          // 用户ID
          viewHolder.tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
          // 进度条
          viewHolder.pb_sending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
          // 消息状态
          viewHolder.msg_status = (ImageView) convertView.findViewById(R.id.msg_status);
          // 具体地址
          viewHolder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);

          // 通过setTag将holder与convertView绑定
          convertView.setTag(viewHolder);

        }
        else
        {
          // 取出复用的holder
          viewHolder = (LocationMessageHolder) convertView.getTag();
        }

      }
      else if (VIEW_RECEIVED_LOCATION_MSG == viewType)
      {
        if (convertView == null)
        {
          viewHolder = new LocationMessageHolder();

          // The received location layout must contain the same ids as the sent one, because both
          // are read into the same holder fields.
          convertView = View.inflate(this.context, R.layout.item_chat_received_location, null);

          // 定位消息
          viewHolder.locationMsgLayout = (LinearLayout) convertView.findViewById(R.id.ll_location);
          // 头像
          viewHolder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
          // 消息时间
          viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
          // 用户ID
          viewHolder.tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
          // 进度条
          viewHolder.pb_sending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
          // 消息状态
          viewHolder.msg_status = (ImageView) convertView.findViewById(R.id.msg_status);
          // 具体地址
          viewHolder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);

          // 通过setTag将holder与convertView绑定
          convertView.setTag(viewHolder);

        }
        else
        {
          // 取出复用的holder
          viewHolder = (LocationMessageHolder) convertView.getTag();
        }

      }

      if (itemData != null)
      {
        // 只有消息是定位消息时才展示
        if ((MessageModel.MSG_TYPE_LOCATION == itemData.getMsgType()))
        {
          // 获得消息
          LocationMessageModel locationMsgModel = itemData.getLocationMsgModel();
          // 消息时间
          viewHolder.timestamp.setText(itemData.getConversationMsgCreateTimeFormat());
          // 具体地址
          viewHolder.tv_location.setText(locationMsgModel.getAddress());

          // 显示的昵称
          String nickname = "";
          // 发送者编号
          int senderId = -1;
          // senderId stays -1 when no chat record is found, and that -1 is still passed to the map
          // screen on click.
          String uid = "";

          if (this.isChatType())
          {
            // 群聊消息
            GroupChatModel group = itemData.getGroupChatModel();

            if (group != null)
            {
              // In a group, senderId and uid describe the same member: one as the member number,
              // the other as the member id.
              senderId = group.getFk_memberNoInt();
              uid = group.getFk_memberId();

              //成员信息
              MemberInfoModel fromMember = group.getMemberInfo();
              if (fromMember != null)
              {
                nickname = fromMember.getNickname();

                // 加载头像
                ImageUtils.getInstance(this.context).displayMemberHeaderPic(viewHolder.iv_userhead, fromMember.getMemberLogoFullName());
              }
            }
          }
          else
          {
            // 单聊消息
            SingleChatModel singleChat = itemData.getSingleChatModel();
            if (singleChat != null)
            {
              // For a single chat, senderId, uid, name and avatar are all read from the same side:
              // the from side for sent rows and the to side for received rows.
              if (VIEW_SEND_LOCATION_MSG == viewType)
              {
                //自己发送的消息
                //成员信息
                MemberInfoModel fromMember = singleChat.getFromMemberInfo();
                uid = singleChat.getFromUid();
                senderId = singleChat.getFromMemberNoInt();

                if (fromMember != null)
                {

                  nickname = fromMember.getNickname();
                  // 加载头像
                  ImageUtils.getInstance(this.context).displayMemberHeaderPic(viewHolder.iv_userhead, fromMember.getMemberLogoFullName());
                }
              }
              else if (VIEW_RECEIVED_LOCATION_MSG == viewType)
              {
                //接收到的消息
                //成员信息
                senderId = singleChat.getToMemberNoInt();
                uid = singleChat.getToUid();
                MemberInfoModel toMember = singleChat.getToMemberInfo();
                if (toMember != null)
                {
                  nickname = toMember.getNickname();

                  // 加载头像
                  ImageUtils.getInstance(this.context).displayMemberHeaderPic(viewHolder.iv_userhead, toMember.getMemberLogoFullName());
                }

              }
            }
          }

          // 用户ID
          viewHolder.tv_userid.setText(nickname);

          //定位消息监听
          viewHolder.locationMsgLayout.setOnClickListener(new OnViewLocationMsgListener(senderId, locationMsgModel));
          // The whole location block and the address text each get their own listener with the
          // same sender and coordinates. Setting a click listener makes a view clickable, so a tap
          // on the address is handled by its own listener rather than the block's. Both open the
          // same map screen.
          viewHolder.tv_location.setOnClickListener(new OnViewLocationMsgListener(senderId, locationMsgModel));

          OnViewMemberInfoMsgListener memberInfoMsgListener = new OnViewMemberInfoMsgListener(uid);
          viewHolder.iv_userhead.setOnClickListener(memberInfoMsgListener);

          // This uses the same three-state visibility rule as text rows. Because it runs after the
          // listeners, an exception earlier in binding leaves the status views as the recycled row
          // had them.
          if (itemData.getMsgDirect() == MessageModel.MSG_DIRECT_SEND)
          {
            int msgStatus = itemData.getMsgStatus();
            switch (msgStatus)
            {
              case MessageModel.MSG_SEND_STATUS_FAILURE:
                // 进入页面显示
                viewHolder.pb_sending.setVisibility(View.GONE);
                viewHolder.msg_status.setVisibility(View.VISIBLE);
                break;
              case MessageModel.MSG_SEND_STATUS_SENDING:
                // 发送消息
                viewHolder.pb_sending.setVisibility(View.VISIBLE);
                viewHolder.msg_status.setVisibility(View.GONE);
                break;
              case MessageModel.MSG_SEND_STATUS_SUCCESS:
                // 发送成功
                viewHolder.pb_sending.setVisibility(View.GONE);
                viewHolder.msg_status.setVisibility(View.GONE);
                break;
              default:
                break;
            }
          }

        }
      }

    }
    catch (Exception e)
    {
      Logger.e("聊天-绑定数据至定位消息出现异常.", e);
    }

    return convertView;
  }

  /**
   * 绑定数据至紧急呼叫消息
   * 
   * @param itemData 数据
   * @param viewType 视图类型
   * @param convertView
   */
  private View bingDataToSOSMessageView(final MessageModel itemData, int viewType, View convertView)
  {
    // There is one SOS layout whatever the direction. Its text views are filled by their role in
    // the layout rather than by their names: the gender view holds the coordinates and the age
    // view holds the sender's nickname and the time.
    try
    {
      // 在内存中复用视图View,不用每次都创建视图
      SOSMessageHolder viewHolder = null;

      // Only viewType 4 inflates this layout. bingDataToListView always passes 4 here, so
      // viewHolder is set whenever the SOS branch below runs.
      if (VIEW_SOS_MSG == viewType)
      {
        if (convertView == null)
        {
          viewHolder = new SOSMessageHolder();

          convertView = View.inflate(this.context, R.layout.item_chat_sos, null);

          // 呼叫视图
          viewHolder.sosLayout = (LinearLayout) convertView.findViewById(R.id.sosLayout);

          // 提示
          viewHolder.tip = (TextView) convertView.findViewById(R.id.sostip);
          // 用户ID
          viewHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
          // 性别
          viewHolder.gender = (TextView) convertView.findViewById(R.id.gender);
          // 年龄
          viewHolder.age = (TextView) convertView.findViewById(R.id.age);

          // 通过setTag将holder与convertView绑定
          convertView.setTag(viewHolder);

        }
        else
        {
          // 取出复用的holder
          viewHolder = (SOSMessageHolder) convertView.getTag();
        }

      }

      if (itemData != null)
      {
        // 只有消息是SOS消息时才展示
        if ((MessageModel.MSG_TYPE_SOS == itemData.getMsgType()))
        {
          // A debug log of the message's dynamic fields, written on every bind of an SOS row,
          // including each time a recycled row is rebound.
          Logger.d("SOS:{" + itemData.getDynFields().toString() + "}");

          // 获得消息
          SOSMessageModel sosMsgModel = itemData.getSosMsgModel();

          // 提示
          String tip = this.context.getString(R.string.message_adapter_1);
          viewHolder.tip.setText(tip);

          // The nickname view shows only the fixed label string, not a name.
          viewHolder.nickname.setText(this.context.getString(R.string.message_adapter_2));
          // The text joins the nickname, the same label and the time. For example, nickname A,
          // label L and time T give "A: LT", with no space between label and time.
          viewHolder.age.setText(sosMsgModel.getNickname() + ": " + this.context.getString(R.string.message_adapter_2) + itemData.getConversationMsgCreateTimeFormat());

          // Each coordinate is passed through StringTools.nround with 6, and the result is shown
          // as two lines, "Lat:" then "Lon:".
          viewHolder.gender.setText("Lat:" + StringTools.nround(sosMsgModel.getLatitude(), 6) + "\nLon:" + StringTools.nround(sosMsgModel.getLongitude(), 6));

          // The listener carries the whole SOS model, not just its coordinates, to the map screen.
          OnViewSOSMsgListener sosMsgListener = new OnViewSOSMsgListener(sosMsgModel);
          viewHolder.sosLayout.setOnClickListener(sosMsgListener);
        }
      }

    }
    catch (Exception e)
    {
      Logger.e("聊天-绑定数据至SOS消息出现异常.", e);
    }

    return convertView;
  }

  /**
   * 绑定数据至消息提示消息
   * 
   * @param itemData 数据
   * @param viewType 视图类型
   * @param convertView
   */
  private View bingDataToMessageTipView(final MessageModel itemData, int viewType, View convertView)
  {
    // The default binder receives view type 5 and also any value that reaches the default case,
    // including the -1 produced for a null item. Only viewType 5 inflates the tip layout; for any
    // other value convertView is returned as it was passed in.
    try
    {
      // 在内存中复用视图View,不用每次都创建视图
      MessageTipHolder viewHolder = null;

      // 消息提示
      if (VIEW_TIP_MSG == viewType)
      {
        if (convertView == null)
        {
          viewHolder = new MessageTipHolder();

          convertView = View.inflate(this.context, R.layout.item_chat_msgtip, null);

          // 提示消息
          viewHolder.msgTip = (TextView) convertView.findViewById(R.id.msgTip);
          // 通过setTag将holder与convertView绑定
          convertView.setTag(viewHolder);

        }
        else
        {
          // 取出复用的holder
          viewHolder = (MessageTipHolder) convertView.getTag();
        }

      }

      if (itemData != null)
      {
        // 只有消息是提示消息时才展示
        if ((MessageModel.MSG_TYPE_MSGTIP == itemData.getMsgType()))
        {
          Logger.d("MSGTIP:{" + itemData.getDynFields().toString() + "}");

          // 获得消息
          MessageTipModel msgTipModel = itemData.getMessageTipModel();

          // The tip text comes straight from the MessageTipModel, and no name, avatar or listener
          // is set on tip rows.
          viewHolder.msgTip.setText(msgTipModel.getMsgContent());

        }
      }

    }
    catch (Exception e)
    {
      Logger.e("聊天-绑定数据至消息提示出现异常.", e);
    }

    return convertView;
  }

  /**
   * The position comes from getCurrentPosition, and the view type is recomputed from that position
   * rather than from itemData. The two must therefore describe the same row, or the wrong binder
   * runs on this message.
   */
  @Override
  public View bingDataToListView(final MessageModel itemData, View convertView)
  {

    try
    {
      // 现在显示的位置
      int position = getCurrentPosition();
      final int viewType = getItemViewType(position);

      // 根据消息类型去加载View
      switch (viewType)
      {
        // 当前发送的文本消息
        case VIEW_SEND_TEXT_MSG:
        {
          // 当前发送的文本消息
          convertView = bingDataToTextMessageView(itemData, VIEW_SEND_TEXT_MSG, convertView);
        }
          break;
        // 当前发送的定位消息
        case VIEW_SEND_LOCATION_MSG:
        {
          // 当前发送的定位消息
          convertView = bingDataToLocationMessageView(itemData, VIEW_SEND_LOCATION_MSG, convertView);
        }
          break;
        // 当前接收到的文本消息
        case VIEW_RECEIVED_TEXT_MSG:
        {
          // 当前接收到的文本消息
          convertView = bingDataToTextMessageView(itemData, VIEW_RECEIVED_TEXT_MSG, convertView);
        }
          break;
        // 当前接收到的定位消息
        case VIEW_RECEIVED_LOCATION_MSG:
        {
          // 当前接收到的定位消息
          convertView = bingDataToLocationMessageView(itemData, VIEW_RECEIVED_LOCATION_MSG, convertView);
        }
          break;
        // SOS相关消息
        case VIEW_SOS_MSG:
        {
          // SOS消息
          convertView = bingDataToSOSMessageView(itemData, viewType, convertView);
        }
          break;
        // The default case covers tip messages (5), the -1 returned for a null item, and any raw
        // type value that getItemViewType returned unchanged.
        default:
        {
          //加载提示消息
          convertView = bingDataToMessageTipView(itemData, viewType, convertView);
        }

      }

    }
    catch (Exception e)
    {
      // Anything that escapes a binder is logged here. The method returns convertView as last
      // assigned, which may still be the recycled row or null.
      Logger.e("聊天界面列表数据出现异常.", e);
    }

    return convertView;
  }

  /**
   * 消息展示对象
   */
  public class MessageHolder
  {
    // 头像
    public ImageView iv_userhead;
    // 用户ID
    public TextView tv_userid;
    // 进度条
    public ProgressBar pb_sending;
    // 发送时间
    public TextView timestamp;
    // 消息状态
    public ImageView msg_status;
  }

  /**
   * 文本消息HOLDER
   */
  public class TextMessageHolder extends MessageHolder
  {
    // 消息内容
    public EmojiconTextView tv_chatcontent;
  }

  /**
   * 定位消息HOLDER
   */
  public class LocationMessageHolder extends MessageHolder
  {
    // 定位消息布局
    public LinearLayout locationMsgLayout;
    // 具体地址
    public TextView tv_location;

  }

  /**
   * 紧急消息HOLDER
   */
  public class SOSMessageHolder extends MessageHolder
  {
    // 呼叫视图
    public LinearLayout sosLayout;
    // 提示消息
    public TextView tip;
    // 用户ID
    public TextView nickname;
    // 性别
    public TextView gender;
    // 年龄
    public TextView age;
  }

  /**
   * 提示消息HOLDER
   */
  public class MessageTipHolder extends MessageHolder
  {
    // 提示消息
    public TextView msgTip;
  }

  /**
   * 查看SOS消息位置信息监听者
   */
  public class OnViewSOSMsgListener implements View.OnClickListener
  {

    /** SOS消息,含经纬度坐标 */
    private SOSMessageModel sosMsg;

    /**
     * The SOS model is stored when the row is bound, so a later tap shows the message the row held
     * at bind time.
     */
    public OnViewSOSMsgListener(SOSMessageModel sosMsg)
    {
      this.sosMsg = sosMsg;
    }

    @Override
    public void onClick(View v)
    {
      try
      {
        Intent intent = new Intent();
        intent.setClass(context, OffLineSelectorActivity.class);
        // putExtra accepts this model only if SOSMessageModel is Serializable or Parcelable. The
        // map screen reads it under the key "sosModel".
        intent.putExtra("sosModel", sosMsg);
        context.startActivity(intent);
      }
      catch (Exception e)
      {
        Logger.e("查看聊天的定位信息时,出现异常.", e);
      }

    }
  }

  /**
   * 查看用户详细信息监听者
   */
  public class OnViewMemberInfoMsgListener implements View.OnClickListener
  {

    /**
     * Member id of the person whose avatar was tapped; it is empty when the row had no chat
     * record.
     */
    private String uid;

    public OnViewMemberInfoMsgListener(String uid)
    {
      this.uid = uid;
    }

    @Override
    public void onClick(View v)
    {
      try
      {
        // A null or empty uid makes the tap do nothing, which covers the default empty uid set
        // during binding.
        if (this.uid == null || "".equals(this.uid))
        {
          return;
        }

        Intent intent = new Intent();
        intent.setClass(context, MemberInfoActivity.class);

        // MemberInfoActivity receives the member under the key "uid".
        intent.putExtra("uid", this.uid);

        context.startActivity(intent);
      }
      catch (Exception e)
      {
        Logger.e("查看聊天的定位信息时,出现异常.", e);
      }

    }
  }

  /**
   * 查看聊天的位置信息监听者
   */
  public class OnViewLocationMsgListener implements View.OnClickListener
  {

    /** 定位消息,含经纬度坐标 */
    private LocationMessageModel locationMsg;

    /**
     * 群聊时为发送者编号,
     * 单聊时为对应一方的成员编号
     */
    private int senderId;

    /**
     * senderId is -1 when binding found no chat record for the row.
     */
    public OnViewLocationMsgListener(int senderId, LocationMessageModel locationMsg)
    {
      this.senderId = senderId;
      this.locationMsg = locationMsg;
    }

    @Override
    public void onClick(View v)
    {
      try
      {
        Intent intent = new Intent();
        intent.setClass(context, OffLineSelectorActivity.class);

        // The coordinates are read at tap time from the stored model, not copied when the row is
        // bound.
        double lat = this.locationMsg.getLatitude();
        double lng = this.locationMsg.getLongitude();
        // 将所在的维度,经度信息传递过去
        intent.putExtra("lat", lat);
        // The SOS listener starts the same map screen with only a "sosModel" extra. The two
        // launches differ in which extras they carry: here they are "lat", "lon" and an int
        // "senderId".
        intent.putExtra("lon", lng);
        intent.putExtra("senderId", this.senderId);
        context.startActivity(intent);
      }
      catch (Exception e)
      {
        Logger.e("查看聊天的定位信息时,出现异常.", e);
      }

    }
  }

}
