/*
 * Reads and writes the local chat store through the xUtils DbUtils that DBHelper hands out. The
 * read methods run raw SQL that joins the single-chat or group-chat link tables to xl_message and
 * xl_memberInfo, and to xl_teaminfo for the team summary. Each result row is copied into model
 * objects, and most readers return an empty list for a blank key.
 * getAllLatestChatListOfCurrentLoginUser merges the two latest-chat queries into one titled list.
 * The save methods store the message through MessageDBHelper first, then write a link row that
 * ties its msgId to a team and members, with member numbers resolved to uids through
 * MemberInfoDBHelper.
 */
package com.torvalix.xlapp.chart.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.ChatTitleModel;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatDBHelper extends AbstractDBHelper {

    /**
     * Field initializers run after super(context), so context is already set when it is passed to
     * DBHelper.getInstance; every query and save in this class goes through this DbUtils.
     */
    private DbUtils dbUtils = DBHelper.getInstance(context).getDBUtils();

    private MessageDBHelper messageDBHelper;
    private MemberInfoDBHelper memberInfoDBHelper;
    private TeamInfoDBHelper teamInfoDBHelper;


    /**
     * Builds its own helpers: the save methods use the message and member helpers, and
     * getAllLatestChatListOfCurrentLoginUser uses the member and team helpers.
     */
    public ChatDBHelper(Context context) {
        super(context);
        teamInfoDBHelper = new TeamInfoDBHelper(context);
        memberInfoDBHelper = new MemberInfoDBHelper(context);
        messageDBHelper = new MessageDBHelper(context);

    }

    /**
     * Returns each message sent from memberNo to toMemberNo, oldest first, as a SingleChatModel
     * with its message and both members attached; a blank argument gives an empty list without
     * querying.
     */
    public List<SingleChatModel> getSingleChatList(String memberNo, String toMemberNo) throws DbException {
        List<SingleChatModel> results = new ArrayList<>();
        if (StringUtils.isEmpty(memberNo) || StringUtils.isEmpty(toMemberNo)) {
            return results;
        }
        // Only messages in the fromMemberNo to toMemberNo direction match; replies stored the
        // other way round are not included. The member joins are on toUid and fromUid against
        // uid.
        String sql = "select s.*, m.*, i.*, f.nickname fromNickName, f.headerpic fromMemberLogo from xl_singleChat s left join xl_message m on s.msgId = m.msgId " +
                "left join xl_memberInfo i on s.toUid = i.uid " +
                "left join xl_memberInfo f on s.fromUid = f.uid " +
                "where s.fromMemberNo = ? and s.toMemberNo = ?  order by m.msgCreateTime";
        // findDbModelAll binds the two values to the placeholders in order; a null result is
        // treated as no rows.
        List<DbModel> dbModels = dbUtils.findDbModelAll(new SqlInfo(sql, memberNo, toMemberNo));
        if (dbModels != null) {
            for (DbModel dbModel : dbModels) {
                SingleChatModel scm = new SingleChatModel();
                // One flattened row feeds three models: the link columns here, the receiver
                // through toMim and the message through mm.
                scm.fromDBModel(dbModel);
                // The sender's nickname and picture come from the second member join under its own
                // aliases; the receiver's come from the first.
                MemberInfoModel fromMim = new MemberInfoModel();
                if (!dbModel.isEmpty("fromNickName")) {
                    fromMim.setNickname(dbModel.getString("fromNickName"));
                }
                if (!dbModel.isEmpty("fromMemberLogo")) {
                    fromMim.setHeaderPic(dbModel.getString("fromMemberLogo"));
                }
                scm.setFromMemberInfo(fromMim);
                MemberInfoModel toMim = new MemberInfoModel();
                toMim.fromDBModel(dbModel);
                scm.setToMemberInfo(toMim);
                MessageModel mm = new MessageModel();
                mm.fromDBModel(dbModel);
                scm.setMessage(mm);
                results.add(scm);
            }
        }
        return results;
    }

    /**
     * Returns a team's group messages, each carrying a GroupChatModel with the sender keys and the
     * sender's nickname and picture; no ORDER BY is given, so rows come in the order SQLite yields
     * them.
     */
    public List<MessageModel> getGroupChatHistoryMessageList(String teamNo) throws DbException {
        List<MessageModel> results = new ArrayList<>();
        if (StringUtils.isEmpty(teamNo)) {
            return results;
        }
        // The subquery pairs each group-chat link with its message and selects only m.msgId, so v
        // has a single msgId column for the outer select; the team filter is applied outside, on
        // v.fk_teamNo.
        String subSql = "select m.msgId,msgContent,msgType,msgStatus,msgCreateTime,msgDirect,fk_memberId,fk_memberNo,fk_teamNo from xl_groupchat g " +
                " left join xl_message m on g.msgId=m.msgId";
        String sql = "select msgId,msgContent,msgType,msgStatus,msgCreateTime,msgDirect,fk_memberId,fk_memberNo,fk_teamNo,nickname,headerpic from (" + subSql + " ) v " +
                "left join xl_memberInfo i on v.fk_memberId = i.uid " +
                "where v.fk_teamNo = ? ";
        List<DbModel> dbModels = dbUtils.findDbModelAll(new SqlInfo(sql, teamNo));
        if (dbModels != null) {
            for (DbModel dbModel : dbModels) {
                MessageModel mm = new MessageModel();
                mm.fromDBModel(dbModel);
                GroupChatModel scm = new GroupChatModel();
                // Each column is copied only when it is non-empty, so the setter is skipped for
                // null or blank values, such as the member columns when the left join finds no
                // member.
                if (!dbModel.isEmpty("fk_memberId")) {
                    scm.setFk_memberId(dbModel.getString("fk_memberId"));
                }
                if (!dbModel.isEmpty("fk_memberNo")) {
                    scm.setFk_memberNo(dbModel.getString("fk_memberNo"));
                }
                if (!dbModel.isEmpty("fk_teamNo")) {
                    scm.setFk_teamNo(dbModel.getString("fk_teamNo"));
                }
                MemberInfoModel mim = new MemberInfoModel();
                if (!dbModel.isEmpty("nickname")) {
                    mim.setNickname(dbModel.getString("nickname"));
                }
                if (!dbModel.isEmpty("headerpic")) {
                    mim.setHeaderPic(dbModel.getString("headerpic"));
                }
                scm.setMemberInfo(mim);
                // The member info hangs on the GroupChatModel, which hangs on the message, so
                // callers reach the sender through mm.
                mm.setGroupChatModel(scm);
                results.add(mm);
            }
        }
        return results;
    }

    /**
     * Like getSingleChatList but returns MessageModel items, oldest first, each holding a
     * SingleChatModel with both endpoints; the member table is joined twice under aliases f and t
     * so sender and receiver columns don't clash.
     */
    public List<MessageModel> getSingleChatHistoryMessageList(String fromMemberNo, String toMemberNo) throws DbException {
        List<MessageModel> results = new ArrayList<>();
        if (StringUtils.isEmpty(fromMemberNo) || StringUtils.isEmpty(toMemberNo)) {
            return results;
        }

        String sql = "select m.msgId,msgContent,msgType,msgStatus,msgCreateTime,msgDirect," +
                "fk_teamNo,fromUid,fromMemberNo,f.nickname fromNickName ,f.headerpic fromMemberLogo," +
                "toUid,toMemberNo,t.nickname toNickName ,t.headerpic toMemberLogo " +
                "from xl_singleChat s  left join xl_message m on s.msgId = m.msgId " +
                "left join xl_memberInfo f on s.fromUid = f.uid " +
                "left join xl_memberInfo t on s.toUid = t.uid " +
                "where s.fromMemberNo = ? and s.toMemberNo = ?  order by m.msgCreateTime";

        List<DbModel> dbModels = dbUtils.findDbModelAll(new SqlInfo(sql, fromMemberNo, toMemberNo));
        if (dbModels != null) {
            for (DbModel dbModel : dbModels) {
                MessageModel mm = new MessageModel();
                mm.fromDBModel(dbModel);

                SingleChatModel scm = new SingleChatModel();
                // Team number, uids and member numbers come from the xl_singleChat row, so an item
                // is still built when the message join finds nothing.
                if (!dbModel.isEmpty("fk_teamNo")) {
                    scm.setTeamNo(dbModel.getString("fk_teamNo"));
                }
                if (!dbModel.isEmpty("fromUid")) {
                    scm.setFromUid(dbModel.getString("fromUid"));
                }
                if (!dbModel.isEmpty("fromMemberNo")) {
                    scm.setFromMemberNo(dbModel.getString("fromMemberNo"));
                }
                if (!dbModel.isEmpty("toUid")) {
                    scm.setToUid(dbModel.getString("toUid"));
                }
                if (!dbModel.isEmpty("toMemberNo")) {
                    scm.setToMemberNo(dbModel.getString("toMemberNo"));
                }

                MemberInfoModel fromMim = new MemberInfoModel();
                if (!dbModel.isEmpty("fromNickName")) {
                    fromMim.setNickname(dbModel.getString("fromNickName"));
                }
                if (!dbModel.isEmpty("fromMemberLogo")) {
                    fromMim.setHeaderPic(dbModel.getString("fromMemberLogo"));
                }
                scm.setFromMemberInfo(fromMim);

                MemberInfoModel toMim = new MemberInfoModel();
                if (!dbModel.isEmpty("toNickName")) {
                    toMim.setNickname(dbModel.getString("toNickName"));
                }
                if (!dbModel.isEmpty("toMemberLogo")) {
                    toMim.setHeaderPic(dbModel.getString("toMemberLogo"));
                }
                scm.setToMemberInfo(toMim);

                mm.setSingleChatModel(scm);
                results.add(mm);
            }
        }
        return results;
    }

    /**
     * Returns a team's group-chat link rows with no ordering; each carries sender info and a
     * message, all filled by fromDBModel from the same select * row.
     */
    public List<GroupChatModel> getGroupChatListByTeamNo(String teamNo) throws DbException {
        List<GroupChatModel> results = new ArrayList<>();
        if (StringUtils.isEmpty(teamNo)) {
            return results;
        }
        String sql = "select * from xl_groupchat s left join xl_message m on s.msgId = m.msgId " +
                "left join xl_memberInfo i on s.fk_memberId = i.uid " +
                "where s.fk_teamNo = ? ";
        List<DbModel> dbModels = dbUtils.findDbModelAll(new SqlInfo(sql, teamNo));
        if (dbModels != null) {
            for (DbModel dbModel : dbModels) {
                GroupChatModel scm = new GroupChatModel();
                scm.fromDBModel(dbModel);
                MemberInfoModel mim = new MemberInfoModel();
                mim.fromDBModel(dbModel);
                scm.setMemberInfo(mim);
                MessageModel mm = new MessageModel();
                mm.fromDBModel(dbModel);
                scm.setMessage(mm);
                results.add(scm);
            }
        }
        return results;
    }

    /**
     * Builds the recent single-chat list: one entry per chat partner of memberNo within teamNo,
     * newest first, with the partner's picture and nickname; only memberNo is checked for blank.
     */
    public List<SingleChatModel> getLatestSingleChatList(String teamNo, String memberNo) throws DbException {
        List<SingleChatModel> results = new ArrayList<>();
        if (StringUtils.isEmpty(memberNo)) {
            return results;
        }
        // group by toMemberNo collapses each partner to a single row; with max(msgCreateTime)
        // SQLite takes that row's other columns from the newest message. The bind order
        // is memberNo, then teamNo.
        String sql = "select headerpic,nickname,fromMemberNo,fromUid,toMemberNo,toUid,msgContent,max(msgCreateTime) msgCreateTime,msgDirect,msgType,msgStatus from xl_singleChat s "
                + "  left join xl_message m on s.msgId = m.msgId left join xl_memberInfo i on s.toUid = i.uid "
                + "where s.fromMemberNo = ?  and s.fk_teamNo = ? "
                + " group by toMemberNo order by msgCreateTime desc";
        List<DbModel> dbModels = dbUtils.findDbModelAll(new SqlInfo(sql, memberNo, teamNo));
        if (dbModels != null) {
            for (DbModel dbModel : dbModels) {
                SingleChatModel scm = new SingleChatModel();
                // The team number is taken from the argument because the select does not return
                // fk_teamNo.
                scm.setTeamNo(teamNo);
                if (!dbModel.isEmpty("fromUid")) {
                    scm.setFromUid(dbModel.getString("fromUid"));
                }
                if (!dbModel.isEmpty("fromMemberNo")) {
                    scm.setFromMemberNo(dbModel.getString("fromMemberNo"));
                }
                if (!dbModel.isEmpty("toUid")) {
                    scm.setToUid(dbModel.getString("toUid"));
                }
                if (!dbModel.isEmpty("toMemberNo")) {
                    scm.setToMemberNo(dbModel.getString("toMemberNo"));
                }
                MessageModel mm = new MessageModel();
                if (!dbModel.isEmpty("msgContent")) {
                    mm.setMsgContent(dbModel.getString("msgContent"));
                }
                if (!dbModel.isEmpty("msgCreateTime")) {
                    // msgCreateTime here is the max(...) alias, so it holds the time of the
                    // partner's newest message.
                    mm.setMsgCreateTime(dbModel.getLong("msgCreateTime"));
                }
                if (!dbModel.isEmpty("msgDirect")) {
                    mm.setMsgDirect(dbModel.getInt("msgDirect"));
                }
                if (!dbModel.isEmpty("msgType")) {
                    mm.setMsgType(dbModel.getInt("msgType"));
                }
                if (!dbModel.isEmpty("msgStatus")) {
                    mm.setMsgStatus(dbModel.getInt("msgStatus"));
                }

                scm.setMessage(mm);
                // headerpic and nickname belong to the receiver, because xl_memberInfo is joined
                // on toUid.
                MemberInfoModel toMim = new MemberInfoModel();
                if (!dbModel.isEmpty("headerpic")) {
                    toMim.setHeaderPic(dbModel.getString("headerpic"));
                }
                if (!dbModel.isEmpty("nickname")) {
                    toMim.setNickname(dbModel.getString("nickname"));
                }
                scm.setToMemberInfo(toMim);
                results.add(scm);
            }
        }
        return results;
    }

    /**
     * Returns the summary row for teamNo when xl_teaminfo has it with teamStatus 1, joined to the
     * team's newest group message and its sender's nickname; a team with no messages still yields
     * one row whose message columns are null.
     */
    public List<GroupChatModel> getLatestGroupChatList(String teamNo) throws DbException {
        List<GroupChatModel> results = new ArrayList<>();
        // The innermost query finds the team's largest msgCreateTime. The outer part keeps every
        // group message with that time, and the join on teamNo drops those of other teams, so two
        // team messages sharing that time give two rows.
        String subsql = " ( select g.fk_teamNo,g.fk_memberId,g.fk_memberNo,m.msgContent,m.msgCreateTime,m.msgDirect,m.msgType,m.msgStatus,i.nickname" +
                "\tfrom  xl_groupchat g  left join xl_message m on g.msgId = m.msgId left join xl_memberInfo i on g.fk_memberId = i.uid" +
                " where m.msgCreateTime in (" +
                "   select max ( e.msgCreateTime ) from xl_groupchat l  " +
                " left join xl_message e on l.msgId = e.msgId " +
                " where l.fk_teamNo = ?   " +
                " order by e.msgCreateTime desc " +
                " )" +
                "  ) v  ";
        String sql = "select teamNo,teamName,teamNum,teamImg,fk_memberId,fk_memberNo,msgContent,msgCreateTime,msgDirect,msgType,msgStatus,nickname from " +
                "xl_teaminfo x left join " + subsql + " on x.teamNo = v.fk_teamNo where x.teamStatus = ?  and x.teamNo = ? ";
        // Placeholders bind in text order: teamNo for the inner max query, 1 for teamStatus, then
        // teamNo for x.teamNo.
        List<DbModel> dbModels = dbUtils.findDbModelAll(new SqlInfo(sql, teamNo, 1, teamNo));
        if (dbModels != null) {
            for (DbModel dbModel : dbModels) {
                GroupChatModel scm = new GroupChatModel();
                scm.fromDBModel(dbModel);
                TeamInfoModel tim = new TeamInfoModel();
                tim.fromDBModel(dbModel);
                scm.setTeamInfo(tim);
                MessageModel mm = new MessageModel();
                mm.fromDBModel(dbModel);
                scm.setMessage(mm);
                MemberInfoModel mim = new MemberInfoModel();
                mim.fromDBModel(dbModel);
                scm.setMemberInfo(mim);
                results.add(scm);
            }
        }
        return results;
    }

    /**
     * Builds the conversation list for uid: a group title followed by the latest group entries,
     * then a single title followed by the latest single entries, each section added only when
     * non-empty. Example: one group row and two partners give five items: title, group, title,
     * single, single.
     */
    public List<ChatModel> getAllLatestChatListOfCurrentLoginUser(String uid) throws DbException {
        List<ChatModel> models = new ArrayList<>();
        ChatTitleModel groupTitleModel = new ChatTitleModel();
        groupTitleModel.setTitle(context.getResources().getString(R.string.group_chat));
        ChatTitleModel singleTitleModel = new ChatTitleModel();
        singleTitleModel.setTitle(context.getResources().getString(R.string.single_chat));
        TeamToMemberModel ttmm = memberInfoDBHelper.getTeamToMemberByUid(uid);
        TeamInfoModel tim = teamInfoDBHelper.getCurrentTeamInfo(uid);
        // Without the user's current team or team membership nothing can be queried, so an empty
        // list is returned and the titles go unused.
        if (tim == null || ttmm == null) {
            return models;
        }
        List<GroupChatModel> gcms = getLatestGroupChatList(tim.getTeamNo());
        if (gcms != null && gcms.size() > 0) {
            models.add(groupTitleModel);
            models.addAll(gcms);
        }
        String memberNo = ttmm.getMemberNo();
        // The member number from the team mapping is the sender side that getLatestSingleChatList
        // matches on.
        if (!StringUtils.isEmpty(memberNo)) {
            List<SingleChatModel> scms = getLatestSingleChatList(tim.getTeamNo(), memberNo);
            if (scms != null && scms.size() > 0) {
                models.add(singleTitleModel);
                models.addAll(scms);
            }
        }
        return models;
    }

    /**
     * Saves a text message by memberNo in teamNo. The message row is written first to obtain
     * msgId, then the member's uid is looked up, and a GroupChatModel link row is inserted with
     * status enabled. Throws RuntimeException if either step gives a blank value; otherwise
     * returns what saveBindingId reports.
     */
    public boolean saveTextMsgOfGroupChat(String teamNo, String memberNo, String msgText, int msgDirect, int msgStatus) throws DbException {
        String msgId = messageDBHelper.saveTextMessage(msgText, msgDirect, msgStatus);
        if (StringUtils.isEmpty(msgId)) {
            throw new RuntimeException("保存群聊的文本消息失败.");
        }
        String uid = memberInfoDBHelper.getUidOfMemberByMemberNo(memberNo);
        if(StringUtils.isEmpty(uid)){
            throw new RuntimeException("保存群聊的文本消息失败,缺少用户的UID.");
        }
        GroupChatModel gcm = new GroupChatModel();
        gcm.setFk_teamNo(teamNo);
        gcm.setFk_memberNo(memberNo);
        gcm.setFk_memberId(uid);
        gcm.setMsgId(msgId);
        gcm.setGroupChatStatus(GroupChatModel.GROUP_CHAT_STATUS_ENABLE);
        // saveBindingId inserts the entity and sets its generated id on it.
        return dbUtils.saveBindingId(gcm);
    }

    /**
     * Same flow as saveTextMsgOfGroupChat, but with a location message; the message helper takes
     * the coordinates before the address.
     */
    public boolean saveLocationMsgOfGroupChat(String teamNo, String memberNo, String address, double lat,double lng, int msgDirect, int msgStatus) throws DbException {
        String msgId = messageDBHelper.saveLocationMessage(lat,lng,address, msgDirect, msgStatus);
        if (StringUtils.isEmpty(msgId)) {
            throw new RuntimeException("保存群聊的位置消息失败.");
        }
        String uid = memberInfoDBHelper.getUidOfMemberByMemberNo(memberNo);
        if(StringUtils.isEmpty(uid)){
            throw new RuntimeException("保存群聊的位置消息失败,缺少用户的UID.");
        }

        GroupChatModel gcm = new GroupChatModel();
        gcm.setFk_teamNo(teamNo);
        gcm.setFk_memberNo(memberNo);
        gcm.setFk_memberId(uid);
        gcm.setMsgId(msgId);
        gcm.setGroupChatStatus(GroupChatModel.GROUP_CHAT_STATUS_ENABLE);
        return dbUtils.saveBindingId(gcm);
    }

    /**
     * Stores an SOS message carrying team, person and location details; the link row is assigned
     * to the system member constants, so there is no uid lookup or uid check.
     */
    public boolean saveSOSMsgOfGroupChat(String teamNo,String teamName,String nickname,String age,String gender,String address, double lat,double lng, int msgDirect, int msgStatus) throws DbException {
        String msgId = messageDBHelper.saveSOSMessage(teamName,nickname,age,gender, lat,lng,address, msgDirect, msgStatus);
        if (StringUtils.isEmpty(msgId)) {
            throw new RuntimeException("保存群聊的SOS消息失败.");
        }
        GroupChatModel gcm = new GroupChatModel();
        gcm.setFk_teamNo(teamNo);
        gcm.setFk_memberNo(AppConstant.SYSTEM_MEMBER_NO);
        gcm.setFk_memberId(AppConstant.SYSTEM_USER_ID);
        gcm.setMsgId(msgId);
        gcm.setGroupChatStatus(GroupChatModel.GROUP_CHAT_STATUS_ENABLE);
        return dbUtils.saveBindingId(gcm);
    }

    /**
     * Stores a tip message in the team's group chat under the system member, the same way as the
     * SOS message.
     */
    public boolean saveMsgTipOfGroupChat(String teamNo,String msgtip, int msgDirect, int msgStatus) throws DbException {
        String msgId = messageDBHelper.saveMessageTip(msgtip, msgDirect, msgStatus);
        if (StringUtils.isEmpty(msgId)) {
            throw new RuntimeException("保存系统消息提示失败.");
        }
        GroupChatModel gcm = new GroupChatModel();
        gcm.setFk_teamNo(teamNo);
        gcm.setFk_memberNo(AppConstant.SYSTEM_MEMBER_NO);
        gcm.setFk_memberId(AppConstant.SYSTEM_USER_ID);
        gcm.setMsgId(msgId);
        gcm.setGroupChatStatus(GroupChatModel.GROUP_CHAT_STATUS_ENABLE);
        return dbUtils.saveBindingId(gcm);
    }

    /**
     * Saves a text message from fromMemberNo to toMemberNo in teamNo. Both uids are resolved, and
     * the link row stores the number and uid of each side, which the single-chat queries then join
     * on. Only this direction is written, the one that getSingleChatList and
     * getSingleChatHistoryMessageList match.
     */
    public boolean saveTextMsgOfSingleChat(String teamNo, String fromMemberNo, String toMemberNo, String msgText, int msgDirect, int msgStatus) throws DbException {
        String msgId = messageDBHelper.saveTextMessage(msgText, msgDirect, msgStatus);
        if (StringUtils.isEmpty(msgId)) {
            throw new RuntimeException("保存单聊的文本消息失败.");
        }
        String fromUid = memberInfoDBHelper.getUidOfMemberByMemberNo(fromMemberNo);
        String toUid = memberInfoDBHelper.getUidOfMemberByMemberNo(toMemberNo);
        if(StringUtils.isEmpty(fromUid) || StringUtils.isEmpty(toUid)){
            throw new RuntimeException("保存单聊的文本消息失败,缺少用户(发送者或接收者)的UID.");
        }
        SingleChatModel scm = new SingleChatModel();
        scm.setTeamNo(teamNo);
        scm.setFromMemberNo(fromMemberNo);
        scm.setFromUid(fromUid);
        scm.setToMemberNo(toMemberNo);
        scm.setToUid(toUid);
        scm.setMsgId(msgId);
        scm.setSingleChatStatus(SingleChatModel.SINGLE_CHAT_STATUS_ENABLE);
        return dbUtils.saveBindingId(scm);
    }

    /**
     * Same flow as saveTextMsgOfSingleChat, but with a location message built from lat, lng and
     * address.
     */
    public boolean saveLocationMsgOfSingleChat(String teamNo, String fromMemberNo, String toMemberNo, String address, double lat,double lng, int msgDirect, int msgStatus) throws DbException {
        String msgId = messageDBHelper.saveLocationMessage(lat,lng, address, msgDirect, msgStatus);
        if (StringUtils.isEmpty(msgId)) {
            throw new RuntimeException("保存单聊的位置消息失败.");
        }
        String fromUid = memberInfoDBHelper.getUidOfMemberByMemberNo(fromMemberNo);
        String toUid = memberInfoDBHelper.getUidOfMemberByMemberNo(toMemberNo);
        if(StringUtils.isEmpty(fromUid) || StringUtils.isEmpty(toUid)){
            throw new RuntimeException("保存单聊的位置消息失败,缺少用户(发送者或接收者)的UID.");
        }
        SingleChatModel scm = new SingleChatModel();
        scm.setTeamNo(teamNo);
        scm.setFromMemberNo(fromMemberNo);
        scm.setFromUid(fromUid);
        scm.setToMemberNo(toMemberNo);
        scm.setToUid(toUid);
        scm.setMsgId(msgId);
        scm.setSingleChatStatus(SingleChatModel.SINGLE_CHAT_STATUS_ENABLE);
        return dbUtils.saveBindingId(scm);
    }

    public boolean deleteGroupConversation(String uid, String teamNo) throws DbException {
        // Not implemented; always reports success.
        return true;
    }

    public boolean deleteSingleConversation(String uid, String teamNo) throws DbException {
        // Not implemented; always reports success.
        return true;
    }

}
