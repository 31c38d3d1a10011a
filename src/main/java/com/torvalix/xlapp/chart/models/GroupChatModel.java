/*
 * Maps one row of the xl_groupchat table to a chat entry that links a message id to a team and a
 * member. Scalar columns are filled through setters or fromDBModel. The member and team objects
 * are attached separately by the caller.
 */
package com.torvalix.xlapp.chart.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.table.DbModel;
import com.torvalix.xlapp.utils.StringUtils;

@Table(name = GroupChatModel.TABLE)
public class GroupChatModel extends ChatModel {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "xl_groupchat";

	public static final String MSGID = "msgId";
	public static final String FK_TEAMNO = "fk_teamNo";
	public static final String FK_MEMBERNO = "fk_memberNo";
	public static final String FK_MEMBERID = "fk_memberId";
	public static final String GROUPCHATSTATUS = "gChatStatus";

	/**
	 * The status column stores these as plain ints, 1 for enabled and 0 for disabled.
	 */
	public static final int GROUP_CHAT_STATUS_ENABLE = 1;
	public static final int GROUP_CHAT_STATUS_DISABLE = 0;

	@Column(column = MSGID)
	private String msgId;

	@Column(column = FK_TEAMNO)
	private String fk_teamNo;

	@Column(column = FK_MEMBERNO)
	private String fk_memberNo;

	@Column(column = FK_MEMBERID)
	private String fk_memberId;

	@Column(column = GROUPCHATSTATUS)
	private int groupChatStatus;

	/**
	 * fromDBModel never fills memberInfo or teamInfo; they are set only through their setters.
	 */
	private MemberInfoModel memberInfo;

	private TeamInfoModel teamInfo;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFk_teamNo() {
		return fk_teamNo;
	}

	public void setFk_teamNo(String fk_teamNo) {
		this.fk_teamNo = fk_teamNo;
	}

	/**
	 * Parses the stored member number. For example, "12" gives 12, and null or empty gives -1. Any
	 * other text that is not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	public int getFk_memberNoInt() {
		return !StringUtils.isEmpty(fk_memberNo) ? Integer
				.parseInt(fk_memberNo) : -1;
	}

	public String getFk_memberNo() {
		return fk_memberNo;
	}

	public void setFk_memberNo(String fk_memberNo) {
		this.fk_memberNo = fk_memberNo;
	}

	public String getFk_memberId() {
		return fk_memberId;
	}

	public void setFk_memberId(String fk_memberId) {
		this.fk_memberId = fk_memberId;
	}

	public int getGroupChatStatus() {
		return groupChatStatus;
	}

	public void setGroupChatStatus(int groupChatStatus) {
		this.groupChatStatus = groupChatStatus;
	}

	public MemberInfoModel getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(MemberInfoModel memberInfo) {
		this.memberInfo = memberInfo;
	}

	public TeamInfoModel getTeamInfo() {
		return teamInfo;
	}

	public void setTeamInfo(TeamInfoModel teamInfo) {
		this.teamInfo = teamInfo;
	}

	/**
	 * Copies only the columns present and non-empty in the row, so fields the query did not select
	 * keep their earlier values. dbModel must not be null.
	 */
	public void fromDBModel(DbModel dbModel) {
		if (!dbModel.isEmpty("id")) {
			setId(dbModel.getLong("id"));
		}
		if (!dbModel.isEmpty(MSGID)) {
			setMsgId(dbModel.getString(MSGID));
		}
		if (!dbModel.isEmpty(FK_TEAMNO)) {
			setFk_teamNo(dbModel.getString(FK_TEAMNO));
		}
		if (!dbModel.isEmpty(FK_MEMBERNO)) {
			setFk_memberNo(dbModel.getString(FK_MEMBERNO));
		}
		if (!dbModel.isEmpty(FK_MEMBERID)) {
			setFk_memberId(dbModel.getString(FK_MEMBERID));
		}
		if (!dbModel.isEmpty(GROUPCHATSTATUS)) {
			setGroupChatStatus(dbModel.getInt(GROUPCHATSTATUS));
		}
	}
}
