/*
 * Reads a team invitation QR code through the back camera and turns it into a join request. The
 * preview starts once both the surface and the resumed screen exist. Frames are requested one at a
 * time, decoded on a background HandlerThread, and each result is posted back to the main thread.
 * There the code either requests the next frame or validates the content. A valid code registers a
 * JoinResultCallBack with ComService, sends the join request and closes the screen. The callback
 * later updates the local database when the beacon answers.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 扫码加入队伍界面：用相机预览识别队伍邀请二维码
 * (内容为 "队伍名称;队伍编号;频道;队标;队伍人数;成员编号;")，识别后发送扫描入队请求(请求码 16)。
 */
public class JoinTeamActivity extends AbstractActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The hints limit the reader to QR codes and decode the payload as UTF-8, so non-ASCII team
     * names come out intact.
     */
    private static final Map<DecodeHintType, Object> DECODE_HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    static {
        DECODE_HINTS.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        DECODE_HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to reopen the camera
     * after a pause when the surface is still there.
     */
    private boolean hasSurface = false;
    private Camera camera;

    /** 解码线程，预览帧在这里识别，结果回到主线程 */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Receives decode results on the main thread; onPause removes its pending posts.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 已识别到有效的队伍二维码，不再处理后续帧 */
    private boolean handled = false;
    /** 上一次提示过无效的内容，同一个码不重复提示 */
    private String lastInvalidContent;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.activity_join_team);
            SurfaceView previewView = (SurfaceView) findViewById(R.id.previewView);
            surfaceHolder = previewView.getHolder();
            // The camera is not opened here; surfaceCreated opens it once the holder has a
            // surface.
            surfaceHolder.addCallback(this);
        } catch (Exception e) {
            Logger.e("扫码入队界面初始化出现异常.", e);
        }
    }

    /**
     * 识别一帧 NV21 预览数据中的二维码(只用其亮度平面)，没有识别到时返回 null
     *
     * @param data   NV21 数据
     * @param width  帧宽度
     * @param height 帧高度
     */
    public static String decodeFrame(byte[] data, int width, int height) {
        // An NV21 frame starts with width*height luminance bytes, so a shorter buffer cannot hold
        // the luma plane; for example, 640x480 needs at least 307200 bytes.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        // The crop covers the whole frame, unmirrored, and only the first width*height bytes are
        // read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // ReaderException covers not-found, checksum and format failures alike, so any
            // undecodable frame gives null.
            return reader.decode(bitmap, DECODE_HINTS).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * 处理识别出的内容：是有效的队伍二维码则发送入队请求并关闭界面，否则继续扫描
     *
     * @return 是否已发送入队请求
     */
    boolean onQRDecoded(String content) {
        // Once a code has been accepted, results from frames that were already being decoded are
        // ignored.
        if (handled) {
            return false;
        }
        TeamInfoModel team = parseTeamQRContent(content);
        if (team == null) {
            // The toast appears only when the content differs from the last invalid one, so
            // holding the same wrong code up shows one message while scanning goes on.
            if (content != null && !content.equals(lastInvalidContent)) {
                lastInvalidContent = content;
                showToastMsg(getString(R.string.join_team_activity_2));
            }
            requestPreviewFrame();
            return false;
        }
        // Set before the login check, so that even when the screen closes for a missing user,
        // requestPreviewFrame asks for no more frames.
        handled = true;

        String uid = AppConstant.getCurrentUserId();
        if (StringUtils.isEmpty(uid)) {
            showToastMsg(getString(R.string.relogin));
            finish();
            return false;
        }
        // The parseInt calls receive values that parseTeamQRContent already accepted as numbers;
        // any exception from the services is only logged, and the screen still closes.
        try {
            // The beacon answers the join with command 4; this callback then records the member
            // number it assigned.
            ComService.getInstance().regJoinCallBack(new JoinResultCallBack(getApplicationContext(),
                    team.getTeamNo(), team.getTeamName(), Integer.parseInt(team.getTeamChannel()),
                    Integer.parseInt(team.getTeamTime())));
            // Sent after the callback is registered, so the callback is in place before the
            // request goes out.
            getReqMsgAgent().joinTeamByChannel(uid, team.getHeaderPic(), team.getTeamNo(), team.getTeamName(),
                    team.getTeamChannel(), team.getTeamTime());
        } catch (Exception e) {
            Logger.e("发送扫描入队请求出现异常.", e);
        }
        // The screen closes either way; JoinResultCallBack keeps only the application context, so
        // it can still run after this screen is gone.
        finish();
        return true;
    }

    /**
     * 解析队伍二维码 "队伍名称;队伍编号;频道;队标;队伍人数;成员编号;"，格式或取值不对时返回 null
     */
    static TeamInfoModel parseTeamQRContent(String content) {
        TeamInfoModel team = new TeamInfoModel();
        if (!team.isValidateQRContent(content)) {
            return null;
        }
        // For "Hike;12;7;3;5;2;" the checks below see team 12, channel 7, logo 3, size 5 and
        // member 2, all in range; a channel of 51 or a member of 0 would give null.
        team.fromTeamQRContent(content);
        // Ranges the beacon accepts: team number up to 9999, channel up to 50, logo up to 127.
        if (StringUtils.isEmpty(team.getTeamName())
                || !inRange(team.getTeamNo(), 1, 9999)
                || !inRange(team.getTeamChannel(), 1, 50)
                || !inRange(team.getHeaderPic(), 0, 127)
                || !inRange(team.getTeamTime(), 1, 50)
                || !inRange(content.split(";")[5], 1, 50)) {
            return null;
        }
        return team;
    }

    private static boolean inRange(String value, int min, int max) {
        // Null or non-numeric text makes parseInt throw, and the value then counts as out of
        // range, so a missing field rejects the code.
        try {
            int v = Integer.parseInt(value);
            return v >= min && v <= max;
        } catch (Exception e) {
            return false;
        }
    }

    private void openCamera(SurfaceHolder holder) {
        // A second call does nothing, since surfaceCreated and onResume can both reach here.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() with no argument returns the first back-facing camera, or null when
            // there is none; hence the explicit throw.
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("没有可用的后置相机.");
            }
            // Turns only the on-screen preview to portrait; the bytes passed to onPreviewFrame
            // stay in sensor orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the camera lists it, because setParameters throws
            // for unsupported values.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Starts the frame loop; from then on each finished decode requests the next frame.
            requestPreviewFrame();
        } catch (Exception e) {
            Logger.e("打开相机出现异常.", e);
            // The camera is released before the screen closes, so it is not left held after a
            // failed start.
            closeCamera();
            showToastMsg(getString(R.string.join_team_activity_3));
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            try {
                // Callbacks are cleared before stopping, so no frame arrives during teardown;
                // release runs even if stopping failed.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
                Logger.e("停止相机预览出现异常.", e);
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * 请求下一帧预览，上一帧识别完后才请求，避免帧堆积
     */
    private void requestPreviewFrame() {
        // The one-shot callback delivers a single frame and then detaches, so at most one frame is
        // being decoded at a time.
        if (camera != null && !handled) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // decodeHandler is null after onPause, so a frame that arrives during a pause is dropped.
        if (handled || decodeHandler == null || cam == null) {
            return;
        }
        final Camera.Size size;
        try {
            // The size is read on the thread the camera reports to and handed to the decode thread
            // as plain ints.
            size = cam.getParameters().getPreviewSize();
        } catch (Exception e) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                // Binarization and decoding run on the decode thread, off the main thread.
                final String content = decodeFrame(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches run on the main thread, so handled, lastInvalidContent and
                        // the camera are only touched there.
                        if (content != null) {
                            onQRDecoded(content);
                        } else {
                            requestPreviewFrame();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; onPause closes the camera.
        hasSurface = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Each resume needs a new thread, because onPause quits the old one and a quit
        // HandlerThread cannot be started again.
        decodeThread = new HandlerThread("JoinTeamDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // On the first resume the surface is not there yet; surfaceCreated opens the camera.
        if (hasSurface && !handled) {
            openCamera(surfaceHolder);
        }
    }

    @Override
    public void onPause() {
        // Releases the camera first, so no new frames are requested, then drops queued results and
        // stops the decode thread.
        closeCamera();
        mainHandler.removeCallbacksAndMessages(null);
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 信标对入队请求的确认(命令 4)：成功则记录分配的成员编号、保存信标队伍信息并同步自己的资料，
     * 失败则删除申请时保存的队伍关系。不持有界面，界面关闭后仍可执行。
     */
    static class JoinResultCallBack implements ComService.JoinCallBack {
        /**
         * Values copied from the scanned code; count is the team size that saveXBInfo stores along
         * with the channel.
         */
        private final Context context;
        private final String teamNo;
        private final String teamName;
        private final int channel;
        private final int count;

        JoinResultCallBack(Context context, String teamNo, String teamName, int channel, int count) {
            this.context = context;
            this.teamNo = teamNo;
            this.teamName = teamName;
            this.channel = channel;
            this.count = count;
        }

        @Override
        public void onResult(boolean success, int memberNo) {
            Logger.d("JoinResultCallBack {result:" + success + ",memberNo:" + memberNo + ",teamNo:" + teamNo + "}");
            MessageResponseAgent responseAgent = MessageResponseAgent.getIntance(context);
            try {
                TeamInfoDBHelper teamInfoDbHelper = new TeamInfoDBHelper(context);
                MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(context);
                String uid = AppConstant.getCurrentUserId();
                if (success) {
                    // memberNo comes from the beacon's answer, not from the scanned code.
                    teamInfoDbHelper.joinTeam(uid, String.valueOf(memberNo), teamNo);
                    AppConstant.saveXBInfo(channel, count, memberNo);
                    pushMyProfile(memberInfoDbHelper, uid, memberNo);
                    responseAgent.sendResponseTipMsg(context.getString(R.string.join_team_activity_4) + teamName);
                } else {
                    // Removes the team link and team row that were saved when the join was
                    // requested.
                    memberInfoDbHelper.deleteTeamToMemberByUid(teamNo, uid);
                    teamInfoDbHelper.deleteTeamInfo(teamNo);
                    responseAgent.sendResponseTipMsg(context.getString(R.string.request_message_handler_35));
                }
            } catch (Exception e) {
                Logger.e("处理入队确认出现异常.", e);
            }
            // The lists refresh after both outcomes, even when a database step threw.
            responseAgent.reloadConversationList();
            responseAgent.refreshMyTeam();
        }

        /**
         * 把自己的资料广播给队伍，队长据此把对应编号的空位换成本人
         */
        private void pushMyProfile(MemberInfoDBHelper memberInfoDbHelper, String uid, int memberNo) {
            try {
                // Nothing is sent when this user has no local profile.
                MemberInfoModel me = memberInfoDbHelper.getMemberInfoByUid(uid);
                if (me != null) {
                    ComService.getInstance().updateUserData(memberNo, me.getGender(), me.getAgeInt(),
                            me.getNickname(), me.getHeaderPicInt(), me.getMobile());
                }
            } catch (Exception e) {
                Logger.e("同步本人资料出现异常.", e);
            }
        }
    }
}
