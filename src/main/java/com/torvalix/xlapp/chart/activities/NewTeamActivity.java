/*
 * Collects a team name, size, channel and chosen logo, checks them, and sends a create request.
 * The result arrives through CreateTeamCallBack on the response agent. On success the code stores
 * the beacon settings and pre-creates one empty member slot for each free member number. It then
 * opens TeamInfoActivity for the new team. The created flag keeps the two success responses from
 * running this work twice.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.LogoItem;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.chart.services.ResponseMessage;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * 创建队伍界面：填写队伍名称、队标、队伍人数和频道，发送创建队伍请求(请求码 1)，
 * 收到创建成功的响应(响应码 1 或 0)后进入队伍详情。
 */
public class NewTeamActivity extends AbstractActivity {

    /** 队伍人数、频道的取值范围(信标最多 50 个频道，队伍最多 50 人) */
    public static final int MIN_TEAM_COUNT = 2;
    public static final int MAX_TEAM_COUNT = 50;
    public static final int MIN_CHANNEL = 1;
    public static final int MAX_CHANNEL = 50;

    /** 默认队标 */
    private static final String DEFAULT_TEAM_LOGO = "01";

    private ImageView teamLogo;
    private EditText teamName;
    private EditText teamCount;
    private EditText teamChannel;
    private Button btnCreate;

    /**
     * Holds the logo as a numeric string; it changes only when the chosen logo parses to a number
     * from 0 to 127.
     */
    private String teamLogoName = DEFAULT_TEAM_LOGO;

    /** 已处理过创建成功的响应，响应码 1 和 0 会先后到达 */
    private boolean created = false;

