/*
 * One row per link between a team and a user, keyed by the fk_teamNo and fk_uid columns. It also
 * holds the member's number within the team, a leader flag, an application status and two chat
 * switches. getMemberNoInt converts the stored number text to an int.
 */
package com.torvalix.xlapp.chart.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.torvalix.xlapp.utils.StringUtils;

/**
 * 组队表
 * @description  保存队伍成员关系信息
 */
@Table(name = TeamToMemberModel.TABLE)
public class TeamToMemberModel extends AbsModels{
	
	public static final String TABLE = "xl_team_to_member";
	public static final String FK_TEAMNO = "fk_teamNo";
	public static final String FK_UID = "fk_uid";
	public static final String MEMBERNO = "memberNo";
	public static final String ISLEADER = "isLeader";
	public static final String MEMBERSTATUS = "memberStatus";
	public static final String ISGROUPCHAT = "isGroupChat";
	public static final String ISSINGLECHAT = "isSingleChat";
	

	/**
	 * Values stored in memberStatus: 0 means not applied, 1 means applying and 2 means applied.
	 */
	public static final int MEMBER_STATUS_UNAPPLY = 0;
	public static final int MEMBER_STATUS_APPLYING = 1;
	public static final int MEMBER_STATUS_APPLYED = 2;
	
	@Column(column=FK_TEAMNO)
	private String teamNo;
	@Column(column=FK_UID)
	private String uid;
	/**
	 * Member number kept as text; getMemberNoInt parses it.
	 */
	@Column(column = MEMBERNO)
	private String memberNo;		//成员在队伍中的编号
	@Column(column = ISLEADER)
	private boolean isLeader;
	@Column(column = MEMBERSTATUS)
	private int memberStatus;
	@Column(column = ISGROUPCHAT)
	private boolean isGroupChat;
	@Column(column = ISSINGLECHAT)
	private boolean isSingleChat;
	
	public String getTeamNo() {
		return teamNo;
	}
	public void setTeamNo(String teamNo) {
		this.teamNo = teamNo;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * Returns -1 when StringUtils.isEmpty reports the number empty; otherwise parses it, throwing
	 * NumberFormatException on non-numeric text.
	 */
	public int getMemberNoInt() {
		return !StringUtils.isEmpty(memberNo)? Integer.parseInt(memberNo) : -1;
	}
	public String getMemberNo() {
		return memberNo;
	}
	public void setMemberNo(String memberPeopleNo) {
		this.memberNo = memberPeopleNo;
	}
	public boolean isLeader() {
		return isLeader;
	}
	public void setLeader(boolean isLeader) {
		this.isLeader = isLeader;
	}
	public int getMemberStatus() {
		return memberStatus;
	}
	public void setMemberStatus(int memberStatus) {
		this.memberStatus = memberStatus;
	}
	public boolean isGroupChat() {
		return isGroupChat;
	}
	public void setGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}
	public boolean isSingleChat() {
		return isSingleChat;
	}
	public void setSingleChat(boolean isSingleChat) {
		this.isSingleChat = isSingleChat;
	}
	private static final long serialVersionUID = 1L;
	
}
