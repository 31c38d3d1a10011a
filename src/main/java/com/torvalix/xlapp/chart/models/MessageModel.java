/*
 * Persists one chat message in the xl_message table, with its type-specific data kept as JSON in
 * msgContent. At runtime the JSON is mirrored in the dynFields map. putField writes the map and
 * re-serializes it at once, and the typed wrappers (text, tip, location, SOS) are built lazily
 * around this object and read and write through that map. getMsgContent rebuilds the JSON from the
 * map, so the map is the source of truth once it holds entries.
 */
package com.torvalix.xlapp.chart.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.table.DbModel;
import com.torvalix.xlapp.utils.JsonUtils;
import com.torvalix.xlapp.utils.TimeUtils;

import java.util.HashMap;

@Table(name = MessageModel.TABLE)
public class MessageModel extends AbsModels {

	private static final long serialVersionUID = 1L;

	/**
	 * The direct, type and status groups are stored as plain ints in their columns; MSG_TYPE_COUNT
	 * is the number of message types (0 to 3).
	 */
	public static final int MSG_DIRECT_SEND = 0;
	public static final int MSG_DIRECT_RECEIVE = 1;

	public static final int MSG_TYPE_TEXT = 0;
	public static final int MSG_TYPE_LOCATION = 1;
	public static final int MSG_TYPE_SOS = 2;
	public static final int MSG_TYPE_MSGTIP = 3;
	public static final int MSG_TYPE_COUNT = 4;

	public static final int MSG_SEND_STATUS_FAILURE = 0;
	public static final int MSG_SEND_STATUS_SENDING = 1;
	public static final int MSG_SEND_STATUS_SUCCESS = 2;

	public static final String TABLE = "xl_message";
	public static final String MSGID = "msgId";
	public static final String MSGCONTENT = "msgContent";
	public static final String MSGDIRECT = "msgDirect";
	public static final String MSGTYPE = "msgType";
	public static final String MSGSTATUS = "msgStatus";
	public static final String MSGCREATETIME = "msgCreateTime";

	@Column(column = MSGID)
	private String msgId;

	@Column(column = MSGDIRECT)
	private int msgDirect;

	@Column(column = MSGTYPE)
	private int msgType;

	@Column(column = MSGSTATUS)
	private int msgStatus;

	@Column(column = MSGCREATETIME)
	private long msgCreateTime;

	@Column(column = MSGCONTENT)
	private String msgContent;

	@Transient
	private GroupChatModel groupChatModel;

	@Transient
	private SingleChatModel singleChatModel;

	/**
	 * Key/value form of msgContent, shared by every wrapper built on this message.
	 */
	@Transient
	private HashMap<String, Object> dynFields = new HashMap<String, Object>();

	@Transient
	private LocationMessageModel locationMsgModel;

	@Transient
	private SOSMessageModel sosMsgModel;

	@Transient
	private TextMessageModel textMsgModel;

	private MessageTipModel messageTipModel;

	public int getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * A create time of 0 is taken as unset and yields "".
	 */
	public String getConversationMsgCreateTimeFormat() {
		return msgCreateTime == 0 ? "" : TimeUtils.formatTime(msgCreateTime);
	}

	public long getMsgCreateTime() {
		return msgCreateTime;
	}

	public void setMsgCreateTime(long msgCreateTime) {
		this.msgCreateTime = msgCreateTime;
	}

