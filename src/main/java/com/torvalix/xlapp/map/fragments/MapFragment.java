/*
 * Runs the map home screen. It shows a swappable map view, records a GPS trace and shows team
 * members, the team leader's trace and SOS alerts. onMyCreateView registers a broadcast receiver,
 * builds the views and calls initMap. initMap picks a Baidu or open-map fragment from the saved
 * map type and hooks its callbacks. Once the map has loaded and storage permission is granted,
 * onMapLoaded restores any unfinished trace and draws the saved lines and member markers. It also
 * starts two Handler loops: a one-second status refresh and a ten-second member refresh. Trace
 * state lives in static fields shared by every instance, and the active trace id is saved in
 * preferences so recording can resume after the screen is recreated.
 */
package com.torvalix.xlapp.map.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.GroupChatActivity;
import com.torvalix.xlapp.chart.activities.SingleChatActivity;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.chart.services.RequestMessageHandler;
import com.torvalix.xlapp.common.fragments.AbstractFragment;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.map.IMapActivity;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.MapLogActivity;
import com.torvalix.xlapp.map.MyOverlayItem;
import com.torvalix.xlapp.map.OnClickInterface;
import com.torvalix.xlapp.map.TraceEditActivity;
import com.torvalix.xlapp.map.TraceListActivity;
import com.torvalix.xlapp.map.UIControlInterface;
import com.torvalix.xlapp.map.baidu.MapBaiduFragment;
import com.torvalix.xlapp.map.openmap.OffLineListActivity;
import com.torvalix.xlapp.map.openmap.OpenMapFragment;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.service.MapTraceService;
import com.torvalix.xlapp.user.activity.DeviceManageActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.DensityUtil;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.view.CustomNavBar;
import com.torvalix.xlapp.view.PopMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * 地图首页
 */
@RuntimePermissions
public class MapFragment extends AbstractFragment {
    private static final String TAG = "MapFragment";

    private View view;

    /**
     * The active map implementation, replaced each time initMap runs. Every drawing, centering and
     * marker call goes through it, so the handler, the receiver and onResume check it for null
     * first.
     */
    private IMapActivity fragment;

    /**
     * Static recording state: normal means no trace, start means recording, pause means stopped
     * but not finished. beginTrace, start and StopLine move it, and updateState maps it to the
     * buttons.
     */
    public static STATE_CODE mState = STATE_CODE.normal; // 状态编码，正常
    /**
     * Running trace distance in meters. start adds to it when resuming an old trace, loadTrace
     * restores it from the main row, and StopLine writes it back as a truncated integer string.
     */
    public static double mMi = 0; // 总程
    /**
     * Refreshed every second from fragment.getLineCount by handler message 0; release sets it back
     * to 0.
     */
    public static int mLineCount = 0; // 脚印

    /**
     * Main-table key of the trace being recorded or edited; -1 means none. It is mirrored into the
     * MapConstants.P_TRACE_LINE_ID preference so onMapLoaded can restart MapTraceService for the
     * same trace.
     */
    public static int mTraceDbId = -1; // 起点即main表主键

    public enum STATE_CODE {
        normal, start, pause
    }

    /**
     * Read from the P_MAP_TYPE preference in initMap. Result 104 compares it with the newly chosen
     * type to decide whether the map fragment has to be rebuilt.
     */
    private IMapActivity.MapType mMapType;

    /**
     * 已经加载的线路ID
     */
    private ArrayList<Integer> mIds = new ArrayList<>();
    /**
     * 存储队员覆盖物
     */
    private Map<Integer, Object> mMemberMarkers = new HashMap<>();

    /**
     * Makes the first location broadcast center the map once; later fixes leave the view where the
     * user put it.
     */
    private boolean isFirstLoc = false; // 是否第一次获取位置
    private boolean showNickName = true;            // 是否显示昵称
    /**
     * Set once the leader trace has been drawn, so repeated showLeaderTrace(true) calls from
     * onResume do not draw the same line again.
     */
    private boolean leaderTraceShown = false;
    /**
     * Three message kinds share this handler: 0 is the one-second status loop, 1 centers the map
     * on msg.obj, and 2 is the ten-second member-marker loop. Loops 0 and 2 re-post themselves,
     * and release removes all three.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The next tick is queued before any work. A null map fragment then cancels
                    // it, so the loop stops instead of polling a map that is gone.
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    // 定时更新采样点数目
                    if (fragment == null) {
                        mHandler.removeMessages(0);
                        Logger.w("mHandler fragment is null..error.");
                    } else {
                        mLineCount = fragment.getLineCount();
                        updateInfo();
                    }
                    break;
                case 1: {
                    LatLng p = (LatLng) msg.obj;
                    if (p != null) {
                        // Only non-null points are passed on, so a message without a LatLng leaves
                        // the map center unchanged.
                        fragment.setCenter(p);
                    }
                    break;
                }
                case 2: // loadMemberSite
                    // Re-posting keeps member markers refreshing every ten seconds after the first
                    // member-location broadcast. The receiver posts message 2 only when none is
                    // pending, so repeated broadcasts never start a second loop.
                    mHandler.sendEmptyMessageDelayed(2, 10000);
                    loadMemberSite();
                    fragment.invalidate();
                    break;
            }
        }
    };
    /**
     * Last stored point of the main trace, taken from loadTrace. start(false, ...) measures from
     * it to the current position so the gap between sessions is counted in mMi.
     */
    private LatLng lineLastPoint;
    /**
     * Start of the current recording, set by reset for a new trace or parsed from the main row;
     * updateInfo shows elapsed time from it.
     */
    private Date mBeginTime;

