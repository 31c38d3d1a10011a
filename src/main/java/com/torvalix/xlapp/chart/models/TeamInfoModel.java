/*
 * A team record persisted to xl_teaminfo, which also travels as QR text. getTeamQRContent joins
 * five fields with ';', validateQRContentFormat checks the piece count, and fromTeamQRContent
 * splits the text back into the same five fields. The member-count string drives isCanJoin, and
 * that feeds both the button label and the status text. Equality and hashing use teamNo alone.
 */
package com.torvalix.xlapp.chart.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.table.DbModel;

import java.util.ArrayList;
import java.util.List;

@Table(name = TeamInfoModel.TABLE)
public class TeamInfoModel extends AbsModels{
	public static final String TABLE = "xl_teaminfo"; 
	public static final String TEAMNAME = "teamName";
	public static final String TEAMNO = "teamNo";
	public static final String TEAMCHANNEL = "teamChannel";
	public static final String TEAMTIME = "teamTime";
	public static final String TEAMNUM = "teamNum";
	public static final String TEAMIMG = "teamImg";
	public static final String TEAMQRIMG = "teamQrImg";
	public static final String TEAMSTATUS = "teamStatus";
	public static final String CREATETIME = "createTime";
	
	/**
	 * Values of teamStatus; only CREATING is tested directly, and every other value is treated as
	 * an existing team.
	 */
	public static final int TEAM_STATUS_CREATING = 0;
	public static final int TEAM_STATUS_CREATED = 1;
	
	@Column(column = TEAMNAME)
	private String teamName;
	@Column(column = TEAMNO)
	private String teamNo;
	@Column(column = TEAMCHANNEL)
	private String teamChannel;
	@Transient
	private TeamToMemberModel leaderInfo;
	@Column(column = TEAMTIME)
	private String teamTime;
	/**
	 * Member count kept as text, with a column default of "0"; getTeamPeopleNumInteger parses it.
	 */
	@Column(column = TEAMNUM,defaultValue = "0")
	private String teamPeopleNum;   
	@Transient
	private List<MemberInfoModel> applyingMembers = new ArrayList<MemberInfoModel>(); //申请中的队员列表
	@Transient
	private List<MemberInfoModel> applyedMembers = new ArrayList<MemberInfoModel>(); //已经申请的队员列表
	@Column(column = TEAMIMG)
	private String headerPic;
	@Column(column = TEAMQRIMG)
	private String teamQrImg;
	/**
	 * Not stored; set by callers and read by getBtnLabel.
	 */
	@Transient
	private boolean isJoined;
	@Column(column = TEAMSTATUS)
	private int teamStatus;		//队伍的状态
	@Column(column = CREATETIME)
	private long createTime;    //队伍的创建时间
	
	public TeamInfoModel() {
	}
	
	/**
	 * Stamps createTime with the current epoch milliseconds at construction.
	 */
	public TeamInfoModel(String headerPic,String name) {
		this.headerPic = headerPic;
		this.teamName = name;
		this.createTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds the logo file name. A one-character value is padded and written back into headerPic,
	 * so "7" becomes "07" and the method returns "07.png". A name already ending in ".png" is
	 * returned as is, and null stays null.
	 */
	public String getTeamLogoFullName(){
		if(headerPic != null){
			if(headerPic.length() == 1)headerPic="0"+headerPic;
			if(!headerPic.endsWith(".png"))return headerPic.concat(".png");
		}
		return headerPic;
	}

	public String getHeaderPic() {
		return headerPic;
	}

	public void setHeaderPic(String headerPic) {
		this.headerPic = headerPic;
	}

	public String getTeamQrImg() {
		return teamQrImg;
	}

	public void setTeamQrImg(String teamQrImg) {
		this.teamQrImg = teamQrImg;
	}
	
	/**
	 * Adds ".jpg" unless it is already present, so "q1" gives "q1.jpg"; null is returned as null.
	 */
	public String getTeamQrImgFullName(){
		if(teamQrImg != null && !teamQrImg.endsWith(".jpg"))return teamQrImg.concat(".jpg");
		return teamQrImg;
	}
	
	/**
	 * Each of the five fields is followed by ';', and a null field appears as "null"; for example
	 * "A;12;ch;3;t;".
	 */
	public String getTeamQRContent(){
		return teamName+";"+teamNo+";"+teamChannel+";"+headerPic+";"+teamTime+";";
	}
	
	/**
	 * Passes only when the text splits into exactly 5 non-trailing fields.
	 */
	public boolean validateQRContentFormat(String qrCon){
		// String.split drops trailing empty pieces, so "A;12;ch;3;t;" gives 5 pieces and passes,
		// while an empty teamTime gives "A;12;ch;3;;", which splits into 4 pieces and fails.
		boolean pass = false;
		if(qrCon != null && !"".equals(qrCon) && qrCon.contains(";")){
			String[] qrContent = qrCon.split(";");
			if(qrContent != null && qrContent.length == 5){
				pass = true;			//二维码内容符合数据格式
			}
		}
		return pass;
	}
	
	/**
	 * Has no length check of its own: text with fewer than five pieces throws
	 * ArrayIndexOutOfBoundsException, so run validateQRContentFormat first. Text without ';'
	 * leaves every field unchanged.
	 */
	public void fromTeamQRContent(String qrContent){
		if(qrContent != null && !"".equals(qrContent) && qrContent.contains(";")){
			String[] content = qrContent.split(";");
			this.teamName = content[0];
			this.teamNo = content[1];
			this.teamChannel = content[2];
			this.headerPic = content[3];
			this.teamTime = content[4];
		}
	}
	
	/**
	 * Requires more than five pieces, unlike validateQRContentFormat, which requires exactly five;
	 * so "A;12;ch;3;t;" from getTeamQRContent returns false here.
	 */
	public boolean isValidateQRContent(String qrContent){
		boolean validate = false;
		if(qrContent != null && !"".equals(qrContent) && qrContent.contains(";")){
			String[] content = qrContent.split(";");
			if(content.length > 5){
				validate = true;
			}
		}
		return validate;
	}
	/**
	 * Stores the id as decimal text; for example, 3 becomes "3", which getTeamLogoFullName turns
	 * into "03.png".
	 */
	public void setTeamLogo(int logoId) {
		this.headerPic = String.valueOf(logoId);
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String title) {
		this.teamName = title;
	}

	public String getTeamNo() {
		return teamNo;
	}
	
	/**
	 * Returns -1 for a null or empty team number and throws NumberFormatException on non-numeric
	 * text.
	 */
	public int getTeamNoInteger(){
		return (teamNo != null && !"".equals(teamNo) ) ? Integer.parseInt(teamNo) : -1;
	}

	public void setTeamNo(String number) {
		this.teamNo = number;
	}

	public String getTeamPeopleNum() {
		return teamPeopleNum;
	}
	
	/**
	 * Same rule for the member count: -1 for a null or empty value, and NumberFormatException on
	 * non-numeric text.
	 */
	public int getTeamPeopleNumInteger(){
		return (teamPeopleNum != null && !"".equals(teamPeopleNum)) ? Integer.parseInt(teamPeopleNum) : -1;
	}

	public void setTeamPeopleNum(String peopleNum) {
		this.teamPeopleNum = peopleNum;
	}
	
	public boolean isJoined() {
		return isJoined;
	}
	public void setJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}
	public TeamToMemberModel getLeaderInfo() {
		return leaderInfo;
	}
	public void setLeaderInfo(TeamToMemberModel leaderInfo) {
		this.leaderInfo = leaderInfo;
	}