    /**
     * Both helpers are built once in onMyCreate from the application context.
     */
    private TeamInfoDBHelper teamInfoDBHelper;
    private MemberInfoDBHelper memberInfoDBHelper;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.activity_new_team);

            teamInfoDBHelper = new TeamInfoDBHelper(getApplication());
            memberInfoDBHelper = new MemberInfoDBHelper(getApplication());

            teamLogo = (ImageView) findViewById(R.id.teamLogo);
            teamName = (EditText) findViewById(R.id.teamName);
            teamCount = (EditText) findViewById(R.id.teamCount);
            teamChannel = (EditText) findViewById(R.id.teamChannel);
            btnCreate = (Button) findViewById(R.id.btnCreate);

            // A random channel keeps nearby teams apart; the user may change it.
            teamChannel.setText(String.valueOf(MIN_CHANNEL + new Random().nextInt(MAX_CHANNEL)));
            // nextInt(50) gives 0..49, so the random channel above is always 1..50, inside the
            // range createTeam checks; the default logo shows until the user picks one.
            showTeamLogo();

            findViewById(R.id.logoLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(NewTeamActivity.this, LogoSelectActivity.class);
                    i.putExtra(LogoSelectActivity.NAV_TITLE, getString(R.string.new_team_activity_9));
                    i.putExtra(LogoSelectActivity.SELECT_LOGO_TYPE, LogoSelectActivity.SELECT_TEAM_LOGO);
                    // The chosen logo comes back in onActivityResult under REQUEST_SELECT_LOGO.
                    startActivityForResult(i, AppConstant.REQUEST_SELECT_LOGO);
                }
            });

            btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createTeam();
                }
            });

            // The response handler has a single callback slot; the last screen to set it wins.
            getRespMsgAgent().setCallback(new CreateTeamCallBack());
        } catch (Exception e) {
            Logger.e("创建队伍界面初始化出现异常.", e);
        }
    }

    /**
     * 校验输入并发送创建队伍请求
     */
    private void createTeam() {
        // Trimming makes a name of only spaces count as empty.
        String name = teamName.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            showToastMsg(getString(R.string.new_team_activity_2));
            return;
        }
        // parseInt gives -1 for empty or non-numeric text, which is below both minimums; so "",
        // "abc" and "1" all show the same size message, and so does "51".
        int count = parseInt(teamCount.getText().toString().trim());
        if (count < MIN_TEAM_COUNT || count > MAX_TEAM_COUNT) {
            showToastMsg(getString(R.string.new_team_activity_7));
            return;
        }
        int channel = parseInt(teamChannel.getText().toString().trim());
        if (channel < MIN_CHANNEL || channel > MAX_CHANNEL) {
            showToastMsg(getString(R.string.new_team_activity_8));
            return;
        }
        // The login is checked after the inputs, so input errors are reported first.
        String uid = AppConstant.getCurrentUserId();
        if (StringUtils.isEmpty(uid)) {
            showToastMsg(getString(R.string.relogin));
            return;
        }
        try {
            // The member count travels as "teamTime": the handler passes it to the beacon as the
            // team size.
            getReqMsgAgent().createTeamInfo(uid, name, teamLogoName, String.valueOf(channel), String.valueOf(count));
        } catch (Exception e) {
            // No local state changes here; the screen waits for CreateTeamCallBack.
            Logger.e("发送创建队伍请求出现异常.", e);
        }
    }

    /**
     * 队伍创建成功：保存信标的队伍信息，建立空的队员位置，进入队伍详情
     */
    private void onTeamCreated(String teamNo) {
        try {
            String uid = AppConstant.getCurrentUserId();
            // If no team row is found, the settings and slots are skipped, but the detail screen
            // still opens.
            TeamInfoModel team = teamInfoDBHelper.getTeamInfoModelByTeamNo(teamNo);
            if (team != null) {
                int channel = parseInt(team.getTeamChannel());
                int count = parseInt(team.getTeamTime());
                // The stored leader number is used unless this user already has a positive member
                // number; a stored "3" gives 3, while "" parses to -1 and keeps the default.
                int leaderNo = AppConstant.getLeaderNo();
                TeamToMemberModel ttm = memberInfoDBHelper.getTeamToMemberByUid(uid);
                if (ttm != null && parseInt(ttm.getMemberNo()) > 0) {
                    leaderNo = parseInt(ttm.getMemberNo());
                }
                // ComService re-configures the beacon and sends positions from these values.
                AppConstant.saveXBInfo(channel, count, leaderNo);
                createMemberSlots(uid, teamNo, count, leaderNo);
            }
        } catch (Exception e) {
            Logger.e("保存新建队伍信息出现异常.", e);
        }

        // The detail screen does not open when this screen is already finishing.
        if (!isFinishing()) {
            Intent i = new Intent();
            i.setClass(this, TeamInfoActivity.class);
            i.putExtra("teamNo", teamNo);
            startActivity(i);
            finish();
        }
    }

    /**
     * 为编号 1..count 中除领队外的每个编号建一个空位(头像 "-1")，队伍详情中可点击空位显示该编号的邀请二维码；
     * 队员入队后同步资料时按编号更新该空位。
     */
    private void createMemberSlots(String uid, String teamNo, int count, int leaderNo) throws Exception {
        // Collects member numbers that already have a member in this team, so running again adds
        // no duplicate slots.
        Set<String> taken = new HashSet<String>();
        TeamInfoModel team = teamInfoDBHelper.geTeamInfoByUidAndTeamNo(uid, teamNo);
        if (team != null) {
            for (MemberInfoModel m : team.getApplyedMembers()) {
                taken.add(m.getMemberNo());
            }
        }
        // For example, a count of 5, leader 1 and an existing member 3 give new slots 2, 4 and 5.
        for (int no = 1; no <= count; no++) {
            String memberNo = String.valueOf(no);
            if (no == leaderNo || taken.contains(memberNo)) {
                continue;
            }
            // A slot is linked to the team only when createMember returned a uid.
            String slotUid = memberInfoDBHelper.createMember("", MemberInfoModel.PIC_STATE_WAIT, "", "", "", "", "", "");
            if (!StringUtils.isEmpty(slotUid)) {
                teamInfoDBHelper.joinTeam(slotUid, memberNo, teamNo);
            }
        }
    }

    private void showTeamLogo() {
        // The model is built only to turn teamLogoName into the logo's full name.
        TeamInfoModel model = new TeamInfoModel(teamLogoName, "");
        ImageUtils.getInstance(getApplication()).displayTeamHeaderPic(teamLogo, model.getTeamLogoFullName());
    }

    /**
     * -1 serves as the failure value; every range checked in this class starts at 0 or above, so
     * -1 always fails.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULTCODE_SELECT_LOGO is 0, the same as RESULT_CANCELED, so only the extra tells a
        // choice from a back press.
        if (requestCode == AppConstant.REQUEST_SELECT_LOGO && resultCode == AppConstant.RESULTCODE_SELECT_LOGO
                && data != null) {
            LogoItem item = (LogoItem) data.getSerializableExtra(LogoItem.KEY);
            if (item != null) {
                // The beacon takes the logo as a number of at most 127.
                int logo = parseInt(item.getLogo());
                if (logo >= 0 && logo <= 127) {
                    // The original string is kept, so "05" stays "05" rather than becoming 5.
                    teamLogoName = item.getLogo();
                    showTeamLogo();
                } else {
                    Logger.d("队标编号无效:" + item.getLogo());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 创建队伍的响应：1 创建成功、0 创建结果，都带 teamNo
     */
    public class CreateTeamCallBack implements MessageResponseAgent.MessageResponseCallBack {

        @Override
        public void callback(int msgType, HashMap<String, Object> respParams) {
            // Every other message type is ignored, since this callback receives each response
            // routed through the agent.
            if (msgType != ResponseMessage.RESPONSE_MSG_RESULT_CREATETEAM_SUCCESS
                    && msgType != ResponseMessage.RESPONSE_MSG_RESULT_CREATETEAM) {
                return;
            }
            Object obj = respParams != null ? respParams.get("teamNo") : null;
            // Only the first response with a teamNo acts; a response without one leaves the flag
            // unset, so a later response can still succeed.
            if (created || StringUtils.isEmpty(obj)) {
                return;
            }
            created = true;
            onTeamCreated(String.valueOf(obj));
        }
    }
}
