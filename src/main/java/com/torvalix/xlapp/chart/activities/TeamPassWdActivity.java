/*
 * Shows a team's number and name from a TeamInfoModel passed as the serializable "xl_teaminfo"
 * intent extra, with a password box and two join buttons. onMyCreate sets the layout, builds both
 * database helpers, registers ApplyToJoinTeamCallBack with the response agent and then calls
 * initTeamInfo. initTeamInfo binds the views and attaches the button listeners only when the team
 * helper reports no current team. The callback closes the screen once a result-invoke message with
 * parameters arrives, and both listeners log any failure instead of crashing.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.chart.services.ResponseMessage;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * @category 输入队伍密码加入队伍窗口。
 */

public class TeamPassWdActivity extends AbstractActivity {
    // --数据访问实例
    private TeamInfoDBHelper teamInfoHelper;

    /**
     * JoinTeamClickListener uses this to fetch the current user's member record by uid.
     */
    private MemberInfoDBHelper memberInfoDBHelper;


    // --输入队伍密码框
    private EditText joinTeamPasswd;

    /**
     * The layout must be set before initTeamInfo calls findViewById, and both helpers must exist
     * before it queries the current team. Any exception from these steps, including one from
     * initTeamInfo, is only logged, so the screen can stay open with unbound views.
     */
    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        try {

            setContentView(R.layout.activity_teampasswd);

            // 1.实例化数据库
            memberInfoDBHelper = new MemberInfoDBHelper(getApplication());
            teamInfoHelper = new TeamInfoDBHelper(getApplication());
            // 2.注册响应回调方法
            getRespMsgAgent().setCallback(new ApplyToJoinTeamCallBack());
            // 3.初始化队伍数据
            Intent intent = getIntent();
            // This stays null when the intent or its "xl_teaminfo" extra is missing. initTeamInfo
            // then throws on getTeamNo and the catch below logs it, leaving the labels empty and
            // the buttons without listeners.
            TeamInfoModel teamInfoModel = null;
            if (intent != null && intent.hasExtra("xl_teaminfo")) {
                teamInfoModel = (TeamInfoModel) intent.getSerializableExtra("xl_teaminfo");
            }
            initTeamInfo(teamInfoModel);
        } catch (Exception e) {
            Logger.e("加入队伍-输入密码界面初始化出现异常.", e);
        }
    }

    // ------------------初始化队伍数据
    public void initTeamInfo(TeamInfoModel teamInfoModel)
            throws DbException {
        // 队伍ID
        TextView teamno = (TextView) findViewById(R.id.teamNo);
        teamno.setText(teamInfoModel.getTeamNo());
        // 队伍名
        TextView teamName = (TextView) findViewById(R.id.teamname);
        teamName.setText(teamInfoModel.getTeamName());

        // 输入密码框
        joinTeamPasswd = (EditText) findViewById(R.id.passwd);
        // 密码加入按钮
        Button joinTeamPasswdBtn = (Button) findViewById(R.id.btn_AddTeam);

        // 申请加入按钮
        Button joinTeamBtn = (Button) findViewById(R.id.btn_applyTeam);

        // A non-null current team disables both buttons. Listeners are attached only when the
        // helper returns null, and each one holds the same teamInfoModel reference.
        TeamInfoModel tim = teamInfoHelper.getCurrentTeam();
        if (tim == null) {
            joinTeamPasswdBtn.setOnClickListener(new JoinTeamPasswdClickListener(teamInfoModel));
            joinTeamBtn.setOnClickListener(new JoinTeamClickListener(teamInfoModel));
        } else {
            joinTeamPasswdBtn.setEnabled(false);
            joinTeamBtn.setEnabled(false);
        }
    }

    // ---------------入队申请回调方法内部类
    public class ApplyToJoinTeamCallBack implements MessageResponseAgent.MessageResponseCallBack {
        @Override
        public void callback(int msgType, HashMap<String, Object> params) {
            // Any other message type, or a null params map, is ignored and the screen stays open.
            if (ResponseMessage.RESPONSE_MSG_RESULT_INVOKE == msgType && params != null) {
                try {
                    // 2.关闭队伍页窗口
                    finish();
                } catch (Exception e) {
                    Logger.e("更新队伍信息时出现异常.", e);
                }
            }
        }
    }


    // ---------------申请加入点击事件处理内部类
    public class JoinTeamClickListener implements View.OnClickListener {
        // 队伍信息消息对象
        private TeamInfoModel teamInfoModel;

        public JoinTeamClickListener(
                TeamInfoModel teamInfoModel) {
            this.teamInfoModel = teamInfoModel;
        }

        @Override
        public void onClick(View v) {
            // Exceptions thrown here, for example from a null teamInfoModel or from the member
            // query, are logged and the click has no further effect.
            try {
                // 1.获得当前登录用户
                String uid = AppConstant.getCurrentUserId();
                // 2.获得队伍信息
                String headerPicInt = teamInfoModel.getHeaderPic();
                String teamNo = teamInfoModel.getTeamNo();
                String teamName = teamInfoModel.getTeamName();
                // 3.获得当前用户信息
                MemberInfoModel mim = memberInfoDBHelper.getMemberInfoByUid(uid);
                // If no member row is stored for the uid, reading the profile fields is skipped.
                if (mim != null) {
                    String gender = mim.getGender();
                    int age = mim.getAgeInt();
                    String nickname = mim.getNickname();
                    String userPic = mim.getHeaderPic();
                }
            } catch (Exception e) {
                Logger.e("点击申请入队时出现异常.", e);
            }
        }// end--onClick
    } // end--申请队伍事件处理内部类

    // ---------------输入密码加入点击事件处理内部类
    public class JoinTeamPasswdClickListener implements View.OnClickListener {
        private TeamInfoModel teamInfoModel;

        public JoinTeamPasswdClickListener(TeamInfoModel teamInfoModel) {
            this.teamInfoModel = teamInfoModel;
        }

        @Override
        public void onClick(View v) {
            try {
                // 1.获得当前登录用户
                String uid = AppConstant.getCurrentUserId();
                // 2.获得队伍信息
                String headerPicInt = teamInfoModel.getHeaderPic();
                String teamNo = teamInfoModel.getTeamNo();
                String teamName = teamInfoModel.getTeamName();
                // 2.1获取输入框的队伍密码
                String passwd = "";
                // initTeamInfo assigns joinTeamPasswd before this listener is attached, so the
                // guard only keeps passwd as the empty string if the box was never bound.
                if (null != joinTeamPasswd) {
                    passwd = joinTeamPasswd.getText().toString();
                }
                // When StringUtils.isEmpty returns true for the password box, the
                // teampasswd_activity_1 string is shown as a toast and nothing else happens.
                if (StringUtils.isEmpty(joinTeamPasswd)) {
                    // 3.0判断是否输入密码
                    showToastMsg(getString(R.string.teampasswd_activity_1));
                }
            } catch (Exception e) {
                Logger.e("点击密码入队时出现异常.", e);
            }
        }
    }// end--密码加入事件处理内部类

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with MobclickAgent.onPause below so the analytics library can track time
        // spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
