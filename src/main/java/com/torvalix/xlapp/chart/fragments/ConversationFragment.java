/*
 * Shows the current user's conversation list with a waiting-for-connection overlay and entry
 * points to create, join or inspect a team. onMyCreateView finds the views, wires the title bar,
 * list and buttons, registers four broadcast receivers and then calls initData, which stores the
 * current team in currentTeamInfoModel and fills the adapter. Later updates come from broadcasts:
 * a reload action reruns initData, unread-count actions redraw the list, and beacon or Bluetooth
 * connection actions toggle the overlay through showGPSLoading. joinTeam and createTeam both
 * refuse while the overlay is visible or a team already exists. In this fragment joinTeam is
 * reached only through the permissions dispatcher, which checks the camera permission first.
 */
package com.torvalix.xlapp.chart.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.GroupChatActivity;
import com.torvalix.xlapp.chart.activities.JoinTeamActivity;
import com.torvalix.xlapp.chart.activities.NewTeamActivity;
import com.torvalix.xlapp.chart.activities.SingleChatActivity;
import com.torvalix.xlapp.chart.activities.TeamInfoActivity;
import com.torvalix.xlapp.chart.adapters.ConversationListAdapter;
import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.common.fragments.AbstractFragment;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.view.CustomNavBar;
import com.torvalix.xlapp.view.PopMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ConversationFragment extends AbstractFragment {
    /**
     * Root view inflated in onMyCreateView and returned to the framework; every view field below
     * is looked up from it.
     */
    private View chatFragment;

    // BroadcastReceiver
    private ReloadConversationsReceiver reloadConversationsReceiver;
    /**
     * Redraws the list when unread counts change; it is unregistered in onDestroy only if it was
     * created.
     */
    private RefreshUnReaderMsgReceiver refreshUnReaderMsgReceiver;

    /**
     * Registered at creation and again on every GATT disconnect, and unregistered each time
     * showGPSLoading hides the overlay.
     */
    private ReceiveGPSReceiver receiveGPSReceiver;
    /**
     * Drives the overlay from beacon-change and GATT connect/disconnect broadcasts.
     */
    private ChangeXBReceiver changeXBReceiver;

    private CustomNavBar titleBar;

    private LinearLayout btnJoinTeam;
    private LinearLayout btnCreateTeam;

    private ListView conversationList;
    /**
     * Its visibility also serves as the connection flag: joinTeam and createTeam refuse to proceed
     * whenever it is anything other than GONE.
     */
    private LinearLayout loadingView;
    /**
     * Shown exactly when loadingView is hidden and hidden when it is shown, as set by
     * showGPSLoading.
     */
    private LinearLayout lineView;
    private TextView loadingMsg;
    private ImageView stateImg1;
    private ImageView stateImg2;

    private ConversationListAdapter conversationAdapter;

    /**
     * Null means the user has no current team. It is set only by initData and gates team creation,
     * joining and the team-info screen.
     */
    private TeamInfoModel currentTeamInfoModel;

    private TeamInfoDBHelper teamInfoDbHelper;
    private ChatDBHelper chatDbHelper;
    private String[] teamOperdata;
    /**
     * Kept as a field so the menu's own item listener can dismiss it after handling a click.
     */
    private PopMenu popMenu;

    /**
     * All setup runs inside one try block. If any step throws, the error is logged, the remaining
     * steps are skipped, and the partly wired view is returned.
     */
    @Override
    public View onMyCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Logger.d("onMyCreateView");

            chatFragment = View.inflate(getActivity(), R.layout.fragment_conversation, null);
            loadingView = (LinearLayout) chatFragment.findViewById(R.id.loadingView);
            loadingMsg = (TextView) chatFragment.findViewById(R.id.tv_msg);
            this.lineView = (LinearLayout) chatFragment.findViewById(R.id.lineView);

            // The database helpers must exist before initData runs further down, because it reads
            // through both of them.
            this.chatDbHelper = new ChatDBHelper(getActivity());
            this.teamInfoDbHelper = new TeamInfoDBHelper(getActivity());

            titleBar = (CustomNavBar) chatFragment.findViewById(R.id.titleBar);
            stateImg1 = (ImageView) chatFragment.findViewById(R.id.stateImg1);
            stateImg2 = (ImageView) chatFragment.findViewById(R.id.stateImg2);
            btnJoinTeam = (LinearLayout) chatFragment.findViewById(R.id.btnJoinTeam);
            btnCreateTeam = (LinearLayout) chatFragment.findViewById(R.id.btnCreateTeam);
            // Starts the two status images spinning; it needs stateImg1 and stateImg2, which are
            // looked up just above.
            roate();
            //GPS状态图标闪烁
            AnimationDrawable anim = (AnimationDrawable) chatFragment.findViewById(R.id.viewLight).getBackground();
            // The cast above assumes viewLight's background is an AnimationDrawable. Any other
            // drawable throws ClassCastException, which aborts the rest of setup through the outer
            // catch.
            anim.start();

            teamOperdata = getActivity().getResources().getStringArray(R.array.teamOperData);

            List<String> data = new ArrayList<String>();
            data.addAll(Arrays.asList(teamOperdata));
            // The right image of the title bar opens team info only when Bluetooth is connected
            // and a current team exists; otherwise it shows a toast.
            titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_IMAGE, new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        // 2 表示蓝牙已连接
                        if (ComService.getInstance().mBluetoothLeService.getConnectState() != 2) {
                            String msg = ConversationFragment.this.getResources().getString(R.string.loading_waiting_connect);
                            ((AbstractActivity) ConversationFragment.this.getActivity()).showToastMsg(msg);
                        } else {
                            Intent i = new Intent();
                            // With no current team there is no teamNo to pass, so a toast is shown
                            // instead of opening TeamInfoActivity.
                            if (currentTeamInfoModel != null) {
                                i.setClass(getActivity(), TeamInfoActivity.class);
                                i.putExtra("teamNo", currentTeamInfoModel.getTeamNo());
                                startActivity(i);
                            } else {
                                ((AbstractActivity) getActivity()).showToastMsg(getString(R.string.conversation_frg_3));
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("聊天首页面弹出菜单出现异常.", e);
                    }
                }
            });

            conversationList = (ListView) chatFragment.findViewById(R.id.conversationList);
            // The ListView shows emptyMsg whenever the adapter reports zero items.
            conversationList.setEmptyView(chatFragment.findViewById(R.id.emptyMsg));
            conversationAdapter = new ConversationListAdapter(getActivity());
            conversationList.setAdapter(conversationAdapter);
            // Tapping a row opens single or group chat according to the type of model in that row.
            conversationList.setOnItemClickListener(new ConversationOnClickListener());
            // 初始化广播事件
            reloadConversationsReceiver = new ReloadConversationsReceiver();
            refreshUnReaderMsgReceiver = new RefreshUnReaderMsgReceiver();
            receiveGPSReceiver = new ReceiveGPSReceiver();
            changeXBReceiver = new ChangeXBReceiver();
            // 注册广播事件
            getRespMsgAgent().regBroadcastReceiver(reloadConversationsReceiver, "com.torvalix.services.RESPONSE_RELOAD_CONVERSATION_LIST");
            // Each receiver is registered for exactly the action strings its onReceive compares
            // against.
            getRespMsgAgent().regBroadcastReceiver(refreshUnReaderMsgReceiver, "ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT", "ACTION_BROADCAST_SINGLE_UNREADER_MSG_COUNT");
            getRespMsgAgent().regBroadcastReceiver(receiveGPSReceiver, "com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE", "com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE_TEMP");
            getRespMsgAgent().regBroadcastReceiver(changeXBReceiver, "com.torvalix.service.GpsService_BROADCAST_CHANGE_XB", "com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED", "com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED");

            // Must run after the adapter is created, since it calls setDataList on it. Its
            // DbException is caught by the outer catch.
            initData();

            // Sets the initial overlay state from the connection state. When already connected,
            // showGPSLoading(false) also unregisters receiveGPSReceiver immediately after it was
            // registered above.
            if (ComService.getInstance().mBluetoothLeService.getConnectState() != 2) {
                String msg = getResources().getString(R.string.loading_waiting_connect);
                showGPSLoading(true, msg);
            } else {
                this.lineView.setVisibility(View.VISIBLE);
                showGPSLoading(false, "");
            }

            //加入团队
            btnJoinTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the dispatcher so the camera permission is checked or requested
                    // before joinTeam runs.
                    ConversationFragmentPermissionsDispatcher.joinTeamWithCheck(ConversationFragment.this);
                }
            });
            //新建团队
            btnCreateTeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creating a team needs no runtime permission, so createTeam is called
                    // directly.
                    createTeam();
                }
            });
        } catch (Exception e) {
            Logger.e("初始化主界面-会话列表出现异常.", e);
        }
        return chatFragment;
    }

    /**
     * Runs two endless two-second rotations about each image's centre in opposite directions: 0 to
     * 360 degrees on stateImg1 and 360 to 0 on stateImg2.
     */
    private void roate() {
        RotateAnimation ra1 = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        ra1.setDuration(2000);
        ra1.setRepeatCount(Animation.INFINITE);
        stateImg1.startAnimation(ra1);
        RotateAnimation ra2 = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        ra2.setRepeatCount(Animation.INFINITE);
        ra2.setDuration(2000);
        stateImg2.startAnimation(ra2);
    }

    /**
     * Forwards the result to the dispatcher, which then calls joinTeam or one of the two
     * camera-denied handlers below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ConversationFragmentPermissionsDispatcher.onRequestPermissionsResult(ConversationFragment.this, requestCode, grantResults);
    }

    /**
     * Called when the camera request is refused but can still be asked again; it shows the same
     * toast as the never-ask case.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void showDeniedForCamera() {
        Toast.makeText(getActivity(), R.string.conversation_frg_6, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void showNeverAskForCamera() {
        Toast.makeText(getActivity(), R.string.conversation_frg_6, Toast.LENGTH_SHORT).show();
    }


    /**
     * Runs only after the camera permission is granted. The checks run in order: a visible
     * overlay, meaning no connection, blocks first, then an existing team blocks; JoinTeamActivity
     * opens only when neither applies.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void joinTeam() {
        Intent i = new Intent();
        if (loadingView.getVisibility() != View.GONE) {
            ((AbstractActivity) getActivity()).showToastMsg(getString(R.string.conversation_frg_1));
        } else {
            if (currentTeamInfoModel != null) {
                ((AbstractActivity) getActivity()).showToastMsg(getString(R.string.conversation_frg_2));
            } else {
                i.setClass(getActivity(), JoinTeamActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Uses the same two guards as joinTeam in the same order but opens NewTeamActivity, and needs
     * no permission check.
     */
    private void createTeam() {
        Intent i = new Intent();
        if (loadingView.getVisibility() != View.GONE) {
            ((AbstractActivity) getActivity()).showToastMsg(getString(R.string.conversation_frg_1));
        } else {
            if (currentTeamInfoModel != null) {
                ((AbstractActivity) getActivity()).showToastMsg(getString(R.string.conversation_frg_2));
            } else {
                i.setClass(getActivity(), NewTeamActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Builds a drop-down menu from the teamOperData string array and anchors it below v. Position
     * 0 creates a team, 1 joins one through the permission check, and 2 opens team info.
     */
    public void showMenuOnClick(final View v) {

        String[] items = getActivity().getResources().getStringArray(R.array.teamOperData);
        int[] imgRes = null;
        boolean[] isCheckBox = {false, false, false};
        popMenu = new PopMenu(getActivity(), items, imgRes, isCheckBox,
                190, new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                try {
                    Intent i = new Intent();
                    if (position == 0) {
                        createTeam();
                    } else if (position == 1) {
                        ConversationFragmentPermissionsDispatcher.joinTeamWithCheck(ConversationFragment.this);
                    } else if (position == 2) {
                        // Team info needs a teamNo from the current team, so with none the handler
                        // shows a toast and returns.
                        if (currentTeamInfoModel == null) {
                            ((AbstractActivity) getActivity()).showToastMsg(getString(R.string.conversation_frg_3));
                            return;
                        }
                        i.setClass(getActivity(), TeamInfoActivity.class);
                        i.putExtra("teamNo", currentTeamInfoModel.getTeamNo());
                    }


                    startActivity(i);
                } catch (Exception e) {
                    Logger.e("聊天首页面弹出菜单出现异常.", e);
                }
                // Reached after normal handling and also after a caught exception.
                popMenu.dismiss();
            }
        }, new View.OnClickListener[]{null, null, null}, new boolean[]{false, false, false});
        popMenu.showAsDropDown(v);
    }

    /**
     * 显示或隐藏等待连接的提示
     */
    public void showGPSLoading(boolean isShow, String msg) {
        // Receivers can call this before onMyCreateView has found these views, or after setup
        // failed part way, so it does nothing in that case.
        if (this.loadingView == null || this.lineView == null)
            return;
        if (isShow) {
            loadingView.setVisibility(View.VISIBLE);
            this.loadingMsg.setText(msg);
            this.lineView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            this.loadingMsg.setText(msg);
            this.lineView.setVisibility(View.VISIBLE);
            // Hiding the overlay also stops location broadcasts. A later GATT disconnect registers
            // the receiver again before showing the overlay.
            getRespMsgAgent().unRegBroadcastReceiver(receiveGPSReceiver);
        }
    }

    /**
     * 初始化会话
     */
    private void initData() throws DbException {
        // A null result means no current team, which lets createTeam and joinTeam go ahead once
        // the overlay is hidden.
        currentTeamInfoModel = this.teamInfoDbHelper.getCurrentTeamInfo(AppConstant.getCurrentUserId());
        List<ChatModel> chatmodels = this.chatDbHelper.getAllLatestChatListOfCurrentLoginUser(AppConstant.getCurrentUserId());
        // Replaces the adapter's whole list. The reload broadcast reruns this method to pick up
        // database changes.
        conversationAdapter.setDataList(chatmodels);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds on every resume; onDestroy unbinds.
        getReqMsgAgent().bindMessageService();
        Logger.d("刷新队伍会话列表...");
        // Only redraws the rows with the data already held by the adapter; it does not query the
        // database again.
        conversationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The null checks cover the case where onMyCreateView threw before creating the receivers.
        super.onDestroy();
        getReqMsgAgent().unBindMessageService();
        // 注销广播事件
        if (reloadConversationsReceiver != null)
            getRespMsgAgent().unRegBroadcastReceiver(reloadConversationsReceiver);
        if (refreshUnReaderMsgReceiver != null)
            getRespMsgAgent().unRegBroadcastReceiver(refreshUnReaderMsgReceiver);
        getRespMsgAgent().unRegBroadcastReceiver(changeXBReceiver);
    }

    /**
     * Re-reads both the current team and the conversation list from the database when the reload
     * action arrives. Errors, including DbException, are logged rather than thrown.
     */
    public class ReloadConversationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (intent != null) {
                    final String action = intent.getAction();
                    if ("com.torvalix.services.RESPONSE_RELOAD_CONVERSATION_LIST".equals(action)) {
                        initData();
                    }
                }
            } catch (Exception e) {
                Logger.e("刷新会话列表时出现异常.", e);
            }
        }
    }

    /**
     * Matches the two location actions without case sensitivity; any exception is logged.
     */
    public class ReceiveGPSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (intent != null) {
                    final String action = intent.getAction();
                    if ("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE_TEMP".equalsIgnoreCase(action)) {
                    } else if ("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE".equalsIgnoreCase(action)) {
                    }

                }
            } catch (Exception e) {
                Logger.e("接收GPS信息时出现异常.", e);
            }
        }
    }

    /**
     * Handles three actions: a beacon change, a GATT disconnect and a GATT connect. Exceptions are
     * logged so the receiver never throws.
     */
    public class ChangeXBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    final String action = intent.getAction();
                    if ("com.torvalix.service.GpsService_BROADCAST_CHANGE_XB".equalsIgnoreCase(action)) {
                        Logger.d("更换信标...");
                        // The warning dialog appears only when at least one conversation is
                        // listed. The overlay is then hidden either way.
                        if (conversationAdapter.getCount() != 0) {
                            DialogUtil.showDialog(getActivity(), getString(R.string.tips),
                                    getString(R.string.conversation_frg_4),
                                    false);
                        }
                        showGPSLoading(false, "");
                    } else if ("com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                        // Re-registers the GPS receiver before showing the overlay, because the
                        // previous hide removed it. While the overlay is shown, team creation and
                        // joining are blocked.
                        getRespMsgAgent().regBroadcastReceiver(receiveGPSReceiver, "com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE", "com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE_TEMP");
                        showGPSLoading(true, getResources().getString(R.string.loading_waiting_connect));
                    } else if (action.equals("com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED")) {
                        // Hiding the overlay on connect also unregisters receiveGPSReceiver again.
                        showGPSLoading(false, "");
                    }
                } catch (Exception e) {
                    Logger.e("出现异常.", e);
                }
            }
        }
    }

    /**
     * Opens the chat screen that matches the tapped row's model type. A null parent, a null item
     * or any other type does nothing.
     */
    public class ConversationOnClickListener implements OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent != null) {
                Object obj = parent.getItemAtPosition(position);
                if (obj != null) {
                    Intent i = new Intent();
                    if (obj instanceof SingleChatModel) {
                        i.setClass(getActivity(), SingleChatActivity.class);
                        SingleChatModel model = (SingleChatModel) obj;
                        // Passes the whole model under ChatModel.CLASS_KEY for the chat activity
                        // to read.
                        i.putExtra(ChatModel.CLASS_KEY, model);
                        startActivity(i);
                    } else if (obj instanceof GroupChatModel) {
                        i.setClass(getActivity(), GroupChatActivity.class);
                        GroupChatModel model = (GroupChatModel) obj;
                        i.putExtra(ChatModel.CLASS_KEY, model);
                        startActivity(i);
                    }
                }
            }
        }
    }

    /**
     * Only redraws the existing rows, unlike the reload receiver, which queries the database
     * again.
     */
    public class RefreshUnReaderMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                if (intent != null) {
                    final String action = intent.getAction();
                    if ("ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT".equals(action) || "ACTION_BROADCAST_SINGLE_UNREADER_MSG_COUNT".equals(action)) {
                        conversationAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                Logger.e("刷新会话列表时出现异常.", e);
            }
        }
    }
}