	/**
	 * Because this overwrites msgContent from dynFields once the map holds entries, a value passed
	 * to setMsgContent is then lost unless dynFields was first loaded from it, through a typed
	 * wrapper getter or getDynFields.
	 */
	public String getMsgContent() {
		// content is rebuilt from the dynamic fields on read, unless the map is still unloaded
		if (!dynFields.isEmpty() || msgContent == null) {
			// For example, after putField("address", "x"), the map has one entry, so any earlier
			// setMsgContent text is replaced by the map's JSON.
			msgContent = JsonUtils.hashMapToJson(dynFields);
		}
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public int getMsgDirect() {
		return msgDirect;
	}

	public void setMsgDirect(int msgDirect) {
		this.msgDirect = msgDirect;
	}

	/**
	 * Parses msgContent and merges it into the existing map. Parsed values replace entries with
	 * the same key, and keys found only in the map are kept.
	 */
	public HashMap<String, Object> getDynFields() {
		HashMap<String, Object> temp = JsonUtils.jsonToHashMap(msgContent);
		if (temp.size() > 0)
			dynFields.putAll(temp);
		return dynFields;
	}

	/**
	 * Serializing right after each put keeps msgContent and the map in step for saving.
	 */
	public void putField(String key, Object value) {
		dynFields.put(key, value);
		msgContent = JsonUtils.hashMapToJson(dynFields);
	}

	/**
	 * Returns "" when the key is missing or holds a non-String, such as a Double stored by a
	 * coordinate setter.
	 */
	public String getStringField(String key) {
		Object value = dynFields.get(key);
		return value != null && value instanceof String ? String.valueOf(value)
				: "";
	}

	/**
	 * Precondition: the key must hold a Double, because this method casts and its callers unbox
	 * the result.
	 */
	public double getDoubleField(String key) {
		Object value = dynFields.get(key);
		return (Double) value;
	}
	
	/**
	 * Replaces the map object, rather than merging into it, with the parse of msgContent.
	 */
	private void initDynFields() {
		dynFields = JsonUtils.jsonToHashMap(msgContent);
	}

	/**
	 * Each wrapper is created once and cached. The first call re-parses the map from msgContent,
	 * which putField keeps current.
	 */
	public TextMessageModel getTextMsgModel() {
		if(textMsgModel == null){
			initDynFields();
			textMsgModel = new TextMessageModel(this);
		}
		return textMsgModel;
	}

	public MessageTipModel getMessageTipModel() {
		if(messageTipModel == null){
			initDynFields();
			messageTipModel = new MessageTipModel(this);
		}
		return messageTipModel;
	}

	public LocationMessageModel getLocationMsgModel() {
		if (locationMsgModel == null) {
			initDynFields();
			locationMsgModel = new LocationMessageModel(this);
		}
		return locationMsgModel;
	}

	public SOSMessageModel getSosMsgModel() {
		if (sosMsgModel == null) {
			initDynFields();
			sosMsgModel = new SOSMessageModel(this);
		}
		return sosMsgModel;
	}

	public GroupChatModel getGroupChatModel() {
		return groupChatModel;
	}

	public void setGroupChatModel(GroupChatModel groupChatModel) {
		this.groupChatModel = groupChatModel;
	}

	public SingleChatModel getSingleChatModel() {
		return singleChatModel;
	}

	public void setSingleChatModel(SingleChatModel singleChatModel) {
		this.singleChatModel = singleChatModel;
	}

	/**
	 * dbModel must not be null, and only non-empty columns are copied. setMsgContent does not
	 * reload dynFields, so a map that was already filled still wins in getMsgContent.
	 */
	public void fromDBModel(DbModel dbModel) {
		if (!dbModel.isEmpty("id")) {
			setId(dbModel.getLong("id"));
		}
		if (!dbModel.isEmpty(MSGID)) {
			setMsgId(dbModel.getString(MSGID));
		}
		if (!dbModel.isEmpty(MSGCONTENT)) {
			setMsgContent(dbModel.getString(MSGCONTENT));
		}
		if (!dbModel.isEmpty(MSGDIRECT)) {
			setMsgDirect(dbModel.getInt(MSGDIRECT));
		}
		if (!dbModel.isEmpty(MSGTYPE)) {
			setMsgType(dbModel.getInt(MSGTYPE));
		}
		if (!dbModel.isEmpty(MSGSTATUS)) {
			setMsgStatus(dbModel.getInt(MSGSTATUS));
		}
		if (!dbModel.isEmpty(MSGCREATETIME)) {
			setMsgCreateTime(dbModel.getLong(MSGCREATETIME));
		}
	}

}