	/**
	 * The team is joinable when it has fewer than 50 members, so 49 passes and 50 does not; a null
	 * or empty count parses to -1 and also counts as joinable.
	 */
	public boolean isCanJoin() {
		return this.getTeamPeopleNumInteger() < 50;
	}
	
	public void setTeamStatus(int teamStatus){
		this.teamStatus = teamStatus;
	}
	
	public String getTeamChannel() {
		return teamChannel;
	}

	public void setTeamChannel(String channel) {
		this.teamChannel = channel;
	}

	public String getTeamTime() {
		return teamTime;
	}

	public void setTeamTime(String time) {
		this.teamTime = time;
	}
	
	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Checked in this order: a joined team shows "退出" (leave), otherwise a joinable team shows
	 * "加入" (join), and otherwise the label is "不可加入" (cannot join).
	 */
	public String getBtnLabel(){
		if(isJoined){
			return "退出";
		}else if(isCanJoin()){
			return "加入";
		}else{
			return "不可加入";
		}
	}
	
	public int getTeamStatus(){
		return teamStatus;
	}

	
	/**
	 * A team still being created shows "队伍创建中" (team being created); any other status falls
	 * through to the capacity label, "可加入" (joinable) or "已满" (full).
	 */
	public String getTeamStatusStr() {
		if(teamStatus == TEAM_STATUS_CREATING){
			return "队伍创建中";
		}else{
			return getTeamStatusLable();
		}
	}
	
	public String getTeamStatusLable(){
		return isCanJoin() ? "可加入" : "已满";
	}
	
	public List<MemberInfoModel> getApplyedMembers() {
		return applyedMembers;
	}

	public void setApplyedMembers(List<MemberInfoModel> applyedMembers) {
		this.applyedMembers = applyedMembers;
	}
	/**
	 * Reads only the listed columns: teamChannel and teamQrImg are not read here, so they keep
	 * their previous values, as does any column that is absent or empty in the row.
	 */
	public void fromDBModel(DbModel db) {
		if(!db.isEmpty("id"))
			setId(db.getLong("id"));
		if(!db.isEmpty(TEAMTIME))
			setTeamTime(db.getString(TEAMTIME));
		if(!db.isEmpty(TEAMSTATUS))
			setTeamStatus(db.getInt(TEAMSTATUS));
		if(!db.isEmpty(TEAMNAME))
			setTeamName(db.getString(TEAMNAME));
		if(!db.isEmpty(TEAMNO))
			setTeamNo(db.getString(TEAMNO));
		if(!db.isEmpty(TEAMIMG))
			setHeaderPic(db.getString(TEAMIMG));
		if(!db.isEmpty(TEAMNUM))
			setTeamPeopleNum(db.getString(TEAMNUM));
		if(!db.isEmpty(CREATETIME))
			setCreateTime(db.getLong(CREATETIME));
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes teamNo only, matching equals, so two instances with the same team number collapse
		// to one entry in a set or map even when their other fields differ.
		result = prime * result + ((teamNo == null) ? 0 : teamNo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes are compared exactly, an instance of a subclass never equals a plain
		// TeamInfoModel.
		if (getClass() != obj.getClass())
			return false;
		TeamInfoModel other = (TeamInfoModel) obj;
		if (teamNo == null) {
			if (other.teamNo != null)
				return false;
		} else if (!teamNo.equals(other.teamNo))
			return false;
		return true;
	}

	
	private static final long serialVersionUID = 1L;

}
