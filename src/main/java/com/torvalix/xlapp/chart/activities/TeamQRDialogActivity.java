/*
 * Shows a team's QR code as a dialog-style screen and records the member's answer when it closes.
 * Setup mirrors TeamQRActivity: the team comes from the current user id and the "teamNo" extra,
 * and the "memberNo" extra is appended to the QR content. Cancel and Finish look the member up by
 * memberNo and, only if its headerPic value is negative, store "-1" or "-2" before finishing with
 * RESULT_OK. Finish also returns the member in the "mim" extra. The screen turns off automatic
 * brightness if it was on and sets a fixed brightness, and onDestroy switches automatic brightness
 * back on in that case.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.scanner.utils.QRImageUtils;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.BrightnessTools;
import com.torvalix.xlapp.utils.SpUtils;
import com.umeng.analytics.MobclickAgent;

public class TeamQRDialogActivity extends AbstractActivity {

    private static String t = "TeamQRDialogActivity";

    private Button btnFinish; // 完成
    private Button btnCancel;//取消


    private TeamInfoDBHelper teamInfoDBHelper;
    private TeamInfoModel teamInfoModel;


    private ImageView qrImage;

    private Bitmap qrBitMap;

    /**
     * Used both for the QR content and as the lookup key for the member record that the buttons
     * update.
     */
    private String memberNo;

    private static final String key = "P_TIME_ID";

    /**
     * Records whether automatic brightness was on at creation, so onDestroy re-enables it only in
     * that case.
     */
    private boolean isauto = false;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        try {
            // 0.初始化窗口
            teamInfoDBHelper = new TeamInfoDBHelper(getApplication());
            setContentView(R.layout.activity_teamqr_dialog);
            // 1.获得按钮
            btnFinish = (Button) findViewById(R.id.btnFinish);

            btnCancel = (Button) findViewById(R.id.btnCancel);

            // 2.获得队伍的二维码
            Intent intent = getIntent();
            if (null != intent && intent.hasExtra("teamNo")) {
                String teamNo = intent.getStringExtra("teamNo");
                memberNo = intent.getStringExtra("memberNo");
                teamInfoModel = teamInfoDBHelper.geTeamInfoByUidAndTeamNo(AppConstant.getCurrentUserId(), teamNo);
            }
            // 2.显示二维码
            qrImage = (ImageView) findViewById(R.id.qrImage);
            generateQRImage(teamInfoModel, qrImage);

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 1.更改状态值为-1
                    MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(TeamQRDialogActivity.this);
                    try {
                        Logger.d("memberNo=" + memberNo);
                        MemberInfoModel mModel = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                        // Only negative values are overwritten, so a member already stored as
                        // joined (1) keeps its value; for example, -2 becomes -1 on Cancel. A null
                        // mModel throws here, so setResult is skipped and the caller receives the
                        // default cancelled result, though finish still runs.
                        if (mModel.getHeaderPicInt() < 0) {
                            // 若用户未确认队伍二维码状态，则直接取消二维码，为-1，确认为-2 ，加入为1
                            mModel.setHeaderPic("-1");
                            memberInfoDbHelper.updateMember(mModel);
                        }
                        setResult(RESULT_OK);
                    } catch (Exception e) {
                        Logger.e("保存数据异常.", e);
                    }
                    // 2.返回
                    finish();
                }
            });
            // 3.完成按钮点击事件
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(TeamQRDialogActivity.this);
                    // 1.更改状态值为-2
                    try {
                        Logger.d("memberNo=" + memberNo);
                        MemberInfoModel mModel = memberInfoDbHelper.getMemberByMemberNo(memberNo);
                        // 若用户未确认队伍二维码状态，则直接取消二维码，为-1，确认为-2 ，加入为1
                        if (mModel.getHeaderPicInt() < 0) {
                            // Same rule as Cancel: a negative value such as -1 becomes -2, while a
                            // non-negative value is left unchanged but still returned.
                            mModel.setHeaderPic("-2");
                            memberInfoDbHelper.updateMember(mModel);
                        }
                        // The model put in "mim" carries the value just stored, so the caller can
                        // update its own copy without another query.
                        Intent intent = new Intent();
                        intent.putExtra("mim", mModel);
                        setResult(RESULT_OK, intent);
                    } catch (Exception e) {
                        Logger.e("保存数据异常.", e);
                    }
                    // 2.返回
                    finish();
                }
            });

        } catch (Exception e) {
            Logger.e("队伍二维码界面初始化出现异常.", e);
        }

        //判断自动调亮度
        isauto = BrightnessTools.isAutoBrightness(this.getContentResolver());

        //取消自动调亮度
        if (isauto) {
            // This block sits after the try, so automatic brightness is turned off and the fixed
            // brightness is set even when setup failed.
            BrightnessTools.stopAutoBrightness(this);
        }
        //设置屏幕亮度
        BrightnessTools.setBrightness(this, 1);

    }


    /**
     * Uses the same key string as TeamQRActivity's counter; with 2 stored, it stores and returns
     * 3.
     */
    private int getNextTimeId() {
        int ti = SpUtils.getKeyInt(key, 2);
        // 递增
        ti++;
        SpUtils.putKeyInt(key, ti);
        return ti;
    }

    public static int getNowTimeId() {

        return SpUtils.getKeyInt(key, 2);
    }

    public static void resetTimeId() {
        SpUtils.putKeyInt(key, 2);
    }


    /**
     * @category 生成队伍二维码
     */

    private void generateQRImage(TeamInfoModel teamInfoModel, ImageView qrImage) {
        if (null != teamInfoModel) {
            try {
                // 判断原图片不为空，且未回收
                if (null != qrBitMap && (!qrBitMap.isRecycled())) {
                    qrBitMap.recycle();
                    qrBitMap = null;
                }
                // 1.获得二维码内容
                String content = teamInfoModel.getTeamQRContent();
                // A null or non-numeric memberNo throws here and the catch leaves the image empty.
                // A value of "12" appends "12;".
                int cycleNumber = Integer.parseInt(memberNo);
                content += cycleNumber + ";";
                Logger.d("二维码内容=" + content);
                // 2.生成队伍二维码
                qrBitMap = QRImageUtils.makeQRImage(content, 600, 600);
                qrImage.setImageBitmap(qrBitMap);

                // 二维码缩放动画
                Animation anni1 = AnimationUtils.loadAnimation(this, R.anim.qr_scale_in);
                Animation anni2 = AnimationUtils.loadAnimation(this, R.anim.qr_scale_out);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(anni1);
                set.addAnimation(anni2);
                qrImage.startAnimation(set);

            } catch (Exception e) {
                Logger.e("生成队伍的二维码出现异常.", e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != qrBitMap && (!qrBitMap.isRecycled())) {
            qrBitMap.recycle();
            qrBitMap = null;
        }
        System.gc();

        //设置为自动调亮度
        if (isauto) {
            // Automatic brightness is reinstated only if isauto recorded it as on before
            // onMyCreate turned it off.
            BrightnessTools.startAutoBrightness(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking, paired with MobclickAgent.onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