    /**
     * Footprint waiting for its editor result: onClickAddSite fills it and request 100 saves it
     * and then clears it.
     */
    private MyOverlayItem mMarkItem;
    private SharedPreferences settings;
    private boolean isShowLeaderTrace;
    /**
     * Last SOS alert received. onClickMarker reads it to fill the popup when the SOS marker is
     * tapped.
     */
    private SOSMessageModel sosModel;
    /**
     * Used as both id and mid of the SOS marker. loadMemberSite only places markers for mid > 0,
     * so member markers never take this id.
     */
    private static final int SOS_U_ID = -100;
    /**
     * Preference holding the chosen destination as "lat,lon,alt,content", or an empty string once
     * it is cleared.
     */
    private static final String P_TARGET_POSITION = "P_TARGET_POSITION";
    /**
     * Registered in onMyCreateView and unregistered in release. Every action is ignored while
     * there is no map fragment, because each branch that draws needs it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (fragment == null) {
                Logger.w("fragment is null, exit!");
                return;
            }
            switch (action) {
                case "com.leduoworks.gpstoolbox.service.MapTraceService_Broadcast":
                    // Sample broadcasts only extend the line while recording. In pause they are
                    // dropped, so no line is drawn for the paused stretch.
                    if (mState == STATE_CODE.start) {
                        fragment.addLinePoint(fragment.getMainPoint(), mTraceDbId);
                    }
                    break;
                case "com.torvalix.service.GpsService_MEMBER_LOC_CHANGE":
                    // Starts the member refresh loop on demand; an already queued message 2 means
                    // the loop is running.
                    if (!mHandler.hasMessages(2)) {
                        mHandler.sendEmptyMessage(2);
                    }
                    break;
                case "com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE":
                    if (!isFirstLoc) {
                        isFirstLoc = true;
                        fragment.setCenter(fragment.getMainPoint());
                    }
                    break;
                case "com.torvalix.ComService.ACTION_SOS_ALERT": {
                    // A true or missing state draws the SOS marker at the alert's coordinates with
                    // style 6. False redraws the same id with style 2 or 0, chosen from the team
                    // name equal to "2", and sets no coordinates.
                    boolean state = intent.getBooleanExtra("state", true);
                    if (state) {
                        sosModel = (SOSMessageModel) intent.getSerializableExtra("sosModel");
                        MyOverlayItem item = new MyOverlayItem();
                        item.content = sosModel.getNickname();
                        item.lat = sosModel.getLatitude();
                        item.lon = sosModel.getLongitude();
                        item.mid = SOS_U_ID;
                        item.markerStyle = 6;
                        item.id = SOS_U_ID;
                        fragment.sosMarker(item);
                    } else {
                        sosModel = (SOSMessageModel) intent.getSerializableExtra("sosModel");
                        MyOverlayItem item = new MyOverlayItem();
                        item.content = sosModel.getNickname();
                        if (sosModel.getTeamName().equals("2")) {
                            item.markerStyle = 2;
                        } else {
                            item.markerStyle = 0;
                        }
                        item.mid = SOS_U_ID;
                        item.id = SOS_U_ID;
                        fragment.sosMarker(item);
                    }
                    break;
                }
                // No action here; the leader trace is extended in loadMemberSite instead.
                case "com.torvalix.service.GpsService_TEAMLEADER_LOC_CHANGE": // 队长位置
                    break;
                case "ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT": {
                    int count = intent.getIntExtra("count", 0);
                    Logger.d("群聊未读消息数量=" + count);
                    // Counts below one hide the badge. Locale.ROOT keeps the digits ASCII whatever
                    // the device language.
                    if (count < 1) {
                        txtMessageCount.setVisibility(View.GONE);
                    } else {
                        txtMessageCount.setVisibility(View.VISIBLE);
                        txtMessageCount.setText(String.format(Locale.ROOT, "%d", count));
                    }

                    break;
                }
                case "com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED": {
                    changeBluetoothState(true);
                    Logger.d("蓝牙连接，切换图标.");
                    break;
                }
                case "com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED": {
                    changeBluetoothState(false);
                    Logger.d("蓝牙断开，切换图标.");
                    break;
                }
            }
        }
    };

    /**
     * Builds the screen in a fixed order. The receiver is registered and settings assigned before
     * initMap, because initMap reads the map type from settings and the receiver is removed again
     * in release.
     */
    @Override
    public View onMyCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.fragment_map, null);

        titleBar = (CustomNavBar) view.findViewById(R.id.titleBar);
        titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_IMAGE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuOnClick(v);
            }
        });
        titleBar.setRightText(" ");

        // With no Bluetooth service, or any connect state other than 2, the title bar shows the
        // disconnected icon until a GATT broadcast changes it.
        BluetoothLeService mBluetoothLeService = ComService.getInstance().mBluetoothLeService;
        if (mBluetoothLeService != null && mBluetoothLeService.getConnectState() == 2) {
            changeBluetoothState(true);
        } else {
            changeBluetoothState(false);
        }
        titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_TEXT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DeviceManageActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.e("发送SOS消息失败.", e);
                }
            }
        });


        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.leduoworks.gpstoolbox.service.MapTraceService_Broadcast");
        myIntentFilter.addAction("com.torvalix.service.GpsService_TEAMLEADER_LOC_CHANGE");
        myIntentFilter.addAction("com.torvalix.service.GpsService_MEMBER_LOC_CHANGE");
        myIntentFilter.addAction("com.torvalix.ComService.ACTION_SOS_ALERT");
        myIntentFilter.addAction("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE");
        myIntentFilter.addAction("ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT");
        myIntentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED");
        myIntentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED");
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);

        initView();
        initMap(null, true);
        initMemberListen();
        // Read here and re-applied in onResume through showLeaderTrace, which draws the leader
        // line once the map exists.
        isShowLeaderTrace = settings.getBoolean(MapConstants.P_SHOW_LEADER_TRACE, false);
        return view;
    }

    /**
     * Swaps the icon on the title bar's right text. setBounds is needed because
     * setCompoundDrawables uses the drawable's own bounds, and without them the icon would have
     * zero size and not show.
     */
    private void changeBluetoothState(boolean b) {
        Drawable drawable;
        if (!b) {
            drawable = getResources().getDrawable(R.drawable.ic_bluetooth);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_bluetooth_conn);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        titleBar.getRightTextView().setCompoundDrawables(drawable, null, null, null);
    }

    private CustomNavBar titleBar;

    private View layoutInfo, layTop2;

    private View btnBegin, btnPause, btnStop;

    private TextView txtNumber, txtTime, txtLoc, txtMessageCount, txtMi;

    private ImageView ivState;

    /**
     * Binds the trace panel, status texts and buttons. Begin and pause share beginTrace, which
     * decides from mState whether to start, pause or resume.
     */
    private void initView() {
        layoutInfo = view.findViewById(R.id.rlayoutButtom);
        layTop2 = view.findViewById(R.id.layTop2);
        btnBegin = view.findViewById(R.id.btnBegin);
        btnPause = view.findViewById(R.id.btnPause);
        btnStop = view.findViewById(R.id.btnStop);
        txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        txtTime = (TextView) view.findViewById(R.id.txtTime);
        LinearLayout layTop1 = (LinearLayout) view.findViewById(R.id.layTop1);
        // A long press on the top status bar opens MapLogActivity; it returns true so no normal
        // click follows.
        layTop1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                startActivity(new Intent(getActivity(), MapLogActivity.class));
                return true;
            }
        });
        txtLoc = (TextView) view.findViewById(R.id.txtLoc);
        txtMi = (TextView) view.findViewById(R.id.txtMi);
        txtMessageCount = (TextView) view.findViewById(R.id.txtMessageCount);
        View btnOpenGroupChat = view.findViewById(R.id.btnOpenGroupChat);

        ivState = (ImageView) view.findViewById(R.id.ivState);

        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTrace(v);
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTrace(v);
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTrace(v);
            }
        });
        view.findViewById(R.id.btnList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListClick(v);
            }
        });

        // The toast shows both when openGroupChatActivity returns false and when it throws, since
        // ret stays false in both cases.
        btnOpenGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean ret = false;
                try {
                    ret = GroupChatActivity.openGroupChatActivity(getActivity());
                } catch (Exception e) {
                    Logger.e("打开群聊失败", e);
                }
                if (!ret) {
                    Toast.makeText(getActivity(), R.string.map_fragment_1, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        MapFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Creates a new map fragment for the saved map type and places it into R.id.fragment1,
     * replacing the old one. Member markers are cleared because their handles belong to the old
     * fragment. An unknown stored type name makes MapType.valueOf throw IllegalArgumentException.
     * The center goes through getLocalLatLng with zoom 0, and every map callback is wired back to
     * this class.
     */
    public void initMap(LatLng center, boolean isLocLast) {
        Logger.d("initMap...");
        int zoom = 0;
        String mapName = settings.getString("P_MAP_TYPE", IMapActivity.MapType.GoogleSatellite.name());
        mMapType = IMapActivity.MapType.valueOf(mapName);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        mMemberMarkers.clear(); // 队员覆盖物属于旧的地图片段
        if (mMapType == IMapActivity.MapType.Baidu || mMapType == IMapActivity.MapType.BaiduSatellite) {
            fragment = new MapBaiduFragment(mMapType);
        } else {
            fragment = OpenMapFragment.newInstance(mMapType);
        }

        fragment.setActivityType(1);

        fragment.initMap(true, fragment.getLocalLatLng(center), zoom);
        // commitAllowingStateLoss lets this run from onActivityResult (request 104) even after the
        // state is saved, where a plain commit would throw.
        fragmentManager.beginTransaction().replace(R.id.fragment1, (Fragment) fragment).commitAllowingStateLoss();
        fragment.setOnClickMap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLayoutInfo();
            }
        });

        fragment.setOnMapLongClick(new OnClickInterface() {
            @Override
            public void onClick(MyOverlayItem item, int index) {
                Logger.d("覆盖长按方法");
            }
        });

        fragment.setOnClickMarker(new OnClickInterface() {
            @Override
            public void onClick(MyOverlayItem item, int index) {
                onClickMarker(item, index);
            }
        });

        // Map-loaded is routed through MapFragmentPermissionsDispatcher, so onMapLoaded runs only
        // once WRITE_EXTERNAL_STORAGE is granted. A refusal ends in the toast handlers below.
        fragment.setOnMapLoaded(new OnClickInterface() {
            @Override
            public void onClick(MyOverlayItem item, int index) {
                MapFragmentPermissionsDispatcher.onMapLoadedWithCheck(MapFragment.this, item, index);
            }
        });

        fragment.setOnUIControls(new UIControlInterface() {

            @Override
            public void onClick(MyOverlayItem item, int type) {
                View lay = view.findViewById(R.id.layButtomControl);
                // Type 0 hides the bottom control bar; any other value shows it.
                if (type == 0) {
                    lay.setVisibility(View.GONE);
                } else {
                    lay.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 存储权限被拒绝后
     */
    @OnPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE")
    public void showDeniedForCamera() {
        Toast.makeText(getActivity(), R.string.map_fragment_27, Toast.LENGTH_SHORT).show();
    }

    /**
     * 权限被从“以后不再询问”后
     */
    @OnNeverAskAgain("android.permission.WRITE_EXTERNAL_STORAGE")
    public void showNeverAskForCamera() {
        Toast.makeText(getActivity(), R.string.map_fragment_27, Toast.LENGTH_SHORT).show();
    }

    /**
     * WRITE_EXTERNAL_STORAGE需要的权限
     *
     * @param item  item
     * @param index index
     */
    @NeedsPermission("android.permission.WRITE_EXTERNAL_STORAGE")
    public void onMapLoaded(MyOverlayItem item, int index) {
        Logger.d("fragment.setOnMapLoaded(new OnClickInterface() onClick....");
        // 没有正常退出或者关闭GPS，重新读取之前采样线路
        int tempTraceId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(MapConstants.P_TRACE_LINE_ID, -1);
        if (tempTraceId != -1) {
            mTraceDbId = tempTraceId;
            mState = STATE_CODE.start;
            Intent intent = new Intent();
            intent.setClass(getActivity(), MapTraceService.class);
            intent.putExtra("id", mTraceDbId);
            getActivity().startService(intent);
            fragment.setLocationModeIsFollowing(true);
        }

        Intent data = getActivity().getIntent();
        Logger.d("mTraceDbId=" + mTraceDbId);
        if (mTraceDbId != -1) {
            loadTrace(mTraceDbId);
        }

        if (data != null && data.getIntegerArrayListExtra("ids") != null) {
            ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
            loadTrace(ids);
        }

        loadTrace(loadTraceIds());

        loadMemberSite();

        mHandler.sendEmptyMessageDelayed(0, 100);
        updateState();
    }

    /**
     * Only markers with a non-negative style open the popup, so the start (-1) and end (-2)
     * markers do nothing. The SOS marker shows its coordinates rounded to six places and hides the
     * send button. A member marker shows nickname, gender and age from the member table, or an
     * unknown title when no row is found. Only DbException is caught; other failures propagate.
     */
    private void onClickMarker(MyOverlayItem item, int index) {
        Logger.d("marker inexe=" + index + ",item.mid=" + item.mid + ",item.markerStyle=" + item.markerStyle);
        if (item.markerStyle >= 0) {
            ImageView ivPhoto = (ImageView) layoutInfo.findViewById(R.id.imgPhoto);
            TextView popTitle = (TextView) layoutInfo.findViewById(R.id.popTitle);
            TextView popData = (TextView) layoutInfo.findViewById(R.id.popData);
            TextView popTime = (TextView) layoutInfo.findViewById(R.id.popTime);
            TextView popLen = (TextView) layoutInfo.findViewById(R.id.popLen);
            Button popSend = (Button) layoutInfo.findViewById(R.id.btnSend);

            // Set again on every tap so it acts on the marker just tapped. It resolves the
            // member's uid from the marker's member number, then the team records of that member
            // and of the current user. Single chat opens only when both records exist; otherwise
            // nothing happens.
            popSend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        MemberInfoDBHelper memberInfoDBHelper = new MemberInfoDBHelper(getActivity());
                        String uid = memberInfoDBHelper.getUidOfMemberByMemberNo("" + item.mid);
                        TeamToMemberModel toTeamToMemberModel = memberInfoDBHelper.getTeamToMemberByUid(uid);
                        TeamToMemberModel fromTeamToMemberModel = memberInfoDBHelper.getTeamToMemberByUid(AppConstant.getCurrentUserId());
                        if (toTeamToMemberModel != null && fromTeamToMemberModel != null) {
                            // 获取单聊信息
                            String fromUid = fromTeamToMemberModel.getUid();
                            String fromMemberNo = fromTeamToMemberModel.getMemberNo();
                            String toUid = toTeamToMemberModel.getUid();
                            String toMemberNo = toTeamToMemberModel.getMemberNo();
                            String teamNo = toTeamToMemberModel.getTeamNo();

                            Intent i = new Intent();
                            i.setClass(getActivity(), SingleChatActivity.class);
                            SingleChatModel scm = new SingleChatModel();
                            scm.setTeamNo(teamNo);
                            scm.setFromMemberNo(fromMemberNo);
                            scm.setFromUid(fromUid);
                            scm.setToMemberNo(toMemberNo);
                            scm.setToUid(toUid);
                            i.putExtra(ChatModel.CLASS_KEY, scm);

                            startActivity(i);
                        }
                    } catch (Exception e) {
                        Logger.e("点击个人信息进行发送消息时,出现异常.", e);
                    }
                }
            });

            try {
                if (item.mid == SOS_U_ID && sosModel != null) {
                    ivPhoto.setImageResource(R.drawable.chat_sos_msg);
                    popTitle.setText(getString(R.string.sos_site));
                    popData.setText("Lat:" + StringTools.nround(sosModel.getLatitude(), 6));
                    popTime.setText("Lon:" + StringTools.nround(sosModel.getLongitude(), 6));
                    popSend.setVisibility(View.GONE);
                } else {
                    MemberInfoDBHelper mbd = new MemberInfoDBHelper(getActivity());
                    MemberInfoModel mim = mbd.getMemberByMemberNo("" + item.mid);
                    Logger.d("setOnClickMarker item.mid=" + item.mid + ",mim=" + mim);
                    if (mim != null) {
                        popTitle.setText(mim.getNickname());
                        // An age stored as "-1" is shown as the placeholder string
                        // memberinfo_activity_2 instead of a number.
                        popData.setText(getString(R.string.gender) + mim.getGender() + "  " + getString(R.string.age) +
                                (mim.getAge().equals("-1") ? getString(R.string.memberinfo_activity_2) : mim.getAge()));

                        ImageUtils.getInstance(getActivity()).displayMemberHeaderPic(ivPhoto, mim.getMemberLogoFullName());
                    } else {
                        popTitle.setText(getString(R.string.unknown));
                        popData.setText("");
                    }
                    popTime.setText(item.time);
                    popSend.setVisibility(View.VISIBLE);
                }

                String smi = "";
                // Distance is Location.distanceTo in meters, truncated to an int, so 152.9 shows
                // as 152. Without a GPS fix the line stays empty.
                if (GpsService.location != null) {
                    Location p2 = new Location("gps");
                    p2.setLatitude(item.lat);
                    p2.setLongitude(item.lon);
                    float mi = GpsService.location.distanceTo(p2);
                    Logger.d("p1=" + GpsService.location);
                    Logger.d("p2=" + p2);
                    Logger.d("mi" + mi);
                    smi = getString(R.string.site_length) + (int) mi + " m";
                }

                popLen.setText(smi);
                openLayoutInfo();
            } catch (DbException e) {
                Logger.e("根据用户编号查询当前资料错误.", e);
            }
        }
    }

    /**
     * 加载成员位置
     */
    protected void loadMemberSite() {
        Logger.d("loadMemberSite...");
        if (!settings.getBoolean(MapConstants.P_SHOW_MEMBER_SITE, true)) {
            // 如果在设置中不显示成员位置，直接退出
            Logger.d("P_SHOW_MEMBER_SITE = false exit...");
            return;
        }
        TraceDBHelper db = new TraceDBHelper(getActivity());

        List<MyOverlayItem> list = db.queryMember();
        for (MyOverlayItem item : list) {
            if (item.mid == ComService.getInstance().getTeamLeaderNO()) {
                if (settings.getBoolean(MapConstants.P_SHOW_LEADER_TRACE, false)) {
                    if (item.mid != ComService.getInstance().getCurrentNO()) {
                        LatLng teamLeaderLatLng = fragment.getLocalLatLng(item.latLng);
                        fragment.addLinePoint(teamLeaderLatLng, MapConstants.LEADER_TRACE_ID);
                        Logger.d("更新队长轨迹 lat=" + teamLeaderLatLng.latitude + ", lon=" + teamLeaderLatLng.longitude);
                    }
                }
            }

            try {
                // 更新昵称
                MemberInfoDBHelper mdb = new MemberInfoDBHelper(getActivity());
                MemberInfoModel md = mdb.getMemberByMemberNo("" + item.mid);
                // The `continue` skips marker placement too, so a member appears only once a
                // nickname is known.
                if (md == null || md.getNickname().equals("")) {
                    Logger.d("没有用户资料item.mid=" + item.mid);
                    continue;
                } else {
                    db.updateMemberForMid(item.mid, md.getNickname());
                    item.content = md.getNickname();
                    Logger.d("更新队员昵称 item.mid=" + item.mid + ", nickname=" + md.getNickname());
                }
            } catch (Exception e) {
                Logger.e("查询更新成员昵称错误.", e);
            }

            if (item.mid != ComService.getInstance().getCurrentNO() && item.mid > 0) {
                Object mitem = mMemberMarkers.get(item.mid);
                // The first refresh creates a marker and keeps its handle; later refreshes move
                // the same marker instead of adding another.
                if (mitem == null) {
                    mMemberMarkers.put(item.mid, fragment.addMarker(item));
                } else {
                    fragment.updateMarker(mitem, item);
                }
            }
        }
        db.close();
        fragment.showMarkersName(showNickName);
    }

    /**
     * 初始监听队员变化情况
     */
    private void initMemberListen() {
        final ComService com = ComService.getInstance();
        com.regExitTeam(new ComService.ExitTeamCallBack() {
            @Override
            public void onResult(boolean result, int targetId) {
                if (targetId == com.getCurrentNO()) {
                    delMemberSite();
                    RequestMessageHandler.clearAllUnReaderMsgCount();
                } else {
                    delMemberSite(targetId);
                }
            }
        });
        com.regRemoveUser(new ComService.ExitTeamCallBack() {
            @Override
            public void onResult(boolean result, int targetId) {
                if (targetId == com.getCurrentNO()) {
                    delMemberSite();
                    RequestMessageHandler.clearAllUnReaderMsgCount();
                } else {
                    delMemberSite(targetId);
                }
            }
        });
        com.regDissolveTeam(new ComService.CallBack() {
            @Override
            public void onResult(boolean result) {
                delMemberSite();
                RequestMessageHandler.clearAllUnReaderMsgCount();
            }
        });
    }

    /**
     * Clears the member-point table, every marker on the map, the handle map and the leader trace
     * line; any failure is only logged.
     */
    private void delMemberSite() {
        try {
            TraceDBHelper db = new TraceDBHelper(getActivity());
            db.deleteMemeberPoint();
            db.close();
            fragment.removeMarkerAll();
            mMemberMarkers.clear();
            fragment.removeLine(MapConstants.LEADER_TRACE_ID);
        } catch (Exception e) {
            Logger.e("", e);
        }
    }

    /**
     * Removes one member's stored point and marker. The marker handle is whatever mMemberMarkers
     * holds, which is null for a member that never got a marker.
     */
    private void delMemberSite(int memberId) {
        try {
            TraceDBHelper db = new TraceDBHelper(getActivity());
            db.delMemberForMid(memberId);
            db.close();
            Object marker = mMemberMarkers.get(memberId);
            fragment.removeMarker(marker);
            mMemberMarkers.remove(memberId);
        } catch (Exception e) {
            Logger.e("删除队员坐标异常", e);
        }
    }

    private PopMenu popMenu;

    /**
     * 弹出菜单
     *
     * @param v
     */
    public void showMenuOnClick(View v) {
        boolean showTeamSite = settings.getBoolean(MapConstants.P_SHOW_MEMBER_SITE, true);
        Logger.d("showLeaderTrace=" + isShowLeaderTrace + ", showTeamSite=" + showTeamSite);
        String[] items = {getString(R.string.map_fragment_2), getString(R.string.map_fragment_3), getString(R.string.map_fragment_4), getString(R.string.map_fragment_5)};
        int[] imgRes = null;
        boolean[] isCheckBox = {true, true, true, false};
        // 轨迹,显示队员位置，显示昵称,离线地图
        boolean[] checkBoxValus = {isShowLeaderTrace, showTeamSite, showNickName, false};
        popMenu = new PopMenu(getActivity(), items, imgRes, isCheckBox, 190, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        showLeaderTrace(!isShowLeaderTrace);
                        break;
                    case 1:
                        showTeamSite(!showTeamSite);
                        break;
                    case 2:
                        if (fragment != null) {
                            fragment.showMarkersName(!showNickName);
                            showNickName = !showNickName;
                        }
                        break;
                    case 3:
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OffLineListActivity.class);
                        // The offline list gets the current map type name so it can list maps of
                        // that type.
                        intent.putExtra("mapType", mMapType.name());
                        startActivity(intent);
                        break;
                }

                popMenu.dismiss();
            }

        }, new View.OnClickListener[]{
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLeaderTrace(!isShowLeaderTrace);
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTeamSite(!showTeamSite);
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (fragment != null) {
                            fragment.showMarkersName(!showNickName);
                            showNickName = !showNickName;
                        }
                    }
                },
                null,
        }, checkBoxValus);


        popMenu.showAsDropDown(v);
    }

    /**
     * Persists the option and shows or hides the leader line. A repeated request to show returns
     * at once while the line is already drawn. The stored leader points are drawn without the
     * first one, and only when there are at least two: five stored points draw the four at indices
     * 1 to 4.
     */
    private void showLeaderTrace(boolean b) {
        if (leaderTraceShown && b) return;
        settings.edit().putBoolean(MapConstants.P_SHOW_LEADER_TRACE, b).apply();
        isShowLeaderTrace = b;
        leaderTraceShown = b;
        Logger.d("showLeaderTrace b=" + b);

        if (fragment != null) {
            if (b) {
                TraceDBHelper db = new TraceDBHelper(getActivity());
                List<MyOverlayItem> list = db.getPointByMainId(MapConstants.LEADER_TRACE_ID);
                db.close();
                if (list.size() > 1) {
                    fragment.setLinePoints(list.subList(1, list.size()), MapConstants.LEADER_TRACE_ID, false, false);
                }
            } else {
                fragment.removeLine(MapConstants.LEADER_TRACE_ID);
            }
        }
    }

    /**
     * Persists the member-display option, then either reloads all markers or removes them and
     * forgets their handles, so the next load creates fresh markers.
     */
    private void showTeamSite(boolean b) {
        settings.edit().putBoolean(MapConstants.P_SHOW_MEMBER_SITE, b).apply();

        Logger.d("showTeamSite b=" + b);

        if (fragment != null) {
            if (b) {
                loadMemberSite();
            } else {
                fragment.removeMarkerAll();
                mMemberMarkers.clear();
            }
        }
    }

    /**
     * 加载历史线路
     *
     * @param ids
     */
    public void loadTrace(ArrayList<Integer> ids) {
        Logger.d("setOnMapLoadedCallback 加载线路" + ids.size());
        for (int id : ids) {
            Logger.d("setOnMapLoadedCallback 加载历史线路id=" + id);
            if (id != 0 && id != mTraceDbId) {
                loadTrace(id);
            }
        }
    }

    /**
     * Returns mIds itself, cleared and refilled with the main rows flagged isload == 1. If the
     * database read fails, the list is returned as far as it got, which may be empty.
     */
    public ArrayList<Integer> loadTraceIds() {
        // 加载已经显示的历史线路
        try {
            TraceDBHelper db = new TraceDBHelper(getActivity());
            List<TraceMain> list = db.getMainAll();
            db.close();
            mIds.clear();
            for (TraceMain tm : list) {
                if (tm.isload == 1) {
                    mIds.add(tm.id);
                }
            }
        } catch (Exception ex) {
            Logger.e("异常", ex);
        }

        return mIds;
    }

    /**
     * Also moves the map's buttons back down to 20 dp, undoing the 120 dp that openLayoutInfo
     * sets.
     */
    protected void closeLayoutInfo() {
        // 关闭popup
        if (layoutInfo.getVisibility() == View.VISIBLE) {
            layoutInfo.setVisibility(View.GONE);
            fragment.setLayBtnsPadding(DensityUtil.dip2px(20));
        }
    }

    /**
     * The 120 dp padding lifts the map buttons above the popup.
     */
    private void openLayoutInfo() {
        layoutInfo.setVisibility(View.VISIBLE);
        fragment.setLayBtnsPadding(DensityUtil.dip2px(120));
    }


    /**
     * 添加脚印点击事件
     *
     * @param v
     */
    public void onClickAddSite(View v) {
        LatLng p = fragment.getMainPoint();
        if (GpsService.location == null || p == null) {
            Toast.makeText(getActivity(), R.string.map_fragment_6, Toast.LENGTH_LONG).show();
        } else {
            Logger.d("onClickAddSite mTraceDbId=" + mTraceDbId);
            if (mTraceDbId == -1) {
                Toast.makeText(getActivity(), R.string.map_fragment_7, Toast.LENGTH_LONG).show();
            }
            mMarkItem = new MyOverlayItem(p, "p");
            mMarkItem.lat = GpsService.location.getLatitude();
            mMarkItem.lon = GpsService.location.getLongitude();
            mMarkItem.alt = GpsService.location.getAltitude();
            mMarkItem.time = StringTools.sdf_full.format(new Date());
            mMarkItem.content = "自定义标记点";
            Logger.d("GpsService.locAddress" + GpsService.locAddress);
            Intent intent = new Intent();
            // Passes the fix as "lat,lon,alt" plus the current address for the editor to show.
            intent.putExtra("editLocation", mMarkItem.lat + "," + mMarkItem.lon + "," + mMarkItem.alt);
            intent.putExtra("name", GpsService.locAddress);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Direction 0 steps back and 1 steps forward from the index stored in the view's tag; a
     * missing tag counts as 0.
     */
    public void onClickPopPreSite(View v) {
        Integer index = (Integer) v.getTag();
        if (index == null) index = 0;
        fragment.navigateSite(0, index);
    }

    public void onClickPopNextSite(View v) {
        Integer index = (Integer) v.getTag();
        if (index == null) index = 0;
        fragment.navigateSite(1, index);
    }

    /**
     * Toggles the destination. Any marker other than the destination (id -3) becomes a new
     * destination with style 100 and a prefixed label. Tapping the destination itself removes it.
     * The result, or an empty string, is saved under P_TARGET_POSITION, then the popup closes and
     * the map redraws.
     */
    public void onClickPopSetTarget(View v) {
        MyOverlayItem item = fragment.getCurrentItem();
        Logger.d("onClickPopSetTarget item.id=" + item.id);
        String saveContent;
        if (item.id != -3) {
            MyOverlayItem mTarget = new MyOverlayItem();
            mTarget.id = -3;
            mTarget.latLng = item.latLng;
            mTarget.alt = item.alt;
            mTarget.lat = item.lat;
            mTarget.lon = item.lon;
            mTarget.markerStyle = 100;
            mTarget.tempType = 1;
            mTarget.content = "目的地：" + item.content;
            fragment.setTargetMarker(mTarget);
            saveContent = mTarget.lat + "," + mTarget.lon + "," + mTarget.alt + "," + mTarget.content;
        } else { // 取消目的地
            saveContent = "";
            fragment.removeTargetMarker();
            fragment.removeCurrent();
        }
        settings.edit().putString(P_TARGET_POSITION, saveContent).apply();
        closeLayoutInfo();
        fragment.invalidate();
    }

    public void onClickPopShowShareSite(View v) {

    }

    public void onClickDistance(View v) {
        fragment.openDistance();
    }

    /**
     * 开始追踪轨迹
     *
     * @param v
     */
    public void beginTrace(View v) {
        if (GpsService.location == null || GpsService.location.getLatitude() == 0) {
            Toast.makeText(getActivity(), R.string.map_fragment_8, Toast.LENGTH_SHORT).show();
            return;
        }

        final LatLng gp = fragment.getMainPoint();

        Logger.d("beginClick gp.getLatitudeE6()=" + gp.latitude + ", gp.getLongitudeE6()=" + gp.longitude);

        switch (mState) {
            case start: // 需要暂停
                mState = STATE_CODE.pause;
                break;
            case normal:// 开始
                if (mTraceDbId != -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.map_fragment_9);
                    String[] options = {getString(R.string.map_fragment_10), getString(R.string.map_fragment_11)};
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                start(false, gp);
                            } else {
                                start(true, gp);
                            }
                            updateState();
                        }
                    }).setNegativeButton(R.string.res_cancel, null);
                    builder.create().show();

                } else {
                    start(true, gp);
                }
                break;
            case pause: // 恢复
                mState = STATE_CODE.start;
                break;
        }
        updateState();
    }

    /**
     * Writes a start marker (style -1) into the trace. A new trace inserts a main row named
     * "default_" plus the time, resets distance, clock and line, and seeds the line with the raw
     * GPS point. Continuing adds the straight distance from lineLastPoint to the current point to
     * mMi. A database failure leaves mState unchanged, clears mTraceDbId and returns before the
     * service starts.
     */
    private void start(boolean isnew, LatLng gp) {
        MyOverlayItem startItem = new MyOverlayItem(gp, "start");
        startItem.markerStyle = -1;
        startItem.setMarker(MapConstants.getIcons(startItem.markerStyle));
        startItem.lat = GpsService.location.getLatitude();
        startItem.lon = GpsService.location.getLongitude();
        startItem.alt = GpsService.location.getAltitude();
        startItem.time = StringTools.sdf_full.format(new Date());
        startItem.content = "线路起点";

        TraceDBHelper db = new TraceDBHelper(getActivity());
        try {
            if (isnew) {
                String sd = StringTools.sdf_ymdhm.format(new Date());
                mTraceDbId = db.insertMain("default_" + sd, startItem.time); // 插入线路主表
                reset();
                fragment.addLinePoint(new LatLng(GpsService.location.getLatitude(), GpsService.location.getLongitude()), mTraceDbId);
            } else {
                if (lineLastPoint != null) {
                    // Example: a saved last point 250 m from here adds 250 to mMi, so the distance
                    // covered while not recording is counted as a straight hop.
                    mMi += DistanceUtil.getDistance(gp, lineLastPoint);
                    fragment.addLinePoint(fragment.getMainPoint(), mTraceDbId);
                }
            }
            Logger.d("traceDbId=" + mTraceDbId);
            db.insertPoint(mTraceDbId, startItem);
        } catch (Exception ex) {
            Logger.d("save db error.", ex);
            Toast.makeText(getActivity(), R.string.map_fragment_12, Toast.LENGTH_LONG).show();
            mTraceDbId = -1;
            return;
        } finally {
            db.close();
        }

        mState = STATE_CODE.start;
        fragment.addLineMarker(mTraceDbId, startItem);
        // 启动采样并显示提示信息
        Intent intent = new Intent();
        intent.setClass(getActivity(), MapTraceService.class);
        intent.putExtra("id", mTraceDbId);
        getActivity().startService(intent);
        fragment.setCenter(gp);
        // commit writes synchronously, so the id is on disk before recording goes on; onMapLoaded
        // reads it to resume after the screen is recreated.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(MapConstants.P_TRACE_LINE_ID, mTraceDbId).commit();
        Toast.makeText(getActivity(), R.string.map_fragment_13, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.map_fragment_28, Toast.LENGTH_SHORT).show();
            }
        }, 1000);
    }

    /**
     * Only for a new trace: zero distance, start the clock now and let the map fragment reset its
     * line.
     */
    private void reset() {
        mMi = 0;
        mBeginTime = new Date();
        fragment.resetLine(true);
    }

    /**
     * 停止录制轨迹，显示编辑界面
     *
     * @param v
     */
    public void stopTrace(View v) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MapTraceService.class);
        getActivity().stopService(intent);
        new StopLine().execute();
    }

    /**
     * Finishes the trace behind a progress dialog. The background step saves only when a trace is
     * active and has an id, and returns true when there was nothing to save. onPostExecute always
     * returns to normal state and clears the saved trace id.
     */
    class StopLine extends AsyncTask<Void, String, Boolean> {
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.map_fragment_14));
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = true;
            // 如果在追踪，则停止并记录结果
            if (mState != STATE_CODE.normal && mTraceDbId != -1) {
                TraceDBHelper db = new TraceDBHelper(getActivity());
                try {
                    LatLng p = fragment.getMainPoint();
                    MyOverlayItem stopItem = new MyOverlayItem(p, "end");
                    stopItem.setMarker(MapConstants.getIcons(-2));
                    stopItem.markerStyle = -2;
                    stopItem.lat = GpsService.location.getLatitude();
                    stopItem.lon = GpsService.location.getLongitude();
                    stopItem.alt = GpsService.location.getAltitude();
                    stopItem.time = StringTools.sdf_full.format(new Date());
                    stopItem.content = "线路终点";
                    // 更新main表并插入一个标识作为终点
                    db.updateMain(mTraceDbId, null, stopItem.time, null, "" + (int) mMi, 0, "");
                    Logger.d("traceDbId=" + mTraceDbId);
                    db.insertPoint(mTraceDbId, stopItem);
                    fragment.addLineMarker(mTraceDbId, stopItem);
                } catch (Exception ex) {
                    Logger.d("save db error.", ex);
                    ret = false;
                } finally {
                    db.close();
                }
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (pd != null) pd.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (pd != null) pd.dismiss();

            mState = STATE_CODE.normal;
            // 清除保存的采样线路ID
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(MapConstants.P_TRACE_LINE_ID, -1).commit();
            updateState();
            if (result) {
                // 跳转编辑轨迹
                if (mTraceDbId != -1) {
                    Intent intent = new Intent();
                    intent.putExtra("id", mTraceDbId);
                    intent.setClass(getActivity(), TraceEditActivity.class);
                    intent.putExtra("isBackRemove", true);
                    startActivityForResult(intent, 103);
                }
                Toast.makeText(getActivity(), R.string.map_fragment_15, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.map_fragment_12, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sums the length of one trace, reading its points through the given helper.
     */
    private int sumLength(int lineId, TraceDBHelper db) {
        List<MyOverlayItem> list = db.getPointByMainId(lineId);
        return sumLength(list);
    }

    /**
     * Adds the distance between each pair of consecutive "line" points; other point types are
     * skipped without breaking the chain. Each step truncates, so segments of 10.7 m and 5.6 m
     * give 10, then 15. A null list gives 0, and a failed segment is logged and left out.
     */
    private int sumLength(List<MyOverlayItem> list) {
        int tmi;
        if (list == null) {
            tmi = 0;
        } else {
            MyOverlayItem preItem = null;
            tmi = 0;
            for (MyOverlayItem item : list) {
                if (item.pType.equals("line")) {
                    if (preItem != null) {
                        try {
                            // 二者相加
                            float[] results = new float[1];
                            Location.distanceBetween(preItem.lat, preItem.lon, item.lat, item.lon, results);
                            tmi = (int) (tmi + results[0]);
                        } catch (Exception ex) {
                            Logger.e("计算距离错误。preItem.lat=" + preItem.lat + ", preItem.lon=" + preItem.lon + ", item.lat=" + item.lat + ", item.lon=" + item.lon, ex);
                        }
                    }
                    preItem = item;
                }
            }
        }

        return tmi;
    }

    public void showListClick(View v) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), TraceListActivity.class);
        startActivityForResult(intent, 102);
    }

    /**
     * Only RESULT_OK results are handled. 100 saves a new footprint, 101 edits the selected
     * marker, 102 draws traces picked from the list, 103 follows the trace editor, 104 changes the
     * map type, and 110 updates a marker and remembers its id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d("resultCode=" + resultCode + "requestCode=" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: // 新增标记点
                    if (mMarkItem == null) {
                        Toast.makeText(getActivity(), R.string.map_fragment_19, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Without an active trace the footprint is neither saved nor drawn, and
                    // mMarkItem keeps its value.
                    if (mTraceDbId != -1) {
                        int markerStyle = data.getIntExtra("markerStyle", 0);
                        mMarkItem.content = data.getStringExtra("name");
                        mMarkItem.photoPath = data.getStringExtra("photo");
                        mMarkItem.markerStyle = markerStyle;
                        mMarkItem.marker = MapConstants.getIcons(markerStyle);
                        TraceDBHelper db = new TraceDBHelper(getActivity());
                        try {
                            db.insertPoint(mTraceDbId, mMarkItem);
                            Toast.makeText(getActivity(), "添加脚印成功！", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Logger.d("save db error.", ex);
                            Toast.makeText(getActivity(), R.string.map_fragment_12, Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            db.close();
                        }
                        fragment.addMarker(mMarkItem);
                        mMarkItem = null;
                    }
                    break;
                case 101: {
                    int index = data.getIntExtra("index", -1);
                    Logger.d("index=" + index);
                    if (index != -1) {
                        MyOverlayItem item = fragment.getCurrentItem();
                        item.content = data.getStringExtra("name");
                        // A blank name is replaced by the placeholder text, so the marker always
                        // has something to show.
                        if (item.content == null || item.content.equals("")) {
                            item.content = "点击添加备注内容";
                        }
                        item.photoPath = data.getStringExtra("photo");
                        int markerStyle = data.getIntExtra("markerStyle", 0);
                        item.markerStyle = markerStyle;
                        // The map is updated before the database; if the write fails, the map
                        // keeps the edit and an error toast is shown.
                        fragment.updateCurrent(item);

                        TraceDBHelper db = new TraceDBHelper(getActivity());
                        try {
                            db.updatePoint(item);
                            Toast.makeText(getActivity(), "标记位置已修改", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Logger.d("save db error.", ex);
                            Toast.makeText(getActivity(), "抱歉，线路数据出错，请重启应用再试！", Toast.LENGTH_LONG).show();
                            return;
                        } finally {
                            db.close();
                        }
                    }

                }
                break;
                case 102: { // 加载历史线路
                    if (data != null && data.getIntegerArrayListExtra("ids") != null) {
                        ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
                        loadTrace(ids);
                    }
                }
                break;
                case 103: // 返回后清空当前停止轨迹
                    // Tells the host activity something changed, removes the stopped trace from
                    // the map and leaves no active trace.
                    getActivity().setResult(Activity.RESULT_OK);
                    fragment.removeLine(mTraceDbId);
                    mTraceDbId = -1;
                    break;
                case 104: {// 切换地图
                    IMapActivity.MapType nowMapType = IMapActivity.MapType.valueOf(data.getStringExtra("P_MAP_TYPE"));
                    int mScaleOption = data.getIntExtra("P_MAP_SCALEOPTION", 1);
                    Logger.d("mapType=" + nowMapType.name() + ", scaleOption=" + mScaleOption);

                    boolean isChangeFragment = false;
                    // Baidu and the other map types use different fragments. Only a change between
                    // the Baidu pair and the rest rebuilds the map through initMap, which reads
                    // the type from preferences, not from this result. A change within one family
                    // calls changeMapType.
                    switch (nowMapType) {
                        case GoogleSatellite:
                        case GoogleTerrain:
                        case GoogleMap:
                        case Mapnik:
                        case CycleMap:
                            if (mMapType == IMapActivity.MapType.Baidu || mMapType == IMapActivity.MapType.BaiduSatellite) {
                                isChangeFragment = true;
                            } else {
                                isChangeFragment = false;
                            }
                            break;
                        case Baidu:
                        case BaiduSatellite:
                            if (mMapType == IMapActivity.MapType.Baidu || mMapType == IMapActivity.MapType.BaiduSatellite) {
                                isChangeFragment = false;
                            } else {
                                isChangeFragment = true;
                            }
                            break;
                        default:
                            break;
                    }

                    if (isChangeFragment) {
                        Logger.d("starting baidu...");
                        initMap(null, false);
                    } else {
                        fragment.changeMapType(data);
                        if (data.getIntegerArrayListExtra("idList") != null) {
                            // Ids are joined and split back into strings: [3, 7] becomes "3,7,"
                            // and then {"3","7"}, since String.split drops trailing empty strings.
                            // The markers are then removed on a background thread.
                            new Thread() {
                                public void run() {
                                    ArrayList<Integer> sitelist = data.getIntegerArrayListExtra("idList");
                                    String siteIds = "";
                                    for (int id : sitelist) {
                                        siteIds += id + ",";
                                    }
                                    String[] ids = siteIds.split(",");
                                    fragment.removeMarkers(ids);
                                }
                            }.start();
                        }
                    }

                }
                break;

                case 110: { // 修改标记位置
                    int id = data.getIntExtra("id", 0);
                    Logger.d("id=" + id);
                    int markerStyle = data.getIntExtra("markerStyle", 0);
                    String imgPaths = data.getStringExtra("imgPaths");

                    MyOverlayItem item = fragment.getCurrentItem();
                    item.id = id;
                    item.markerStyle = markerStyle;
                    item.photoPath = imgPaths;
                    fragment.updateCurrent(item);
                    // 防止重复添加
                    String sites = settings.getString("site_trace_ids", "");
                    // Keeps "site_trace_ids" as a comma-ended list without repeats. With "3,12,"
                    // the id 12 matches ",12," and id 3 matches the leading "3,", so neither is
                    // added. Id 2 matches neither and gives "3,12,2,".
                    if (!sites.contains("," + id + ",") && !sites.startsWith(id + ",")) {
                        sites = sites + id + ",";
                        settings.edit().putString("site_trace_ids", sites).apply();
                    }

                }
                break;
            }
        }
    }

    /**
     * With no map fragment the host activity is closed. Otherwise the map is told to re-center
     * with no explicit point and the leader-trace option is re-applied; that is a no-op once the
     * line is already drawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume()fragment=" + fragment);
        if (fragment == null) {
            getActivity().finish();
        } else {
            fragment.setCenter(null);
            showLeaderTrace(isShowLeaderTrace);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Unregisters the receiver and stops all three handler loops. While a trace is still recording
     * or paused, the id and distance are kept so the next screen can resume. Otherwise they are
     * reset and the saved trace id is set to -1.
     */
    private void release() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        mLineCount = 0;
        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler.removeMessages(1);
            mHandler.removeMessages(2);
        }

        if (mState != STATE_CODE.normal) {
            Toast.makeText(getActivity(), R.string.map_fragment_18, Toast.LENGTH_SHORT).show();
        } else {
            mTraceDbId = -1;
            mMi = 0;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(MapConstants.P_TRACE_LINE_ID, mTraceDbId).apply();
            Logger.d("release  map.....");
        }
    }

    /**
     * Runs every second from handler message 0. With no recording, fewer than two used satellites
     * show the normal icon and two or more the selected one. While recording, fewer than two
     * replace the count with a warning that fades from full to 10% opacity over 2 s.
     */
    protected void updateInfo() {
        txtNumber.setText(GpsService.useTotal + "");
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(2000);

        if (mState == STATE_CODE.normal) {
            if (GpsService.useTotal < 2) {
                ivState.setImageResource(R.drawable.icon_satellite_connected_small_normal);
            } else {
                ivState.setImageResource(R.drawable.icon_satellite_connected_small_selected);
            }
        } else {
            if (GpsService.useTotal < 2) {
                txtNumber.setText(R.string.map_fragment_28);
                txtNumber.setAnimation(alphaAnimation);
            }
        }

        if (GpsService.location != null) {
            // Locale.ROOT keeps a dot as the decimal separator; altitude is truncated to whole
            // meters.
            String loc = String.format(Locale.ROOT, "%.6fN, %.6fE, %dH", GpsService.location.getLatitude(), GpsService.location.getLongitude(), (int) GpsService.location.getAltitude());
            txtLoc.setText(loc);
        }
        // Below 1000 the distance shows as whole meters (845.9 gives "845m"). From 1000 up it is
        // divided by 1000 and rounded by StringTools.nround to two places, plus "km".
        String smi = (int) mMi + "m";
        if (mMi >= 1000) {
            smi = StringTools.nround(mMi / 1000, 2) + "km";
        }

        txtMi.setText(smi);
        if (mBeginTime != null && mState != STATE_CODE.normal) {
            // 显示累计耗时
            txtTime.setText(StringTools.getHMS(mBeginTime, new Date()));
        }
    }

    /**
     * Matches the buttons and follow mode to mState. Pause shows all three buttons and leaves
     * layTop2 as the start state set it.
     */
    private void updateState() {
        switch (mState) {
            case start:
                btnBegin.setVisibility(View.INVISIBLE);
                btnPause.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.VISIBLE);
                fragment.setLocationModeIsFollowing(true);
                layTop2.setVisibility(View.VISIBLE);
                break;
            case normal:
                btnBegin.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                fragment.setLocationModeIsFollowing(false);
                layTop2.setVisibility(View.GONE);
                break;
            case pause:
                btnBegin.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.VISIBLE);
                fragment.setLocationModeIsFollowing(false);
                break;
        }
    }


    /**
     * Draws one stored trace, and takes it as the main trace when none is active. tm.id of 0 is
     * treated as a missing row: the id is cleared and stopTrace is called. For the main trace it
     * remembers the last point, restores mMi from the row and parses the start time. Any exception
     * clears the id and the saved preference and stops MapTraceService.
     */
    private void loadTrace(int mid) {
        if (mTraceDbId == -1) {
            mTraceDbId = mid;
        }

        try {
            TraceDBHelper db = new TraceDBHelper(getActivity());
            TraceMain tm = db.getMainById(mid);
            List<MyOverlayItem> list = db.getPointByMainId(mid);
            db.close();
            Logger.d("tm.id" + tm.id + ",tm.memo=" + tm.memo + ",tm.beginTime=" + tm.beginTime + ",tm.endTime=" + tm.endTime + ",tm.mi=" + tm.mi);
            if (tm.id == 0) {
                mTraceDbId = -1;
                Logger.d("tm.id=0, 加载线路信息异常");
                stopTrace(null);
                Toast.makeText(getActivity(), R.string.map_fragment_16, Toast.LENGTH_SHORT).show();
                return;
            } else {
                boolean isMain = mTraceDbId == mid;
                // Only the main trace sets lineLastPoint, and an empty list leaves the old value
                // in place.
                if (list != null && list.size() > 0 && isMain) {
                    // 定位到线路起点或终点
                    Logger.d("定位到线路起点或终点.");
                    this.lineLastPoint = fragment.getLocalLatLng(list.get(list.size() - 1).latLng);
                }

                fragment.setLinePoints(list, mid, isMain, false);
                if (isMain) {
                    try {
                        // A stored distance that is not an integer counts as 0. A zero distance is
                        // then rebuilt from the points on a background thread, which writes mMi
                        // when done.
                        mMi = Integer.parseInt(tm.mi);
                    } catch (Exception e) {
                        mMi = 0;
                    }
                    if (mMi == 0) {
                        new Thread() {
                            @Override
                            public void run() {
                                mMi = sumLength(list);
                            }
                        }.start();
                    }
                    try {
                        if (tm.beginTime != null && !tm.beginTime.equals("")) {
                            mBeginTime = StringTools.sdf_full.parse(tm.beginTime);
                            if (tm.endTime != null) {
                                tm.endTime.equals("");
                            }
                        }
                    } catch (Exception e1) {
                        Logger.w("解析历史线路时间错误.", e1);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("加载历史线路异常.", ex);
            mTraceDbId = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(MapConstants.P_TRACE_LINE_ID, mTraceDbId).commit();
            Toast.makeText(getActivity(), getString(R.string.map_fragment_17) + ex.getMessage(), Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.setClass(getActivity(), MapTraceService.class);
            getActivity().stopService(intent);
        }
        Logger.d("loadTrace mTraceDbId=" + mTraceDbId);
    }


    public void onClickPopShowNavClick(View v) {
        // Starts navigation through the map fragment.
        fragment.startNavi();
    }

    public void onClickPopViewDetail(View v) {
        // Only hides the popup; the button padding set by openLayoutInfo stays at 120 dp, unlike
        // closeLayoutInfo.
        layoutInfo.setVisibility(View.GONE);
    }

}
