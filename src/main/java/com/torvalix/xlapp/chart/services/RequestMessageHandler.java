package com.torvalix.xlapp.chart.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.GroupChatActivity;
import com.torvalix.xlapp.chart.activities.SingleChatActivity;
import com.torvalix.xlapp.chart.activities.TeamInfoActivity;
import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.LocationMessageModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.chart.models.TextMessageModel;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SharedPreferencesManager;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Android Handler that turns queued RequestMessage objects into team, member, chat and SOS
 * operations on ComService. It also registers the callbacks that apply incoming events from
 * ComService to the local database. Every outcome reaches the UI through MessageResponseAgent, not
 * through return values.
 */
public class RequestMessageHandler extends Handler {

    public static final String ACTION_BROADCAST_SINGLE_UNREADER_MSG_COUNT = "ACTION_BROADCAST_SINGLE_UNREADER_MSG_COUNT";
    public static final String ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT = "ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT";

    private ComService comService;
    private TeamInfoDBHelper teamInfoDbHelper;
    private MemberInfoDBHelper memberInfoDbHelper;
    private ChatDBHelper chatDbHelper;
    private MessageResponseAgent responseAgent;
    private Context context;

    /**
     * Building this handler registers seven callbacks on the ComService singleton. Each one holds
     * a reference to this instance, so building a second handler registers a second set against
     * the same service.
     */
    public RequestMessageHandler(Context context) {
        this.context = context;
        this.teamInfoDbHelper = new TeamInfoDBHelper(context);
        this.memberInfoDbHelper = new MemberInfoDBHelper(context);
        this.chatDbHelper = new ChatDBHelper(context);
        this.responseAgent = MessageResponseAgent.getIntance(context);
        this.comService = ComService.getInstance();
        this.comService.regUpdateUserDataCallBack(new UpdateMemberInfoCallBack());
        this.comService.regExitTeam(new QuitTeamDataCallBack());
        this.comService.regRemoveUser(new KickTeamDataCallBack());
        this.comService.regDissolveTeam(new RequestMessageHandler.DismissTeamDataCallBack());
        this.comService.regChartReceive(new RequestMessageHandler.ReceiveSingleChartCallBack());
        this.comService.regTeamChartReceive(new RequestMessageHandler.ReceiveGroupChartDataCallBack());
        this.comService.regTopSos(new RequestMessageHandler.ReceiveSosCallBack());
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            // Messages without a RequestMessage payload are dropped silently. No tip is shown for
            // them, so callers get no feedback.
            if (msg == null || msg.obj == null || !(msg.obj instanceof RequestMessage)) {
                return;
            }
            RequestMessage req = (RequestMessage) msg.obj;
            // The what codes form a fixed contract with the senders: 1-5 manage the team, 11-14
            // send chat, 15 is SOS and 16 joins by channel. Any other code, including 0, is
            // ignored. Case 15 has no comment of its own and dispatches to sendSOS.
            switch (msg.what) {
                case RequestMessage.REQUEST_MSG_CREATETEAM: // 创建队伍请求消息
                    if (req.params != null) {
                        createTeam(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_UPDATE_MEMBERINFO: // 更改个人信息请求消息
                    if (req.params != null) {
                        updateMember(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_DISMISS_TEAM: // 解散队伍的请求消息
                    if (req.params != null) {
                        dismissTeam(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_QUIT_TEAM: // 退出队伍的请求消息
                    if (req.params != null) {
                        quitTeam(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_KICK_TEAM: // 踢人的请求消息
                    if(req.params != null){
                        kickTeam(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_SEND_GROUPCHAT_TEXTMESSAGE: // 发送文本消息到群聊的请求消息
                    if (req.params != null) {
                        sendTextMessageOfGroupChat(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_SEND_GROUPCHAT_LOCATIONMESSAGE: // 发送位置消息到群聊的请求消息
                    if (req.params != null) {
                        sendLocationMessageOfGroupChat(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_SEND_SINGLECHAT_TEXTMESSAGE: // 发送文本消息到单聊的请求消息
                    if (req.params != null) {
                        sendTextMessageOfSingleChat(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_SEND_SINGLECHAT_LOCATIONMESSAGE: // 发送位置消息到单聊的请求消息
                    if (req.params != null) {
                        sendLocationMessageOfSingleChat(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_SEND_GROUPCHAT_SOSMESSAGE:
                    if (req.params != null) {
                        sendSOS(req.params);
                    }
                    break;
                case RequestMessage.REQUEST_MSG_JOIN_TEAM_CHANNEL: // 通过通道加入队伍的请求消息
                    if (req.params != null) {
                        joinTeamByChannel(req.params);
                    }
                    break;
            }
        } catch (Exception ex) {
            Logger.e("发送消息失败.", ex);
        }
    }

    /**
     * 创建队伍
     *
     * @param params
     */
    public void createTeam(HashMap<String, Object> params)
            throws DbException {
        // Each required field is checked only for null. An empty string passes here and reaches
        // Integer.parseInt further down.
        Object teamNameObj = params.get("teamName");
        if (teamNameObj == null) {
            responseAgent.sendResponseTipMsg(
                    "创建队伍时,队伍名称不能为空.");
            return;
        }
        final String teamName = String.valueOf(teamNameObj);

        Object teamImgObj = params.get("teamImg");
        if (teamImgObj == null) {
            responseAgent.sendResponseTipMsg(
                    "创建队伍时,队标不能为空.");
            return;
        }
        final String teamLogo = String.valueOf(teamImgObj);

        Object teamChannelObj = params.get("teamChannel");
        if (teamChannelObj == null) {
            responseAgent
                    .sendResponseTipMsg("创建队伍时,通道不能为空.");
            return;
        }
        final String teamChannel = String.valueOf(teamChannelObj);

        Object teamTimeObj = params.get("teamTime");
        if (teamTimeObj == null) {
            responseAgent
                    .sendResponseTipMsg("创建队伍时,队伍时效不能为空.");
            return;
        }
        final String teamTime = String.valueOf(teamTimeObj);

        // 验证用户是否已登录
        Object uidObj = params.get("uid");
        if (uidObj == null) {
            responseAgent.sendResponseTipMsg("请登录.");
            return;
        }
        final String uid = String.valueOf(uidObj);

        boolean hasJoinedTeam = teamInfoDbHelper.hasJoinedTeam(uid);
        if (hasJoinedTeam) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_37));
            return;
        }

        responseAgent.sendResponseLoadingDialog(true, "正在创建队伍,请等待..");
        // teamNo is read once here and captured by the callback below. It is used for both the
        // local row and the notification params, so the two always refer to the same team number.
        final String teamNo = teamInfoDbHelper.getTeamMaxNo();
        // These three parses throw NumberFormatException on non-numeric input. The exception is
        // caught by handleMessage's catch, and the loading dialog shown just above is then never
        // hidden.
        int logo = Integer.parseInt(teamLogo);
        int channel = Integer.parseInt(teamChannel);
        int tcount = Integer.parseInt(teamTime);
        // getTeamMaxNo never returns null; the request goes out once a team number is found.
        if (!StringUtils.isEmpty(teamNo)) {
            comService.createTeam(teamName, teamNo, logo, channel, tcount,
                    new ComService.JoinCallBack() {
                        @Override
                        public void onResult(boolean result, int leaderNo) {
                            try {
                                // The dialog is hidden before anything else runs, so it closes
                                // whether the result is success or failure.
                                responseAgent.sendResponseLoadingDialog(false, "");
                                if (result) {
                                    // 将队伍信息保存到本地
                                    String memberNo = String.valueOf(leaderNo);
                                    // The final argument 1 is the team status. updateMember later
                                    // looks teams up with getTeamInfoByTeamNoAndTeamStatus(...,
                                    // 1), so that value has to stay consistent with this one.
                                    TeamInfoModel team = teamInfoDbHelper.createTeamByLeader(
                                            uid, teamNo, teamName,
                                            teamLogo, teamChannel,
                                            teamTime, 1);
                                    if (team == null) {
                                        responseAgent.sendResponseTipMsg(context
                                                .getString(R.string.request_message_handler_38));
                                    }
                                    // setLeaderNo runs even when team is null. The tip above only
                                    // informs the user and does not stop the rest of the flow.
                                    teamInfoDbHelper.setLeaderNo(teamNo, uid, memberNo);

                                    // This pushes the leader's locally stored profile to the
                                    // service under the new leaderNo. If there is no local row for
                                    // that member number, nothing is sent.
                                    MemberInfoModel mModel = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                                    if (mModel != null) {
                                        String sex = mModel.getGender();
                                        int age = mModel.getAgeInt();
                                        String nick = mModel.getNickname();
                                        int imgflag = mModel.getHeaderPicInt();
                                        String mobile = mModel.getMobile();

                                        comService.updateUserData(leaderNo, sex, age, nick, imgflag, mobile);
                                    }

                                    // 通知栏
                                    String noticeMsgTitle = "你的队伍通过审核了.";
                                    String msgTitle = "恭喜你,队伍" + teamName + "已经通过审核了";
                                    String msgContent = "点击这里，进行管理你的队伍.";
                                    HashMap<String, Object> params = new HashMap<>();
                                    params.put("teamNo", teamNo);
                                    responseAgent.sendResponseNoticeMsg(noticeMsgTitle,
                                            msgTitle, msgContent, TeamInfoActivity.class,
                                            params);

                                    responseAgent
                                            .sendResponseCreateTeamSuccess(teamNo);
                                    // Response code 0 carries the new team number to whoever is
                                    // listening for create-team results.
                                    HashMap<String, Object> v = new HashMap<>();
                                    v.put("teamNo", teamNo);
                                    responseAgent.sendResponseMessage(
                                            0,
                                            v);
                                    responseAgent.reloadConversationList();
                                } else {
                                    responseAgent.sendResponseTipMsg("创建队伍失败.");
                                }
                            } catch (Exception e) {
                                Logger.e("创建队伍失败.", e);
                            }
                        }
                    });
        }
    }

    public void joinTeamByChannel(HashMap<String, Object> params)
            throws DbException {
        Object memberUidObj = params.get("fk_uid");
        if (memberUidObj == null) {
            responseAgent
                    .sendResponseTipMsg("加入队伍的用户ID不能为空.");
            return;
        }
        final String uid = String.valueOf(memberUidObj);

        Object teamImgObj = params.get("teamImg");
        if (teamImgObj == null) {
            responseAgent
                    .sendResponseTipMsg("加入队伍的队标不能为空.");
            return;
        }
        final String teamLogo = String.valueOf(teamImgObj);

        Object teamNoObj = params.get("teamNo");
        if (teamNoObj == null) {
            responseAgent
                    .sendResponseTipMsg("加入队伍的队伍编号不能为空.");
            return;
        }
        final String teamNo = String.valueOf(teamNoObj);

        Object teamNameObj = params
                .get("teamName");
        if (teamNameObj == null) {
            responseAgent
                    .sendResponseTipMsg("加入队伍的队伍名称不能为空.");
            return;
        }
        final String teamName = String.valueOf(teamNameObj);

        Object teamChannelObj = params
                .get("teamChannel");
        if (teamChannelObj == null) {
            responseAgent.sendResponseTipMsg("加入队伍的通道不能为空.");
            return;
        }
        final String teamChannel = String.valueOf(teamChannelObj);

        Object teamTimeObj = params.get("teamTime");
        if (teamTimeObj == null) {
            responseAgent.sendResponseTipMsg("加入队伍的队伍时效不能为空.");
            return;
        }
        final String teamTime = String.valueOf(teamTimeObj);

        // A user who already belongs to a team gets a tip and nothing is sent. Unlike createTeam,
        // this check does block the request.
        boolean hasJoined = teamInfoDbHelper.hasJoinedTeam(uid);
        if (hasJoined) {
            responseAgent.sendResponseTipMsg("请退出当前队伍后,再加入该队伍.");
        } else {
            // teamNo and teamChannel must be integer strings. Any other value throws here, before
            // anything is sent or stored.
            int teamNoInt = Integer.parseInt(teamNo);
            int teamChannelInt = Integer.parseInt(teamChannel);
            // The two trailing zeros are passed as they are. A false result means the request
            // never left the device, so no local membership row is written.
            boolean isSuccess = comService.joinTeamBychannel(teamNoInt, teamChannelInt, 0, 0);
            Logger.d("joinTeamByChannel request {teamNo:" + teamNoInt + ",teamChannel:" + teamChannelInt + ",result:" + isSuccess + "}");
            if(!isSuccess){
                responseAgent.sendResponseTipMsg("未连接信标，无法创建队伍！");
                responseAgent.sendResponseInvokeResultMsg(false);
                return;
            }
            // This records only a pending application, with status 1. The membership is made final
            // elsewhere, once the service reports the join.
            boolean flag = teamInfoDbHelper.applyToJoinTeamByMember(uid, teamNo,
                    teamName, teamLogo, teamChannel, teamTime, 1);
            if (flag) {
                responseAgent.sendResponseTipMsg("加入队伍正在申请中,请等待.");
                responseAgent.sendResponseInvokeResultMsg(true);
                responseAgent.refreshMyTeam();
                responseAgent.reloadConversationList();
            } else {
                responseAgent.sendResponseTipMsg("加入队伍失败.");
            }

        }
    }

    public void refreshNearByTeams(
            HashMap<String, Object> params)
            throws DbException {
    }

    public void updateMember(HashMap<String, Object> params)
            throws DbException {
        Object uidObj = params.get("uid");
        // A missing uid triggers a tip, but the method still goes on with uid set to null.
        if (StringUtils.isEmpty(uidObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_1));
        }

        String uid = null;
        if (uidObj != null) {
            uid = String.valueOf(uidObj);
        }

        // Only fields present in params are overwritten. Absent keys keep their stored values, so
        // a partial update cannot blank out other fields.
        MemberInfoModel model = memberInfoDbHelper.getMemberInfoByUid(uid);
        Object age = params.get("age");
        if (age != null) {
            model.setAge(String.valueOf(age));
        }
        Object area = params.get("area");
        if (area != null) {
            model.setArea(String.valueOf(area));
        }
        Object city = params.get("city");
        if (city != null) {
            model.setCity(String.valueOf(city));
        }
        Object gender = params.get("gender");
        if (gender != null) {
            model.setGender(String.valueOf(gender));
        }
        Object headerpic = params.get("headerpic");
        if (headerpic != null) {
            model.setHeaderPic(String.valueOf(headerpic));
        }
        Object mobile = params.get("mobile");
        if (mobile != null) {
            model.setMobile(String.valueOf(mobile));
        }
        Object nickname = params.get("nickname");
        if (nickname != null) {
            model.setNickname(String.valueOf(nickname));
        }
        Object sosMobile = params.get("sosMobile");
        if (sosMobile != null) {
            model.setSosMobile(String.valueOf(sosMobile));
        }
        // Order matters here: the local row is saved first, and the profile is only pushed to the
        // service after that save succeeds.
        boolean isSuccess = memberInfoDbHelper.updateMember(model);

        if (isSuccess) {
            TeamToMemberModel ttm = memberInfoDbHelper.getTeamToMemberByUid(uid);
            if (ttm != null) {
                // The profile is only sent for a team that has status 1 and a member number for
                // the user. Otherwise isSuccess stays true from the local save alone.
                TeamInfoModel tm = teamInfoDbHelper.getTeamInfoByTeamNoAndTeamStatus(ttm.getTeamNo(), 1);
                if (tm != null && !StringUtils.isEmpty(ttm.getMemberNo())) {
                    int senderId = ttm.getMemberNoInt();
                    // A member number of -1 is treated as unassigned, so nothing is sent to the
                    // service for it.
                    if (senderId != -1) {
                        int age1 = model.getAgeInt();
                        int memberLogo = model.getHeaderPicInt();
                        String mobile1 = model.getMobile();

                        // This reuses isSuccess, so a failed send makes the whole call report
                        // failure even though the local row is already updated.
                        isSuccess = comService.updateUserData(senderId, model.getGender(), age1, model.getNickname(), memberLogo, mobile1);
                        Logger.d("updateMember request {senderId:" + senderId + ",sex:" + model.getGender() + ",age:" + age1 + ",nickname:" + model.getNickname() + "memberLogo:" + memberLogo + ",result:" + isSuccess + "}");
                    }
                }
            }
        }

        if (isSuccess) {
            responseAgent.sendResponseInvokeResultMsg(true);
        } else {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_2));
        }
    }

    public void dismissTeam(HashMap<String, Object> params)
            throws DbException {
        Object memberNoObj = params.get("memberNo");
        // StringUtils.isEmpty already rejects null here, so the null check that follows never
        // takes the fallback branch.
        if (StringUtils.isEmpty(memberNoObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_3));
            return;
        }
        String memberNo = null;
        if (memberNoObj != null) {
            memberNo = String.valueOf(memberNoObj);
        }

        Object teamNoObj = params.get("teamNo");
        if (StringUtils.isEmpty(teamNoObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_4));

            return;
        }

        // The "1" default is replaced whenever the emptiness check above has passed.
        String teamNo = "1";
        if (teamNoObj != null) {
            teamNo = String.valueOf(teamNoObj);
        }
        // Only the leader of teamNo may dissolve it. Other members have to use quitTeam.
        boolean isLeader = teamInfoDbHelper.isLeader(memberNo, teamNo);

        if (!isLeader) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_5));

            return;
        }

        // Only a failed send is handled here. On success, local cleanup waits for
        // DismissTeamDataCallBack, which deletes the team rows when the service confirms.
        boolean isSuccess = comService.dissolveTeam();

        Logger.d("dissolveTeam request {result:" + isSuccess + "}");
        if (!isSuccess) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_6));
            responseAgent.sendDismissTeamMessageResult(false);
        }
    }

    private void quitTeam(HashMap<String, Object> params) throws DbException {
        Object memberNoObj = params.get("memberNo");
        // Every failure path in quitTeam sends sendDismissTeamMessageResult(false), so the
        // caller's pending state is always closed.
        if (StringUtils.isEmpty(memberNoObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_7));
            responseAgent.sendDismissTeamMessageResult(false);
            return;
        }
        String memberNo = String.valueOf(memberNoObj);

        Object teamNoObj = params.get("teamNo");
        if (StringUtils.isEmpty(teamNoObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_8));
            responseAgent.sendDismissTeamMessageResult(false);
            return;
        }

        String teamNo = String.valueOf(teamNoObj);
        boolean isLeader = teamInfoDbHelper.isLeader(memberNo, teamNo);

        // The leader cannot quit and must dissolve the team instead, otherwise the team would be
        // left without a leader.
        if (isLeader) {// 是队长,不允许退出.提示请解散队伍.
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_9));
            responseAgent.sendDismissTeamMessageResult(false);
            return;
        }
        // The local membership is removed only after the service accepts the exit, so a failed
        // send leaves the user in the team locally.
        boolean isSuccess = comService.exitTeam();
        Logger.d("quitTeam request {result:" + isSuccess + "}");
        if (isSuccess) {
            teamInfoDbHelper.quitTeam(memberNo, teamNo);
            responseAgent.quitTeamBroadCastMsg();
            responseAgent.sendResponseQuitTeam();
            responseAgent.reloadConversationList();
            // After leaving, every unread counter is cleared, single and group alike. Counters are
            // not kept per team.
            clearAllUnReaderMsgCount();
        } else {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_10));
            responseAgent.sendDismissTeamMessageResult(false);
        }
    }

    private void kickTeam(HashMap<String, Object> params) throws DbException {
        Object memberNoObj = params.get("memberNo");
        if (StringUtils.isEmpty(memberNoObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_11));
            return;
        }
        String memberNo = String.valueOf(memberNoObj);

        Object teamNoObj = params.get("teamNo");
        if (StringUtils.isEmpty(teamNoObj)) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_12));
            return;
        }

        String teamNo = String.valueOf(teamNoObj);
        // Leader status is checked against the current user's own member number, not against the
        // memberNo in params, which names the member being kicked.
        TeamToMemberModel ttmm = memberInfoDbHelper.getTeamToMemberByUid(AppConstant.getCurrentUserId());
        if (ttmm == null) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_13));
            return;

        }
        String leaderNo = ttmm.getMemberNo();        //队长的队伍成员编号
        boolean isLeader = teamInfoDbHelper.isLeader(leaderNo, teamNo);

        if (!isLeader) {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_14));
            return;
        }

        // memberNo must parse as an int because the service addresses members by numeric id.
        int targetId = Integer.parseInt(memberNo);    //被踢者的队伍编号
        boolean isSuccess = comService.removeUser(targetId);
        Logger.d("kickTeam request {targetId:" + targetId + ",result:" + isSuccess + "}");
        if (isSuccess) {

            //清除被踢者的昵称和头像
            MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(context);
            MemberInfoModel miModel = memberInfoDbHelper.getMemberByMemberNo(memberNo);
            // The kicked member's row is kept with its nickname blanked and its header picture set
            // to -1. Elsewhere -1 marks a member whose header picture is cleared. A member with no
            // stored row has nothing to blank.
            if (miModel != null) {
                miModel.setNickname("");
                miModel.setHeaderPic("-1");
                memberInfoDbHelper.updateMember(miModel);
            }

            // This reads the row back only to log the stored nickname. It has no effect on the
            // result.
            MemberInfoModel md = memberInfoDbHelper.getMemberByMemberNo(memberNo);
            if (md != null) {
                Logger.d("删除后查询昵称：" + md.getNickname());
            }
            Logger.d("踢人操作完成，刷新界面。");
            responseAgent.sendResponseRefreshTeamInfo(teamNo);
            responseAgent.reloadConversationList();
            responseAgent.refreshMyTeam();
        } else {
            responseAgent.sendResponseTipMsg(context
                    .getString(R.string.request_message_handler_15));
        }
    }

    public void sendTextMessageOfGroupChat(HashMap<String, Object> params)
            throws DbException {
        try {
            Object memberNoObj = params.get("memberNo");
            if (StringUtils.isEmpty(memberNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_16));
                return;
            }
            String memberNo = null;
            // senderId stays -1 only when memberNo is null, and the isEmpty check above already
            // returns in that case. A non-numeric memberNo throws and is logged by this method's
            // own catch.
            int senderId = -1;
            if (memberNoObj != null) {
                memberNo = String.valueOf(memberNoObj);
                senderId = Integer.parseInt(memberNo);
            }

            Object teamNoObj = params.get("teamNo");
            if (StringUtils.isEmpty(teamNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_17));
                return;
            }
            String teamNo = "1";
            if (teamNoObj != null) {
                teamNo = String.valueOf(teamNoObj);
            }
            Object content = params.get("msgContent");
            if (StringUtils.isEmpty(content)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_18));
                return;
            }
            String msgText = null;
            if (content != null) {
                msgText = String.valueOf(content);
            }

            // formatMsg wraps the text for the wire. The receive callbacks expect a "T#" prefix on
            // text, and the database stores the raw msgText rather than the wrapped form.
            String msg = TextMessageModel.formatMsg(msgText);
            boolean isSuccess = comService.sendTeamChart(msg, senderId);
            Logger.d("sendTextMessageOfGroupChat request {senderId:" + senderId + ",msg:" + msg + ",result:" + isSuccess + "}");
            if (isSuccess) {
                // The message is stored whatever the send result, so the user sees it in the chat
                // either way. The last argument records the outcome: 2 means sent and 0 means
                // failed. The value 0 before it marks the message as outgoing, while received
                // messages are saved with 1.
                chatDbHelper.saveTextMsgOfGroupChat(teamNo, memberNo, msgText, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_SUCCESS);
            } else {
                chatDbHelper.saveTextMsgOfGroupChat(teamNo, memberNo, msgText, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_FAILURE);
            }

            // 刷新群聊界面
            responseAgent.sendResponseRefreshGroupChat(teamNo);
            responseAgent.reloadConversationList();
        } catch (Exception e) {
            Logger.e("发送群聊的文本信息时,出现异常.", e);
        }
    }

    public void sendLocationMessageOfGroupChat(HashMap<String, Object> params)
            throws DbException {
        try {
            Object memberNoObj = params.get("memberNo");
            if (StringUtils.isEmpty(memberNoObj)) {
                // The teamNo check below reuses the same tip string resource as this memberNo
                // check.
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_19));
                return;
            }
            String memberNo = null;
            int senderId = -1;
            if (memberNoObj != null) {
                memberNo = String.valueOf(memberNoObj);
                senderId = Integer.parseInt(memberNo);
            }

            Object teamNoObj = params.get("teamNo");
            if (StringUtils.isEmpty(teamNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_19));
                return;
            }
            String teamNo = "1";
            if (teamNoObj != null) {
                teamNo = String.valueOf(teamNoObj);
            }
            Object addressObj = params.get("address");
            // address is optional and defaults to an empty string. Latitude and longitude are
            // required, and each must parse as a double.
            String address = "";
            if (addressObj != null) {
                address = String.valueOf(addressObj);
            }
            Object latitudeObj = params.get("latitude");
            if (StringUtils.isEmpty(latitudeObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_20));
                return;
            }
            double lat = 0;
            if (latitudeObj != null) {
                lat = Double.parseDouble(String.valueOf(latitudeObj));
            }

            Object longitudeObj = params.get("longitude");
            if (StringUtils.isEmpty(longitudeObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_20));
                return;
            }
            double lng = 0;
            if (longitudeObj != null) {
                lng = Double.parseDouble(String.valueOf(longitudeObj));
            }

            // Only lat and lng go over the wire. The address is stored locally only, which is why
            // incoming location messages are saved with an empty address.
            String locMsg = LocationMessageModel.formatMsg(lat, lng);
            boolean isSuccess = comService.sendTeamChart(locMsg, senderId);
            Logger.d("sendLocationMessageOfGroupChat request {senderId:" + senderId + ",msg:" + locMsg + ",result:" + isSuccess + "}");
            if (isSuccess) {
                chatDbHelper.saveLocationMsgOfGroupChat(teamNo, memberNo, address, lat, lng, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_SUCCESS);
            } else {
                chatDbHelper.saveLocationMsgOfGroupChat(teamNo, memberNo, address, lat, lng, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_FAILURE);
            }

            // 刷新群聊界面
            responseAgent.sendResponseRefreshGroupChat(teamNo);
            responseAgent.reloadConversationList();
        } catch (Exception e) {
            Logger.e("发送群聊的位置信息时,出现异常.", e);
        }
    }

    public void sendTextMessageOfSingleChat(HashMap<String, Object> params)
            throws DbException {
        try {
            Object fromMemberNoObj = params.get("fromMemberNo");
            if (StringUtils.isEmpty(fromMemberNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_21));
                return;
            }
            String fromMemberNo = null;
            int senderId = -1;
            if (fromMemberNoObj != null) {
                fromMemberNo = String.valueOf(fromMemberNoObj);
                senderId = Integer.parseInt(fromMemberNo);
            }

            Object toMemberNoObj = params.get("toMemberNo");
            if (StringUtils.isEmpty(toMemberNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_22));
                return;
            }
            String toMemberNo = null;
            int targetId = -1;
            if (toMemberNoObj != null) {
                toMemberNo = String.valueOf(toMemberNoObj);
                targetId = Integer.parseInt(toMemberNo);
            }

            Object teamNoObj = params
                    .get("teamNo");
            if (StringUtils.isEmpty(teamNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_23));
                return;
            }
            String teamNo = "1";
            if (teamNoObj != null) {
                teamNo = String.valueOf(teamNoObj);
            }

            Object content = params.get("msgContent");
            if (StringUtils.isEmpty(content)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_24));
                return;
            }
            String msgText = null;
            if (content != null) {
                msgText = String.valueOf(content);
            }

            String msg = TextMessageModel.formatMsg(msgText);
            // Single chat goes straight to targetId, the receiver's member number. The stored row
            // keeps both sides' member numbers plus the team.
            boolean isSuccess = comService.sendChart(targetId, senderId, msg);
            Logger.d("sendTextMessageOfSingleChat request {targetId:" + targetId + ",senderId:" + senderId + ",msg:" + msg + ",result:" + isSuccess + "}");
            if (isSuccess) {
                chatDbHelper.saveTextMsgOfSingleChat(teamNo, fromMemberNo, toMemberNo, msgText, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_SUCCESS);
            } else {
                chatDbHelper.saveTextMsgOfSingleChat(teamNo, fromMemberNo, toMemberNo, msgText, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_FAILURE);
            }

            // 刷新单聊界面
            responseAgent.sendResponseRefreshSingleChat();
            responseAgent.reloadConversationList();
        } catch (Exception e) {
            Logger.e("发送单聊的文本信息时,出现异常.", e);
        }
    }

    public void sendLocationMessageOfSingleChat(HashMap<String, Object> params)
            throws DbException {
        try {
            Object fromMemberNoObj = params.get("fromMemberNo");
            if (StringUtils.isEmpty(fromMemberNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_25));
                return;
            }
            String fromMemberNo = null;
            int senderId = -1;
            if (fromMemberNoObj != null) {
                fromMemberNo = String.valueOf(fromMemberNoObj);
                senderId = Integer.parseInt(fromMemberNo);
            }

            Object toMemberNoObj = params.get("toMemberNo");
            if (StringUtils.isEmpty(toMemberNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_26));
                return;
            }
            String toMemberNo = null;
            int targetId = -1;
            if (toMemberNoObj != null) {
                toMemberNo = String.valueOf(toMemberNoObj);
                targetId = Integer.parseInt(toMemberNo);
            }

            Object teamNoObj = params.get("teamNo");
            if (StringUtils.isEmpty(teamNoObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_27));
                return;
            }
            String teamNo = "1";
            if (teamNoObj != null) {
                teamNo = String.valueOf(teamNoObj);
            }

            Object addressObj = params.get("address");
            String address = "";
            if (addressObj != null) {
                address = String.valueOf(addressObj);
            }
            Object latitudeObj = params.get("latitude");
            if (StringUtils.isEmpty(latitudeObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_28));
                return;
            }
            double lat = 0;
            if (latitudeObj != null) {
                lat = Double.parseDouble(String.valueOf(latitudeObj));
            }

            Object longitudeObj = params.get("longitude");
            if (StringUtils.isEmpty(longitudeObj)) {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_28));
                return;
            }
            double lng = 0;
            if (longitudeObj != null) {
                lng = Double.parseDouble(String.valueOf(longitudeObj));
            }

            String locMsg = LocationMessageModel.formatMsg(lat, lng);
            boolean isSuccess = comService.sendChart(targetId, senderId, locMsg);
            Logger.d("sendLocationMessageOfSingleChat request {targetId:" + targetId + ",senderId:" + senderId + ",msg:" + locMsg + ",result:" + isSuccess + "}");
            if (isSuccess) {
                chatDbHelper.saveLocationMsgOfSingleChat(teamNo, fromMemberNo, toMemberNo, address, lat, lng, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_SUCCESS);
            } else {
                chatDbHelper.saveLocationMsgOfSingleChat(teamNo, fromMemberNo, toMemberNo, address, lat, lng, MessageModel.MSG_DIRECT_SEND, MessageModel.MSG_SEND_STATUS_FAILURE);
            }

            // 刷新单聊界面
            responseAgent.sendResponseRefreshSingleChat();
            responseAgent.reloadConversationList();
        } catch (Exception e) {
            Logger.e("发送单聊的位置信息时,出现异常.", e);
        }
    }

    public void sendSOS(final HashMap<String, Object> params) throws DbException {
        try {
            // The SOS is sent first. The uid is read only afterwards and is used just to refresh
            // the current team's group chat, so a missing uid still lets the SOS go out.
            boolean sos = comService.sendSos();
            Logger.d("sendSOS request {result:" + sos + "}");
            if (sos) {
                Object uidObj = params.get("uid");
                String uid;
                if (uidObj != null) {
                    uid = String.valueOf(uidObj);
                } else {
                    uid = null;
                }

                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_29));

                if (uid != null) {
                    TeamInfoModel tim = teamInfoDbHelper
                            .getCurrentTeamInfo(uid);
                    if (tim != null) {
                        String teamNo = tim.getTeamNo();
                        responseAgent.sendResponseRefreshGroupChat(teamNo);
                        responseAgent.reloadConversationList();
                    }
                }
            } else {
                responseAgent.sendResponseTipMsg(context
                        .getString(R.string.request_message_handler_30));
            }
        } catch (Exception e) {
            Logger.e("发送SOS消息时,出现异常.", e);
        }
    }

    /**
     * This increments the stored unread count by one and broadcasts the new total. For example, a
     * stored 2 becomes 3, and the broadcast carries count=3. A null or empty member number does
     * nothing.
     */
    public static void sendUnReaderMessageCountOfSingleBroadcast(String toMemberNo, Context context) {
        if (toMemberNo != null && !"".equals(toMemberNo)) {
            // The counters live in the "UnReaderMsgCountSingle" store, keyed by member number.
            // clearAllUnReaderMsgCount clears this whole store.
            int msgCount = SharedPreferencesManager.getInt("UnReaderMsgCountSingle", toMemberNo, 0);
            msgCount++;
            SharedPreferencesManager.putInt("UnReaderMsgCountSingle", toMemberNo, msgCount);
            Intent msgIntent = new Intent(ACTION_BROADCAST_SINGLE_UNREADER_MSG_COUNT);
            msgIntent.putExtra("toMemberNo", toMemberNo);
            msgIntent.putExtra("count", msgCount);
            context.sendBroadcast(msgIntent);
        }
    }

    /**
     * This is the same counter as the single-chat one, but stored per team number in
     * "UnReaderMsgCountGroup" and broadcast with the group action.
     */
    public static void sendUnReaderMessageCountOfGroupBroadcast(String teamNo, Context context) {
        if (teamNo != null && !"".equals(teamNo)) {
            int msgCount = SharedPreferencesManager.getInt("UnReaderMsgCountGroup", teamNo, 0);
            msgCount++;
            SharedPreferencesManager.putInt("UnReaderMsgCountGroup", teamNo, msgCount);
            Intent msgIntent = new Intent(ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT);
            msgIntent.putExtra("teamNo", teamNo);
            msgIntent.putExtra("count", msgCount);
            context.sendBroadcast(msgIntent);
        }
    }

    /**
     * This returns an empty string instead of "0" when the count is zero or missing, so a badge
     * can show the value as it is.
     */
    public static String getUnReaderMessageCountOfTeam(String teamNo) {
        if (teamNo != null && !"".equals(teamNo)) {
            int msgCount = SharedPreferencesManager.getInt("UnReaderMsgCountGroup", teamNo, 0);
            Logger.d("获取[队伍(" + teamNo + ")]未读消息数量[" + msgCount + "].");
            if (msgCount > 0) {
                return "" + msgCount;
            }
        }
        return "";
    }

    /**
     * This returns false for a null or empty teamNo without touching storage. Otherwise it returns
     * the result of the remove.
     */
    public static boolean deleteUnReaderMessageCountOfTeam(String teamNo) {
        if (teamNo != null && !"".equals(teamNo)) {
            Logger.d("清空[队伍(" + teamNo + ")]未读消息数量.");
            return SharedPreferencesManager.removeInt("UnReaderMsgCountGroup", teamNo);
        }
        return false;
    }

    public static String getUnReaderMessageCountOfSingle(String toMemberNo) {
        if (toMemberNo != null && !"".equals(toMemberNo)) {
            int msgCount = SharedPreferencesManager.getInt("UnReaderMsgCountSingle", toMemberNo, 0);
            Logger.d("获取[成员(" + toMemberNo + ")]未读消息数量{" + msgCount + "}.");
            if (msgCount > 0) {
                return "" + msgCount;
            }
        }
        return "";
    }

    public static boolean deleteUnReaderMessageCountOfSingle(String toMemberNo) {
        if (toMemberNo != null && !"".equals(toMemberNo)) {
            Logger.d("清空[成员(" + toMemberNo + ")]未读消息数量.");
            return SharedPreferencesManager.removeInt("UnReaderMsgCountSingle", toMemberNo);
        }
        return false;
    }

    public static void clearAllUnReaderMsgCount() {
        Logger.d("清空所有未读消息数量.");
        SharedPreferencesManager.clear("UnReaderMsgCountSingle");
        SharedPreferencesManager.clear("UnReaderMsgCountGroup");
    }

    /**
     * Nothing is posted when the team, the member or the member's profile is missing. Id 1000 is
     * fixed, so each new group notice replaces the one before it.
     */
    private void sendGroupChartNoticeMsg(String teamNo, String memberNo, String msgText) throws DbException {
        if (StringUtils.isEmpty(teamNo)) {
            return;
        }
        if (StringUtils.isEmpty(memberNo)) {
            return;
        }
        MemberInfoModel mim = memberInfoDbHelper.getMemberByMemberNo(memberNo);
        if (mim != null) {
            String nick = mim.getNickname();
            String noticeMsgTitle = nick + ":" + msgText;

            HashMap<String, Object> params = new HashMap<>();
            // The first entry of the latest-chat list is attached, so tapping the notice opens
            // that conversation. When the list is empty, the notice is posted without it.
            List<GroupChatModel> chatModels = chatDbHelper.getLatestGroupChatList(teamNo);
            if (chatModels != null && chatModels.size() > 0) {
                GroupChatModel chatModel = chatModels.get(0);
                params.put(ChatModel.CLASS_KEY, chatModel);
            }

            responseAgent.sendResponseNoticeMsg(NoticeMessage.NOTICE_GROUP_CHAT, noticeMsgTitle,
                    nick, msgText, GroupChatActivity.class, params);
        }
    }

    /**
     * Id 1001 keeps single-chat notices separate from group notices (1000). Both fixed ids still
     * mean one notice per kind.
     */
    private void sendSingleChartNoticeMsg(String teamNo, String memberNo, String msgText) throws DbException {
        if (StringUtils.isEmpty(teamNo)) {
            return;
        }
        if (StringUtils.isEmpty(memberNo)) {
            return;
        }

        MemberInfoModel mim = memberInfoDbHelper.getMemberByMemberNo(memberNo);
        if (mim != null) {
            String nick = mim.getNickname();
            String noticeMsgTitle = nick + ":" + msgText;

            HashMap<String, Object> params = new HashMap<>();
            // The list is the current member's chats (rows "from" him), newest first.
            List<SingleChatModel> chatModels = chatDbHelper.getLatestSingleChatList(teamNo, memberInfoDbHelper.getCurrentMemberNo());
            if (chatModels != null && chatModels.size() > 0) {
                SingleChatModel chatModel = chatModels.get(0);
                params.put(ChatModel.CLASS_KEY, chatModel);
            }

            responseAgent.sendResponseNoticeMsg(NoticeMessage.NOTICE_SINGLE_CHAT, noticeMsgTitle,
                    nick, msgText, SingleChatActivity.class, params);
        }
    }

    /**
     * This applies a profile update received from the service. The row is found by member number,
     * then by mobile, and a new row is created when neither matches. The member is then (re)linked
     * to the current team.
     */
    public class UpdateMemberInfoCallBack implements ComService.UpdateUserDataCallBack {

        @Override
        public void onUpdate(int senderId, String sex, int age, String nick, int imgflag, String mobileNo) {
            Logger.d("UpdateMemberInfoCallBack callback {senderId:" + senderId + ",sex:" + sex + ",age:" + age + ",nick:" + nick + ",imgflag:" + imgflag + ",mobileNo:" + mobileNo + "}");
            try {
                String uid = AppConstant.getCurrentUserId();
                if (uid == null) {
                    // Without a logged-in user there is no current team to attach the member to.
                    // The exception is logged by the catch below.
                    throw new RuntimeException("更新队员信息时,缺少当前用户的UID.");
                }

                TeamInfoModel tim = teamInfoDbHelper.getCurrentTeamInfo(uid);
                if (tim != null) {
                    String teamNo = tim.getTeamNo();
                    // 保存到本地数据库
                    MemberInfoModel model = memberInfoDbHelper.getMemberByMemberNo(senderId + "");
                    if (model == null) {
                        model = memberInfoDbHelper.getMemberInfoByMobile(mobileNo);
                    }
                    String uid2;
                    if (model != null) {
                        model.setAge(String.valueOf(age));
                        model.setGender(sex);
                        model.setHeaderPic(String.valueOf(imgflag));
                        model.setNickname(nick);
                        model.setMobile(mobileNo);
                        memberInfoDbHelper.updateMember(model);
                        uid2 = model.getUid();
                    } else {
                        // The empty strings leave area, city, sosMobile and the other unsupplied
                        // fields blank. A new row must return a uid, otherwise the team link
                        // cannot be made.
                        uid2 = memberInfoDbHelper.createMember(nick,
                                String.valueOf(imgflag), sex, String.valueOf(age), "",
                                "", mobileNo, "");
                        if (StringUtils.isEmpty(uid2)) {
                            throw new RuntimeException(
                                    "更新已入队的成员数据失败,不能创建成员资料.");
                        }
                    }
                    // joinTeam is called on every update, not only for new members, so the link
                    // also has to succeed for a member who is already in the team.
                    boolean isSuccess = teamInfoDbHelper.joinTeam(uid2,
                            String.valueOf(senderId), teamNo);
                    if (!isSuccess) {
                        throw new RuntimeException(
                                "更新已入队的成员数据失败,不能创建成员与队伍之间的关系.");
                    }
                    // Member number 1 is taken to be the team leader. Any update from sender 1
                    // resets the leader of the current team.
                    if (senderId == 1) {
                        teamInfoDbHelper.setLeaderNo(teamNo, uid2, String.valueOf(senderId));
                    }
                    responseAgent.sendResponseRefreshTeamInfo(tim.getTeamNo());

                }
            } catch (Exception ex) {
                Logger.e("同步队伍的成员信息时出现异常.", ex);
            }
        }
    }

    public class QuitTeamDataCallBack implements ComService.ExitTeamCallBack {
        @Override
        public void onResult(boolean result, int targetId) {
            Logger.d("QuitTeamDataCallBack callback {result:" + result + ",targetId:" + targetId + "}");
            try {
                String memberNo = String.valueOf(targetId);
                // If no team is found for the member, teamNo stays "1". That value is not empty,
                // so the result branch still runs with team 1.
                TeamInfoModel tim = teamInfoDbHelper.getTeamInfoOfMemberNo(memberNo);
                String teamNo = "1";
                if (tim != null) {
                    teamNo = tim.getTeamNo();
                }
                if (result && !StringUtils.isEmpty(teamNo)) {
                    MemberInfoModel mim = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                    // A member with no local profile row has no uid and is treated as another
                    // member leaving.
                    String targetUid = mim != null ? mim.getUid() : null;
                    String uid = AppConstant.getCurrentUserId();
                    // The exit of the current user is handled locally by quitTeam. This block only
                    // records other members leaving.
                    if (targetUid == null || !targetUid.equals(uid)) {
                        if (mim != null) {
                            String nick = mim.getNickname();
                            String msgTip = nick + context.getString(R.string.request_message_handler_31);

                            boolean flag = chatDbHelper.saveMsgTipOfGroupChat(teamNo, msgTip, MessageModel.MSG_DIRECT_RECEIVE, 2);
                            if (flag) {
                                responseAgent.sendResponseRefreshGroupChat(teamNo);
                            }
                        }
                        boolean isLeader = teamInfoDbHelper.isLeaderByUid(AppConstant.getCurrentUserId(), teamNo);
                        // The leader's copy keeps the departed member's row but marks its header
                        // picture -1. Other members' copies change the team-member link status
                        // instead.
                        if (isLeader) { //改变退出者头像状态
                            MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(context);
                            MemberInfoModel miModel = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                            if (miModel != null) {
                                miModel.setHeaderPic("-1");
                                memberInfoDbHelper.updateMember(miModel);
                            }
                        } else {
                            //更改退出者的队伍队员对应表状态
                            teamInfoDbHelper.kickTeam(memberNo, teamNo);
                        }
                    }
                    responseAgent.sendResponseRefreshTeamInfo(teamNo);
                    responseAgent.reloadConversationList();
                    responseAgent.refreshMyTeam();
                } else {
                    responseAgent.sendResponseTipMsg(context.getString(R.string.request_message_handler_32));
                }
            } catch (Exception ex) {
                Logger.e("退出队伍进行回调时出现异常.", ex);
            }
        }
    }

    /**
     * This shares the exit callback type with QuitTeamDataCallBack, and targetId is the kicked
     * member.
     */
    public class KickTeamDataCallBack implements ComService.ExitTeamCallBack {

        @Override
        public void onResult(boolean result, int targetId) {
            Logger.d("KickTeamDataCallBack callback {result:" + result + ",targetId:" + targetId + "}");
            try {
                String memberNo = String.valueOf(targetId);
                TeamInfoModel tim = teamInfoDbHelper.getTeamInfoOfMemberNo(memberNo);
                String teamNo = "1";
                if (tim != null) {
                    teamNo = tim.getTeamNo();
                }
                if (result && !StringUtils.isEmpty(teamNo)) {
                    MemberInfoModel mim = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                    String targetUid = mim != null ? mim.getUid() : null;
                    String uid = AppConstant.getCurrentUserId();
                    // If the current user is the one kicked, the local membership is dropped and
                    // the kick is broadcast so the open screens can close.
                    if (targetUid != null && targetUid.equals(uid)) { //--如果是本人,就退出当前队伍即可.
                        teamInfoDbHelper.quitTeam(memberNo, teamNo);
                        responseAgent.kickTeamBroadCastMsg();
                        responseAgent.sendResponseRefreshTeamInfo(teamNo);
                        responseAgent.reloadConversationList();
                        responseAgent.refreshMyTeam();
                    } else {
                        ComService comService = ComService.getInstance();
                        // An event targeting the team leader's own number is ignored here.
                        if (comService.getTeamLeaderNO() != targetId) {
                            if (mim != null) {
                                String nick = mim.getNickname();
                                String msgTip = nick + context.getString(R.string.request_message_handler_33);
                                boolean flag = chatDbHelper.saveMsgTipOfGroupChat(teamNo, msgTip, MessageModel.MSG_DIRECT_RECEIVE, 2);
                                if (flag) {
                                    responseAgent.sendResponseRefreshGroupChat(teamNo);
                                }
                            }

                            boolean isLeader = teamInfoDbHelper.isLeaderByUid(AppConstant.getCurrentUserId(), teamNo);
                            // The leader already updated its rows in kickTeam when the removal was
                            // sent, so only non-leaders apply the kick at this point.
                            if (!isLeader) { //改变被踢人状态
                                teamInfoDbHelper.kickTeam(memberNo, teamNo);
                                responseAgent.sendResponseRefreshTeamInfo(teamNo);
                                responseAgent.reloadConversationList();
                                responseAgent.refreshMyTeam();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.e("踢人操作进行回调时出现异常.", ex);
            }
        }

    }

    public class DismissTeamDataCallBack implements ComService.CallBack {

        @Override
        public void onResult(boolean result) {
            Logger.d("DismissTeamDataCallBack callback {result:" + result + "}");
            try {
                if (result) {
                    String uid = AppConstant.getCurrentUserId();
                    if (uid != null) {
                        TeamInfoModel tim = teamInfoDbHelper.getCurrentTeamInfo(uid);
                        if (tim != null) {
                            // Non-leaders only leave the team locally. The leader deletes the team
                            // itself, and a failure is reported on all three channels the dismiss
                            // caller may be waiting on.
                            if (!teamInfoDbHelper.isLeaderByUid(uid, tim.getTeamNo())) {
                                teamInfoDbHelper.quitTeam(memberInfoDbHelper.getCurrentMemberNo(), tim.getTeamNo());
                                responseAgent.dismissTeamBroadCastMsg();
                            } else {
                                boolean isSuccess = teamInfoDbHelper.dismissTeam(tim.getTeamNo());
                                if (isSuccess) {
                                    responseAgent.sendResponseInvokeResultMsg(true);
                                    responseAgent.sendResponseQuitTeam();
                                } else {
                                    responseAgent.sendResponseTipMsg(context
                                            .getString(R.string.request_message_handler_34));
                                    responseAgent.sendResponseInvokeResultMsg(false);
                                    responseAgent.sendDismissTeamMessageResult(false);
                                }
                            }

                            // Unread counters are cleared even when the local delete failed, as
                            // long as a current team exists.
                            clearAllUnReaderMsgCount();
                            responseAgent.reloadConversationList();
                            responseAgent.refreshMyTeam();
                        }
                    }
                } else {
                    responseAgent.sendResponseTipMsg(context.getString(R.string.request_message_handler_34));
                }
            } catch (Exception ex) {
                Logger.e("解散队伍进行回调时出现异常.", ex);
            }
        }
    }

    /**
     * This class is not registered in the constructor, so it only runs if another component passes
     * it to ComService.
     */
    public class JoinTeamDataCallBack implements ComService.JoinCallBack {
        @Override
        public void onResult(boolean result, int senderId) {
            Logger.d("JoinTeamDataCallBack callback {result:" + result + ",senderId:" + senderId + "}");
            try {
                TeamInfoModel tim = teamInfoDbHelper.getCurrentTeam();
                String teamNo = "1";
                if (tim != null) {
                    teamNo = tim.getTeamNo();
                }
                String memberNo = String.valueOf(senderId);
                String uid = AppConstant.getCurrentUserId();
                if (result) {
                    // tim is dereferenced on success without a null check. If there is no current
                    // team, this throws and the exception is logged.
                    String teamName = tim.getTeamName();
                    boolean rs = teamInfoDbHelper.joinTeam(uid, memberNo, teamNo);
                    if (rs) {
                        // 通知栏
                        String noticeMsgTitle = "恭喜你,成功加入队伍:" + teamName + "!";
                        String msgTitle = "恭喜你,成功加入队伍:" + teamName + "!";
                        String msgContent = "点击这里，开始向队伍发送消息.";
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("teamNo", teamNo);
                        params.put("memberNo", memberNo);
                        params.put("fk_uid", uid);
                        responseAgent.sendResponseNoticeMsg(noticeMsgTitle,
                                msgTitle, msgContent, SingleChatActivity.class,
                                params);
                        // 同步成员信息
                        MemberInfoModel mModel = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                        if (mModel != null) {
                            String sex = mModel.getGender();
                            int age = mModel.getAgeInt();
                            String nick = mModel.getNickname();
                            int imgflag = mModel.getHeaderPicInt();
                            String mobile = mModel.getMobile();

                            comService.updateUserData(senderId, sex, age, nick, imgflag, mobile);
                        }
                    } else {
                        responseAgent.sendResponseTipMsg(context.getString(R.string.request_message_handler_35));
                    }
                } else {
                    // 清除本地保存的队伍关系数据
                    memberInfoDbHelper.deleteTeamToMemberByUid(teamNo, uid);
                    teamInfoDbHelper.deleteTeamInfo(teamNo);
                }
                responseAgent.refreshMyTeam();
            } catch (Exception ex) {
                Logger.e("加入队伍时出现异常.", ex);
            }
        }

    }

    /**
     * senderMac's value is the member number for storage and notices. A sender equal to the
     * current member, compared case-insensitively, is skipped as an echo of our own send.
     */
    public class ReceiveGroupChartDataCallBack implements ComService.ReceiveTeamChartCallBack {
        @Override
        public void onReceive(String msg, String senderMac) {
            Logger.d("ReceiveGroupChartDataCallBack callback {msg:" + msg + ",senderId:" + senderMac + "}");
            try {
                String uid = AppConstant.getCurrentUserId();
                if (uid != null) {
                    TeamInfoModel tim = teamInfoDbHelper
                            .getCurrentTeamInfo(uid);
                    String teamNo = "1";
                    if (tim != null) {
                        teamNo = tim.getTeamNo();
                    }
                    // senderMac is the hex of the frame's 3 id bytes ("00000C" for member 12), so
                    // its value is the member number as stored ("12").
                    String memberNo = String.valueOf(Integer.parseInt(senderMac, 16));

                    if (!StringUtils.isEmpty(msg)) {
                        TeamToMemberModel ttmm = memberInfoDbHelper.getTeamToMemberByUid(AppConstant.getCurrentUserId());  //获取当前用户队伍成员编号
                        if (ttmm != null) {
                            String currentMemberNo = ttmm.getMemberNo();
                            //忽略来自当前用户的消息
                            if (memberNo.equalsIgnoreCase(currentMemberNo)) {
                                return;
                            }
                        }

                        boolean flag = false;
                        String msgText = "";
                        // The wire format is "L#lat,lng" or "T#text". replace strips every
                        // occurrence of the prefix, not only the leading one. Example:
                        // "L#30.5,114.3" is saved as lat 30.5 and lng 114.3. Anything with another
                        // prefix is never saved and triggers no refresh.
                        if (msg.startsWith("L#")) {
                            msgText = msg.replace("L#", "");
                            // A location payload without a comma throws ArrayIndexOutOfBounds at
                            // latlng[1]. The exception is caught and the message is dropped.
                            String[] latlng = msgText.split(",");
                            double lat = Double.parseDouble(latlng[0]);
                            double lng = Double.parseDouble(latlng[1]);
                            flag = chatDbHelper.saveLocationMsgOfGroupChat(teamNo, memberNo, "", lat, lng,
                                    MessageModel.MSG_DIRECT_RECEIVE,
                                    2);
                        } else if (msg.startsWith("T#")) {
                            msgText = msg.replace("T#", "");
                            flag = chatDbHelper.saveTextMsgOfGroupChat(teamNo, memberNo, msgText,
                                    MessageModel.MSG_DIRECT_RECEIVE,
                                    2);
                        }
                        if (flag) {
                            responseAgent.sendResponseRefreshGroupChat(teamNo);
                            responseAgent.reloadConversationList();

                            String packageName = SystemUtil.getPackageName(context);
                            // A system notice is posted only while the app is in the background.
                            // Location messages are shown with a fixed string instead of
                            // coordinates.
                            if (SystemUtil.isApplicationBroughtToBackground(context, packageName)) { //在后台发送通知
                                if (msg.startsWith("L#")) {
                                    msgText = context.getString(R.string.request_message_handler_36);
                                    sendGroupChartNoticeMsg(teamNo, memberNo, msgText);
                                } else if (msg.startsWith("T#")) {
                                    sendGroupChartNoticeMsg(teamNo, memberNo, msgText);
                                }
                            }

                            // The unread count is incremented for every saved message, foreground
                            // or background.
                            sendUnReaderMessageCountOfGroupBroadcast(teamNo, context);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("接收群聊的消息时,出现异常.", e);
                e.printStackTrace();
            }
        }
    }

    public class ReceiveSingleChartCallBack implements ComService.ReceiveChartCallBack {
        @Override
        public void onReceive(String msg, int senderId) {
            Logger.d("ReceiveSingleChartCallBack callback {msg:" + msg + ",senderId:" + senderId + "}");
            try {
                String uid = AppConstant.getCurrentUserId();
                if (uid == null) {
                    throw new RuntimeException("更新队员信息时,缺少当前用户的UID.");
                }
                TeamInfoModel tim = teamInfoDbHelper.getCurrentTeamInfo(uid);
                String teamNo = "1";
                if (tim != null) {
                    teamNo = tim.getTeamNo();
                }
                //获取当前用户队伍成员编号
                TeamToMemberModel ttmm = memberInfoDbHelper
                        .getTeamToMemberByUid(AppConstant
                                .getCurrentUserId());
                // ttmm is not checked for null, so a user with no team link throws here and the
                // message is dropped.
                String fromMemberNo = ttmm.getMemberNo();
                //忽略来自当前用户的消息
                String toMemberNo = String.valueOf(senderId);
                if (fromMemberNo.equalsIgnoreCase(toMemberNo)) {
                    return;
                }

                if (StringUtils.isEmpty(msg)) {
                    return;
                }

                boolean flag = false;
                String msgText = "";
                if (msg.startsWith("L#")) {
                    msgText = msg.replace("L#", "");
                    String[] latlng = msgText.split(",");
                    double lat = Double.parseDouble(latlng[0]);
                    double lng = Double.parseDouble(latlng[1]);
                    flag = chatDbHelper.saveLocationMsgOfSingleChat(teamNo,
                            fromMemberNo, toMemberNo, "", lat, lng,
                            MessageModel.MSG_DIRECT_RECEIVE,
                            2);
                } else if (msg.startsWith("T#")) {
                    msgText = msg.replace("T#", "");
                    flag = chatDbHelper.saveTextMsgOfSingleChat(teamNo,
                            fromMemberNo, toMemberNo, msgText,
                            MessageModel.MSG_DIRECT_RECEIVE,
                            2);
                }

                if (flag) {
                    responseAgent.sendResponseRefreshSingleChat();
                    responseAgent.reloadConversationList();

                    sendUnReaderMessageCountOfSingleBroadcast(toMemberNo, context);

                    String packageName = SystemUtil.getPackageName(context);
                    if (SystemUtil.isApplicationBroughtToBackground(context, packageName)) { //在后台发送通知
                        if (msg.startsWith("L#")) {
                            msgText = context
                                    .getString(R.string.request_message_handler_36);
                            sendSingleChartNoticeMsg(teamNo, toMemberNo, msgText);
                        } else if (msg.startsWith("T#")) {
                            sendSingleChartNoticeMsg(teamNo, toMemberNo, msgText);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("接收单聊的消息时,出现异常.", e);
            }
        }
    }

    public class ReceiveSosCallBack implements ComService.SosCallBack {
        @Override
        public void onSos(Location gpsLocation, String sex, int age, String nick, String teamName, boolean state) {
            Logger.d("ReceiveSosCallBack callback {gpsLocation:" + gpsLocation + ",sex:" + sex + ",age:" + age + ",nick:" + nick + ",teamName:" + teamName + "}");

            // This exception is raised outside any try, so it propagates to ComService's caller
            // rather than being logged here.
            String uid = AppConstant.getCurrentUserId();
            if (uid == null) {
                throw new RuntimeException("更新队员信息时,缺少当前用户的UID.");
            }

            TeamInfoModel tim = null;
            try {
                tim = teamInfoDbHelper.getCurrentTeamInfo(uid);
            } catch (DbException e1) {
                e1.printStackTrace();
            }
            String teamNo = "1";
            if (tim != null) {
                teamNo = tim.getTeamNo();
            }

            // state true means an SOS was raised and is saved with its location. false means it
            // was switched off, and only a tip line is added.
            if (state) {
                try {
                    // 通过gps获取：纬度（latitude）
                    double lat = gpsLocation.getLatitude();
                    // 经度（longitude）
                    double lng = gpsLocation.getLongitude();
                    // 地址（address）
                    String address = "";

                    // The address is always empty because the callback supplies only coordinates.
                    boolean flag = chatDbHelper.saveSOSMsgOfGroupChat(teamNo, teamName, nick, String.valueOf(age), sex, address, lat, lng,
                            MessageModel.MSG_DIRECT_RECEIVE,
                            2);

                    if (flag) {
                        responseAgent.sendResponseRefreshGroupChat(teamNo);
                        responseAgent.reloadConversationList();
                        sendUnReaderMessageCountOfGroupBroadcast(teamNo, context);
                    }
                } catch (Exception e) {
                    Logger.e("接收SOS消息时,出现异常.", e);
                }
            } else {
                try {
                    Logger.d("接收到sos关闭通知，群聊显示消息.");
                    String msgTip = nick + context.getString(R.string.request_message_handler_39);
                    boolean flag = chatDbHelper.saveMsgTipOfGroupChat(teamNo, msgTip, MessageModel.MSG_DIRECT_RECEIVE, 2);
                    if (flag) {
                        responseAgent.sendResponseRefreshGroupChat(teamNo);
                    }
                } catch (Exception e) {
                    Logger.e("关闭sos异常。", e);
                }
            }
        }
    }
}
