/*
 * Keeps the local team records in SQLite through xUtils DbUtils: team rows (TeamInfoModel, table
 * xl_teaminfo), team-to-member link rows (TeamToMemberModel), and the member info, chat and
 * message rows tied to a team. Team creation writes a team row and then a link row. Membership
 * moves from applyJoinTeam (applying status) to approvedJoinTeam or joinTeam (applied status), and
 * hasJoinedTeam reads those two statuses. quitTeam, kickTeam and dismissTeam delete chat and
 * message rows along with links and member info; quitTeam and kickTeam do nothing for a leader.
 * Lookups match on the teamNo, fk_teamNo, fk_uid or memberNo columns and return null when nothing
 * is found, while several guards throw RuntimeException on empty arguments instead of returning
 * false.
 */
package com.torvalix.xlapp.chart.db;

import android.content.Context;
import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.exception.DbException;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TeamInfoDBHelper extends AbstractDBHelper {

	/**
	 * Field initializers run after super(context) returns, so this reads context as the superclass
	 * constructor left it; every query in this class goes through this one DbUtils.
	 */
	private DbUtils dbUtils = DBHelper.getInstance(this.context).getDBUtils();
	/**
	 * Used only by quitTeam and kickTeam to remove member info rows for the team being left.
	 */
	private MemberInfoDBHelper memberInfoDBHelper;

	public TeamInfoDBHelper(Context context) {
		super(context);
		memberInfoDBHelper = new MemberInfoDBHelper(context);
	}

	/**
	 * 获取队伍编号最大数
	 * 
	 * @return
	 * @throws DbException
	 */
	public String getTeamMaxNo() throws DbException {
		// Stays empty if the cursor is null or has no row, so callers can get "" instead of a
		// number.
		String no = "";
		// Casting to int makes max numeric rather than textual: for teamNo values "3" and "12" the
		// max is 12 and the result is "13", where a text max would pick "3".
		Cursor cursor = dbUtils.execQuery(new SqlInfo(
				"select max(cast(teamNo as int)) from xl_teaminfo"));
		if (cursor != null && cursor.moveToNext()) {
			int teamNo = cursor.getInt(0);
			no += (teamNo + 1);
		}
		if (cursor != null) {
			cursor.close();
		}
		return no;
	}

	/**
	 * 创建队伍信息
	 * 
	 * @param teamNo
	 * @param teamName
	 * @param teamLogo
	 * @param teamChannel
	 * @param teamTime
	 * @param teamStatus
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel createTeam(String teamNo, String teamName,
			String teamLogo, String teamChannel, String teamTime, int teamStatus)
			throws DbException {
		// teamNo and teamChannel are not checked here; only an empty name, time or logo, or a
		// failed save, makes this return null.
		TeamInfoModel model = null;
		if (!StringUtils.isEmpty(teamName) && !StringUtils.isEmpty(teamTime) && !StringUtils.isEmpty(teamLogo)) {
			model = new TeamInfoModel();
			model.setTeamNo(teamNo);
			model.setTeamName(teamName);
			model.setHeaderPic(teamLogo);
			model.setTeamChannel(teamChannel);
			model.setTeamTime(teamTime);
			model.setTeamStatus(teamStatus);
			// The creator counts as the first member; getTeamInfoModelByTeamNo later overwrites
			// this with a row count.
			model.setTeamPeopleNum("1");
			model.setCreateTime(System.currentTimeMillis());
			// saveBindingId inserts the row and binds the generated id back onto the model, so the
			// returned model carries its key.
			boolean isSuccess = dbUtils.saveBindingId(model);
			if (!isSuccess) {
				model = null;
			}
		}
		return model;
	}

	/**
	 * 将队伍与用户绑定
	 * 
	 * @param uid
	 * @param teamNo
	 * @param isLeader
	 * @param memberStatus
	 * @param isGroupChat
	 * @param isSingleChat
	 * @return
	 * @throws DbException
	 */
	public TeamToMemberModel bindMemberToTeam(String uid, String teamNo,
			boolean isLeader, int memberStatus, boolean isGroupChat,
			boolean isSingleChat) throws DbException {
		// Returns null for an empty uid or teamNo or when the insert fails; no check is made for
		// an existing link with the same uid and team.
		TeamToMemberModel ttm = null;
		if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamNo)) {
			ttm = new TeamToMemberModel();
			ttm.setUid(uid);
			ttm.setTeamNo(teamNo);
			ttm.setLeader(isLeader);
			ttm.setMemberStatus(memberStatus);
			ttm.setGroupChat(isGroupChat);
			ttm.setSingleChat(isSingleChat);
			boolean isSuccess = dbUtils.saveBindingId(ttm);
			if (!isSuccess) {
				ttm = null;
			}
		}
		return ttm;
	}

	/**
	 * 领队创建队伍并加入队伍
	 * 
	 * @param uid
	 * @param teamNo
	 * @param teamName
	 * @param teamLogo
	 * @param teamChannel
	 * @param teamTime
	 * @param teamStatus
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel createTeamByLeader(String uid, String teamNo,
			String teamName, String teamLogo, String teamChannel,
			String teamTime, int teamStatus) throws DbException {
		TeamInfoModel tim = null;
		// teamNo is not checked here, but an empty one makes bindMemberToTeam return null, which
		// leads to the second exception.
		if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamName) && !StringUtils.isEmpty(teamChannel)
				&& !StringUtils.isEmpty(teamTime) && !StringUtils.isEmpty(teamLogo)) {
			tim = this.createTeam(teamNo, teamName, teamLogo, teamChannel,
					teamTime, teamStatus);
			if (tim == null) {
				throw new RuntimeException("创建队伍失败.");
			}
			// The literal 2 is the same status value that geTeamInfoByUidAndTeamNo treats as an
			// applied member; the team row saved above is not removed if this step throws.
			TeamToMemberModel ttmm = this.bindMemberToTeam(uid, teamNo, true,
					2, true, true);
			if (ttmm == null) {
				throw new RuntimeException("创建队伍时,建立领队与队伍关系失败.");
			}
		}
		return tim;
	}

	/**
	 * 申请加入队伍: 获取当前队伍信息 建立队伍信息并绑定队伍、用户信息
	 * 
	 * @param uid
	 * @param teamNo
	 * @return
	 */
	public boolean applyToJoinTeamByMember(String uid, String teamNo,
			String teamName, String teamLogo, String teamChannel,
			String teamTime, int teamStatus) throws DbException {
		boolean result = false;
		if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamNo) && !StringUtils.isEmpty(teamName)
				&& !StringUtils.isEmpty(teamTime) && !StringUtils.isEmpty(teamLogo)) {
			// hasJoinedTeam looks at any team, so a user already applying to or joined in another
			// team gets false here and nothing is written.
			if (this.hasJoinedTeam(uid)) {
				result = false;
			} else {
				TeamInfoModel tim = this.createTeam(teamNo, teamName, teamLogo,
						teamChannel, teamTime, teamStatus);
				if (tim == null) {
					result = false;
				} else {
					TeamToMemberModel ttmm = this.bindMemberToTeam(uid,
							teamNo, false, 2, true, true);
					result = ttmm != null;
				}
			}
		}
		return result;
	}

	/**
	 * 加入队伍
	 * 
	 * @param uid
	 * @param memberNo
	 * @param teamNo
	 * @throws DbException
	 */
	public boolean joinTeam(String uid, String memberNo, String teamNo)
			throws DbException {
		boolean result = true;
		if (!StringUtils.isEmpty(teamNo) && !StringUtils.isEmpty(memberNo) && !StringUtils.isEmpty(uid)) {
			// Reuses the existing link for this uid and team if one exists, so saveOrUpdate
			// updates it rather than adding a duplicate row.
			TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(
					TeamToMemberModel.class).where("fk_teamNo", "=", teamNo)
					.and("fk_uid", "=", uid));
			if (ttm == null) {
				ttm = new TeamToMemberModel();
			}
			ttm.setUid(uid);
			ttm.setTeamNo(teamNo);
			ttm.setMemberNo(memberNo);
			ttm.setSingleChat(true);
			ttm.setGroupChat(true);
			// Joining goes straight to the applied status with both chat flags on, skipping the
			// applying step that applyJoinTeam records.
			ttm.setMemberStatus(TeamToMemberModel.MEMBER_STATUS_APPLYED);
			ttm.setLeader(false);
			dbUtils.saveOrUpdate(ttm);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 根据teamNo查找队伍，更新队伍状态
	 * 
	 * @param teamNo
	 * @param teamStatus
	 * @throws DbException
	 */
	public boolean updateTeamStatus(String teamNo, int teamStatus)
			throws DbException {
		boolean result = false;
		if (!StringUtils.isEmpty(teamNo)) {
			TeamInfoModel team = dbUtils.findFirst(Selector.from(
					TeamInfoModel.class).where("teamNo", "=", teamNo));
			if (team != null) {
				team.setTeamStatus(teamStatus);
				// Only the teamStatus column is written, so other fields of the loaded row are
				// left as stored.
				dbUtils.update(team, "teamStatus");
				result = true;
			}
		}
		return result;
	}

	/**
	 * 根据teamNo查找队伍，更新队伍二维码图片
	 * 
	 * @param teamNo
	 * @param qrImage
	 * @throws DbException
	 */
	public boolean updateTeamQRImage(String teamNo, String qrImage)
			throws DbException {
		boolean result = false;
		if (!StringUtils.isEmpty(teamNo)) {
			TeamInfoModel team = dbUtils.findFirst(Selector.from(
					TeamInfoModel.class).where("teamNo", "=", teamNo));
			if (team != null) {
				team.setTeamQrImg(qrImage);
				// Only teamQrImg is updated; false means no team with that number exists, not that
				// the update failed.
				dbUtils.update(team, "teamQrImg");
				result = true;
			}
		}
		return result;
	}

	/**
	 * 
	 * 判断是否已加入队伍
	 * 
	 * @param uidOrMemberNo
	 * @return
	 * @throws DbException
	 */
	public boolean hasJoinedTeam(String uidOrMemberNo) throws DbException {
		boolean result = false;
		if (!StringUtils.isEmpty(uidOrMemberNo)) {
			// The single argument is matched against both fk_uid and memberNo, and only the first
			// matching link is examined, so a user with several links is judged by whichever row
			// comes first.
			TeamToMemberModel model = dbUtils.findFirst(Selector.from(
					TeamToMemberModel.class)
					.where("fk_uid", "=", uidOrMemberNo)
					.or("memberNo", "=", uidOrMemberNo));
			if (model != null) {
				int status = model.getMemberStatus();
				// Any status other than applied or applying, including a missing link, counts as
				// not joined.
				if (TeamToMemberModel.MEMBER_STATUS_APPLYED == status
						|| TeamToMemberModel.MEMBER_STATUS_APPLYING == status) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 退出队伍
	 * @param memberNo
	 * @param teamNo
	 * @throws DbException
	 */
	public boolean quitTeam(String memberNo, String teamNo)
			throws DbException {
		boolean result = false;
		if (!StringUtils.isEmpty(teamNo) && !StringUtils.isEmpty(memberNo)) {
			// isLeader throws on empty arguments, but the guard above means it is only reached
			// with both values set.
			boolean isLeader = this.isLeader(memberNo,
					teamNo);
			if (!isLeader) {

				// 删除私聊信息
				dbUtils.deleteAll(SingleChatModel.class);
				// 删除讨论组聊天信息
				dbUtils.deleteAll(GroupChatModel.class);
				dbUtils.deleteAll(MessageModel.class);
				
				TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(
						TeamToMemberModel.class)
						.where("fk_teamNo", "=", teamNo)
						.and("memberNo", "=", memberNo));
				// If no link matches this memberNo and team, member info and the team row are
				// kept, yet trace points are still removed and true is returned.
				if(ttmm != null){
					String uid = ttmm.getUid();
					//只保留自己 队友对象
					memberInfoDBHelper.deleteNotContainUIDAllMemberInfo(teamNo,
							uid);
					//删除队伍
					this.deleteTeamInfo(teamNo);
				}
				//删除主记录编号为 -10 的点
				TraceDBHelper db = new TraceDBHelper(context);
				// The TraceDBHelper is opened and closed here just for this delete.
				db.deletePointByMainId(MapConstants.LEADER_TRACE_ID);
				db.close();
				
				result = true;
			}
		}
		return result;
	}

	/**
	 * 踢出队伍
	 * @param memberNo
	 * @param teamNo
	 * @throws DbException
	 */
	public boolean kickTeam(String memberNo, String teamNo)
			throws DbException {
		boolean result = false;
		if (!StringUtils.isEmpty(teamNo) && !StringUtils.isEmpty(memberNo)) {
			boolean isLeader = this.isLeader(memberNo,
					teamNo);
			if (!isLeader) {
				// Message ids are gathered from the member's private and group chats first,
				// because MessageModel rows are found by msgId rather than by team or member.
				List<String> msgIds = new ArrayList<String>();
				// AND binds before OR, so the team filter stands on each side of the OR.
				List<SingleChatModel> scms = dbUtils.findAll(Selector.from(
						SingleChatModel.class)
						.where("fk_teamNo", "=", teamNo)
						.and("toMemberNo", "=", memberNo)
						.or("fk_teamNo", "=", teamNo)
						.and("fromMemberNo", "=", memberNo));
				if(scms != null && scms.size() > 0){
					for(SingleChatModel scm : scms){
						msgIds.add(scm.getMsgId());
					}
				}
				List<GroupChatModel> gcms = dbUtils.findAll(Selector.from(
						GroupChatModel.class)
						.where("fk_teamNo", "=", teamNo).and("fk_memberNo", "=", memberNo));
				if(gcms != null && gcms.size() > 0){
					for(GroupChatModel gcm : gcms){
						msgIds.add(gcm.getMsgId());
					}
				}
				List<MessageModel> mms = new ArrayList<MessageModel>();
				// The IN query runs only with at least one id; otherwise mms stays an empty list
				// and no message rows are deleted.
				if(msgIds != null && msgIds.size() > 0){
					mms = dbUtils.findAll(Selector.from(MessageModel.class).where("msgId", "IN", msgIds.toArray(new String[] {})));
				}
				// Member info goes before the chat rows; message rows are deleted before the chat
				// rows that gave their ids, and the member's link row is not touched.
				memberInfoDBHelper.deleteMemberInfoByMemberNo(teamNo, memberNo);
				if(mms != null && mms.size() > 0){
					dbUtils.deleteAll(mms);
				}
				if(scms != null && scms.size() > 0){
					dbUtils.deleteAll(scms);
				}
				if(gcms != null && gcms.size() > 0){
					dbUtils.deleteAll(gcms);
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 解散队伍
	 * @param teamNo
	 * @throws DbException
	 */
	public boolean dismissTeam(String teamNo)
			throws DbException {
		boolean result = false;
		// teamNo is only checked for emptiness; its value is not used by any of the deletes below.
		if(StringUtils.isEmpty(teamNo)){
			result = false;
		}else{
			// Every team row and every link row is removed, not just those of the given team.
			dbUtils.deleteAll(TeamInfoModel.class);
			dbUtils.deleteAll(TeamToMemberModel.class);
			//删除其他队员信息
			List<MemberInfoModel> mims = dbUtils.findAll(Selector.from(MemberInfoModel.class).where("uid", "<>", AppConstant.getCurrentUserId()));
			if(mims != null && mims.size() > 0){
				dbUtils.deleteAll(mims);
			}
			// 删除私聊信息
			dbUtils.deleteAll(SingleChatModel.class);
			// 删除讨论组聊天信息
			dbUtils.deleteAll(GroupChatModel.class);
			// 删除信息
			dbUtils.deleteAll(MessageModel.class);
			result = true;
		}
		return result;
	}
	
	
	/**
	 * 申请加入队伍: 保存队伍与用户的关系，状态为申请中
	 * @param uid
	 * @param memberNo
	 * @param teamNo
	 */
	public boolean applyJoinTeam(String uid, String memberNo, String teamNo) throws DbException {
		boolean result = true;
		// memberNo is not checked and may be empty; a plain insert is made with no duplicate
		// check, so applying twice adds two link rows.
		if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamNo)) {
			TeamToMemberModel model = new TeamToMemberModel();
			model.setUid(uid);
			model.setMemberNo(memberNo);
			model.setTeamNo(teamNo);
			model.setGroupChat(false);
			model.setSingleChat(false);
			model.setMemberStatus(TeamToMemberModel.MEMBER_STATUS_APPLYING);
			model.setLeader(false);
			// Both chat flags stay off until approvedJoinTeam turns them on.
			dbUtils.save(model);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 同意加入队伍
	 * @param uid
	 * @param teamNo
	 */
	public boolean approvedJoinTeam(String uid, String teamNo)
			throws DbException {
		boolean result = true;
		if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamNo)) {
			// Looks up the link by uid and team; false means no application row exists for that
			// pair.
			TeamToMemberModel model = dbUtils.findFirst(Selector.from(
					TeamToMemberModel.class).where("fk_uid", "=", uid)
					.and("fk_teamNo", "=", teamNo));
			if (model == null) {
				result = false;
			} else {
				model.setGroupChat(true);
				model.setSingleChat(true);
				model.setMemberStatus(TeamToMemberModel.MEMBER_STATUS_APPLYED);
				// Only the two chat flags and the status are written, leaving memberNo and
				// isLeader as they were stored.
				dbUtils.update(model, "isGroupChat", "isSingleChat", "memberStatus");
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 根据memberNo和teamNo找到关系，判断用户是否为领队
	 * 
	 * @param memberNo
	 * @param teamNo
	 * @return
	 * @throws DbException
	 */
	public boolean isLeader(String memberNo, String teamNo) throws DbException {
		if (StringUtils.isEmpty(teamNo) || StringUtils.isEmpty(memberNo)) {
			throw new RuntimeException("判断是否为队伍领队时,队伍编号和用户编号不能为空.");
		}
		TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(
				TeamToMemberModel.class).where("memberNo", "=", memberNo)
				.and("fk_teamNo", "=", teamNo));
		// A missing link counts as not leader rather than as an error.
		return ttm != null ? ttm.isLeader() : false;
	}

	/**
	 * 根据uid和teamNo找到关系，判断用户是否为领队
	 * 
	 * @param uid
	 * @param teamNo
	 * @return
	 * @throws DbException
	 */
	public boolean isLeaderByUid(String uid, String teamNo) throws DbException {
		// Same as isLeader but matches on fk_uid, for callers that know the user id and not the
		// member number.
		if (StringUtils.isEmpty(teamNo) || StringUtils.isEmpty(uid)) {
			throw new RuntimeException("判断是否为队伍领队时,队伍编号和用户ID不能为空.");
		}
		TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(
				TeamToMemberModel.class).where("fk_uid", "=", uid)
				.and("fk_teamNo", "=", teamNo));
		boolean ret = false;
		if(ttm != null){
			ret = ttm.isLeader();
		}
		return ret;
	}
	
	/**
	 * 设置队伍领队
	 * 
	 * @param teamNo
	 * @param uid
	 * @param memberNo
	 * @return
	 * @throws DbException
	 */
	public boolean setLeaderNo(String teamNo, String uid, String memberNo)
			throws DbException {
		if (StringUtils.isEmpty(teamNo) || StringUtils.isEmpty(uid) || StringUtils.isEmpty(memberNo)) {
			throw new RuntimeException("设置队伍领队时,队伍编号、用户ID和用户编号不能为空.");
		}
		// The link must already exist; this promotes it and records the member number in the same
		// update.
		TeamToMemberModel ttm = dbUtils
				.findFirst(Selector.from(TeamToMemberModel.class)
						.where("fk_teamNo", "=", teamNo)
						.and("fk_uid", "=", uid));
		if (ttm == null) {
			throw new RuntimeException("根据队伍编号和用户ID查找不到对应的关系.");
		}
		ttm.setMemberNo(memberNo);
		ttm.setLeader(true);
		dbUtils.update(ttm, "memberNo", "isLeader");
		return true;
	}

	/**
	 * 根据队伍编号和队伍状态获取队伍信息
	 * 
	 * @param teamNo 队伍号
	 * @param teamStatus 队伍状态（0 或 1）
	 * @return
	 * @throws DbException 
	 */
	public TeamInfoModel getTeamInfoByTeamNoAndTeamStatus(String teamNo, int teamStatus) throws DbException {
		// Only statuses 0 and 1 are accepted; any other value throws before the query runs.
		if (StringUtils.isEmpty(teamNo) || (1 != teamStatus && 0 != teamStatus)) {
			throw new RuntimeException("调用TeamInfoDBHelper.getTeamInfoByTeamNo时,队伍编号不能为空或队伍状态不正确.");
		}
		TeamInfoModel ttm = dbUtils.findFirst(Selector.from(TeamInfoModel.class)
				.where("teamNo", "=", teamNo).and("teamStatus", "=", teamStatus));
		if(ttm == null){
			ttm = null;
		}
		return ttm;
	
	}

	/**
	 * 根据成员编号获取所属队伍
	 * 
	 * @param memberNo
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel getTeamInfoOfMemberNo(String memberNo)
			throws DbException {
		TeamInfoModel ttm = null;
		if (StringUtils.isEmpty(memberNo)) {
			ttm = null;
		} else {
			// Takes the first link for this member number, then returns its team only if that team
			// has TEAM_STATUS_CREATED; a team in another status gives null.
			TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(
					TeamToMemberModel.class).where("memberNo", "=", memberNo));
			if (ttmm == null) {
				ttm = null;
			} else {
				ttm = dbUtils.findFirst(Selector
						.from(TeamInfoModel.class).where("teamNo", "=",
								ttmm.getTeamNo()).and(TeamInfoModel.TEAMSTATUS, "=", TeamInfoModel.TEAM_STATUS_CREATED));
				if(ttm == null){
					ttm = null;
				}
			}
		}
		return ttm;
	}

	/**
	 * 获取某个用户当前所在队伍信息
	 * 
	 * @param uid
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel getCurrentTeamInfo(String uid) throws DbException {
		TeamInfoModel ttm = null;
		// uid is not checked, and only the first link for the user is followed.
		TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(
				TeamToMemberModel.class).where("fk_uid", "=", uid));
		if (ttmm == null) {
			ttm = null;
		} else {
			String teamNo = ttmm.getTeamNo();
			// isBlank also rejects a teamNo made only of whitespace, which isEmpty elsewhere in
			// this class would let through.
			if (StringUtils.isBlank(teamNo)) {
				ttm = null;
			} else {
				ttm = dbUtils.findFirst(Selector
						.from(TeamInfoModel.class)
						.where(TeamInfoModel.TEAMSTATUS, "=", TeamInfoModel.TEAM_STATUS_CREATED)
						.and("teamNo", "=", teamNo));
				if(ttm == null){
					ttm = null;
				}
			}
		}

		return ttm;
	}

	/**
	 * 获取当前队伍信息
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel getCurrentTeam() throws DbException {
		// No filter is applied, so this returns whichever team row the query yields first, or null
		// when there are none.
		TeamInfoModel ttm = dbUtils.findFirst(Selector.from(TeamInfoModel.class));
		if(ttm == null){
			ttm = null;
		}
		return ttm;
	}
	
	
	/**
	 * 根据队伍编号获取队伍信息
	 * @param teamNo
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel getTeamInfoModelByTeamNo(String teamNo) throws DbException{
		if(StringUtils.isEmpty(teamNo)){
			throw new RuntimeException("查找队伍信息时,队伍编号不能为空.");
		}
		TeamInfoModel model = dbUtils.findFirst(Selector.from(TeamInfoModel.class).where("teamNo","=", teamNo));
		// count covers every link row in the table, of any team or status: three link rows give a
		// people number of "3".
		long memberTotal = dbUtils.count(TeamToMemberModel.class);
		if(model != null){
			model.setTeamPeopleNum(String.valueOf(memberTotal));
		}
		return model;
	}
	
	/**
	 * 根据uid和teamNo获取队伍信息
	 * @param uid 队员ID
	 * @param teamNo 队伍编号
	 * @return
	 */
	public TeamInfoModel geTeamInfoByUidAndTeamNo(String uid, String teamNo) throws DbException{
		if(StringUtils.isEmpty(teamNo) || StringUtils.isEmpty(uid)){
			throw new RuntimeException("查找队伍信息时,队伍编号或用户编号不能为空.");
		}
		
		TeamInfoModel model = this.getTeamInfoModelByTeamNo(teamNo);
		if(model != null){
			
			// Joins member info to this team's link rows on uid, adding memberStatus and memberNo
			// to each member's columns.
			String sql = "select m.*,t.memberStatus, t.memberNo from xl_memberInfo m, xl_team_to_member t  where";
			sql += " m.uid= t.fk_uid";
			sql += " and t.fk_teamNo= ? ";
			Cursor cursor = dbUtils.execQuery(new SqlInfo(sql, (Object[]) new String[]{teamNo}));
			if(cursor != null){
				while(cursor.moveToNext()){
					MemberInfoModel m = new MemberInfoModel();
					m.fromCusor(cursor);
					// The caller's own uid is skipped, and only members whose memberStatus is 2
					// are added to the team's applied list.
					if(!m.getUid().equals(uid)){
						int applyStauts = cursor.getInt(cursor.getColumnIndex("memberStatus"));
						if(2 == applyStauts){
							model.getApplyedMembers().add(m);
						}
					}
				}
				cursor.close();
			}
			
			
		}
		return model;
	}
	
	
	/**
	 * 获取所有我的队伍信息
	 * @param uid
	 * @return
	 * @throws DbException
	 */
	public List<TeamInfoModel> findMyTeamInfos(String uid) throws DbException{
		if (StringUtils.isEmpty(uid)) {
			throw new RuntimeException("获取我的队伍时,uid不能为空.");
		}
		List<TeamInfoModel> teams = new ArrayList<TeamInfoModel>();
		// One entry is built per link row; links whose team row no longer exists are skipped.
		List<TeamToMemberModel> ttms = dbUtils.findAll(Selector.from(TeamToMemberModel.class).where("fk_uid","=", uid));
		if(ttms != null){
			for(TeamToMemberModel ttmm : ttms){
				String teamNo = ttmm.getTeamNo();
				TeamInfoModel ttm = dbUtils.findFirst(Selector.from(TeamInfoModel.class).where("teamNo","=", teamNo));
				if(ttm != null){
					// The link row itself, with its isLeader flag and status, is attached to the
					// team for the caller to read.
					ttm.setLeaderInfo(ttmm);
					teams.add(ttm);
				}
			}
		}
		return teams;
	}
	
	/**
	 * 获取我的队伍
	 * @param uid
	 * @return
	 * @throws DbException
	 */
	public TeamInfoModel findMyTeamInfo(String uid) throws DbException{
		if (StringUtils.isEmpty(uid)) {
			throw new RuntimeException("获取我的队伍时,uid不能为空.");
		}
		TeamInfoModel model = null;
		// Only the first link for this uid is used, and its team is marked as joined regardless of
		// the link's memberStatus.
		TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class).where("fk_uid","=", uid));
		if(ttmm != null){
			String teamNo = ttmm.getTeamNo();
			model = dbUtils.findFirst(Selector.from(TeamInfoModel.class).where("teamNo","=",teamNo));
			if(model != null){
				model.setJoined(true);
				model.setLeaderInfo(ttmm);
			}
		}
		return model;
	}

	
	
	/**
	 * Removes the team rows for this number and then every link to it, returning true even when
	 * nothing matched; an empty number throws.
	 */
	public boolean deleteTeamInfo(String teamNo)throws DbException{
		if (StringUtils.isEmpty(teamNo)) {
			throw new RuntimeException("删除队伍时,队伍编号不能为空.");
		}
		
		List<TeamInfoModel> tim = dbUtils.findAll(Selector.from(TeamInfoModel.class).where("teamNo", "=", teamNo));
		if(tim != null){
			dbUtils.deleteAll(tim);
		}
		List<TeamToMemberModel> ttmms = dbUtils.findAll(Selector.from(TeamToMemberModel.class).where("fk_teamNo","=",teamNo));
		if(ttmms != null){
			dbUtils.deleteAll(ttmms);
		}
		return true;
	}
}
