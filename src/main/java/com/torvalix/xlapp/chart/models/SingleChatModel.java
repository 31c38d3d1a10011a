/*
 * A one-to-one chat record inside a team, mapped by xUtils annotations to the table and columns
 * named by the constants. Sender and receiver are each identified twice, by uid and by member
 * number, and both are stored as strings. fromDBModel fills the fields from a query row, and the
 * int getters parse the member numbers. The two MemberInfoModel fields are reached only through
 * their setters, and fromDBModel leaves them untouched.
 */
package com.torvalix.xlapp.chart.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.table.DbModel;
import com.torvalix.xlapp.utils.StringUtils;

@Table(name = SingleChatModel.TABLE)
public class SingleChatModel extends ChatModel{


	public static final String TABLE = "xl_singleChat";
	public static final String FK_TEAMNO = "fk_teamNo";
	public static final String FROM_MEMBERNO = "fromMemberNo";
	public static final String TO_MEMBERNO = "toMemberNo";
	public static final String FROM_UID = "fromUid";
	public static final String TO_UID = "toUid";
	public static final String MSGID = "msgId";
	public static final String SINGLECHATSTATUS = "sChatStatus";
	/**
	 * Values stored in the sChatStatus column: 0 means single chat is turned off and 1 means it is
	 * turned on.
	 */
	public static final int SINGLE_CHAT_STATUS_DISABLE = 0;
	public static final int SINGLE_CHAT_STATUS_ENABLE = 1;
	
	
	@Column(column = FK_TEAMNO)
	private String teamNo;
	@Column(column = FROM_UID)
	private String fromUid;
	@Column(column = FROM_MEMBERNO)
	private String fromMemberNo;
	@Column(column = TO_MEMBERNO)
	private String toMemberNo;		
	@Column(column = TO_UID)
	private String toUid;			//接收消息的人的uid
    
	@Column(column = MSGID)
	private String msgId;		//消息标识
	@Column(column = SINGLECHATSTATUS)
	private int singleChatStatus;		//是否启用单聊      0：停用 1：启用
	
	/**
	 * Sender's member details, attached by callers through setFromMemberInfo.
	 */
	private MemberInfoModel fromMemberInfo;
	private MemberInfoModel toMemberInfo;


	public String getFromUid() {
		return fromUid;
	}


	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}




	public String getToUid() {
		return toUid;
	}


	public void setToUid(String toUid) {
		this.toUid = toUid;
	}


	/**
	 * Returns -1 when StringUtils.isEmpty reports the sender number empty; otherwise parses it, so
	 * "07" gives 7 and a non-numeric value such as "a1" throws NumberFormatException.
	 */
	public int getFromMemberNoInt() {
		return !StringUtils.isEmpty(fromMemberNo)? Integer.parseInt(fromMemberNo) : -1;
	}


	public String getFromMemberNo() {
		return fromMemberNo;
	}


	public void setFromMemberNo(String fromMemberNo) {
		this.fromMemberNo = fromMemberNo;
	}


	/**
	 * Same rule for the receiver: -1 when empty, the parsed value otherwise, and
	 * NumberFormatException on non-numeric text.
	 */
	public int getToMemberNoInt() {
		return !StringUtils.isEmpty(toMemberNo)? Integer.parseInt(toMemberNo) : -1;
	}

	public String getToMemberNo() {
		return toMemberNo;
	}


	public void setToMemberNo(String toMemberNo) {
		this.toMemberNo = toMemberNo;
	}


	public String getMsgId() {
		return msgId;
	}


	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}


	public String getTeamNo() {
		return teamNo;
	}


	public void setTeamNo(String teamNo) {
		this.teamNo = teamNo;
	}


	public int getSingleChatStatus() {
		return singleChatStatus;
	}


	public void setSingleChatStatus(int singleChatStatus) {
		this.singleChatStatus = singleChatStatus;
	}


	public MemberInfoModel getFromMemberInfo() {
		return fromMemberInfo;
	}


	public void setFromMemberInfo(MemberInfoModel fromMemberInfo) {
		this.fromMemberInfo = fromMemberInfo;
	}


	public MemberInfoModel getToMemberInfo() {
		return toMemberInfo;
	}


	public void setToMemberInfo(MemberInfoModel toMemberInfo) {
		this.toMemberInfo = toMemberInfo;
	}


	/**
	 * Copies only the columns that the row holds with a non-empty value; any other field keeps
	 * whatever it already held, so reusing one instance across rows can carry old values forward.
	 */
	public void fromDBModel(DbModel db) {
		// "id" is the inherited key column, set through the inherited setId.
		if(!db.isEmpty("id"))
		setId(db.getLong("id"));
		if(!db.isEmpty(FK_TEAMNO))
		setTeamNo(db.getString(FK_TEAMNO));
		if(!db.isEmpty(FROM_UID))
		setFromUid(db.getString(FROM_UID));
	    if(!db.isEmpty(FROM_MEMBERNO))
		setFromMemberNo(db.getString(FROM_MEMBERNO));
	    if(!db.isEmpty(TO_UID))
	    setToUid(db.getString(TO_UID));
	    if(!db.isEmpty(TO_MEMBERNO))
		setToMemberNo(db.getString(TO_MEMBERNO));
		if(!db.isEmpty(MSGID))
		setMsgId(db.getString(MSGID));
		if(!db.isEmpty(SINGLECHATSTATUS))
		setSingleChatStatus(db.getInt(SINGLECHATSTATUS));
	}

	private static final long serialVersionUID = 1L;
}
