/*
 * Displays a team's QR code. It loads the team for the current user id and the "teamNo" intent
 * extra, appends the "memberNo" extra to the team's QR content, and renders a 600 by 600 bitmap
 * with a scale animation. The Finish button closes the screen. The bitmap field is recycled before
 * each new image and again in onDestroy. A separate integer counter lives in SpUtils under
 * "P_TIME_ID" with a default of 2, the same key string TeamQRDialogActivity uses.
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
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.scanner.utils.QRImageUtils;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;
import com.umeng.analytics.MobclickAgent;

public class TeamQRActivity extends AbstractActivity {

    private Button btnFinish; // 完成
    private Button btnNext;//邀请下一个

    private TeamInfoDBHelper teamInfoDBHelper;
    private TeamInfoModel teamInfoModel;


    private ImageView qrImage;

    private Bitmap qrBitMap;

    /**
     * Kept from the intent for generateQRImage, which parses it as an int. A null or non-numeric
     * value makes that parse throw, so no image is set.
     */
    private String memberNo;

    private static final String key = "P_TIME_ID";

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        try {
            // 0.初始化窗口
            teamInfoDBHelper = new TeamInfoDBHelper(getApplication());
            setContentView(R.layout.activity_teamqr);
            // 1.获得按钮
            btnFinish = (Button) findViewById(R.id.btnFinish);
            btnNext = (Button) findViewById(R.id.btnNext);
            // 2.获得队伍的二维码
            Intent intent = getIntent();
            if (null != intent && intent.hasExtra("teamNo")) {
                String teamNo = intent.getStringExtra("teamNo");
                memberNo = intent.getStringExtra("memberNo");
                // teamInfoModel stays null when the extra is missing or no row matches, and
                // generateQRImage then leaves the image view empty.
                teamInfoModel = teamInfoDBHelper.geTeamInfoByUidAndTeamNo(AppConstant.getCurrentUserId(), teamNo);
            }
            // 2.显示二维码
            qrImage = (ImageView) findViewById(R.id.qrImage);
            generateQRImage(teamInfoModel, qrImage);
            // 3.完成按钮点击事件
            btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeamQRActivity.this.finish();
                }
            });

        } catch (Exception e) {
            Logger.e("队伍二维码界面初始化出现异常.", e);
        }
    }

    /**
     * Reads the counter (default 2), adds one and stores it back. With nothing stored it returns
     * 3, and the next call returns 4.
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

    /**
     * Restores the counter to its default of 2, so the next getNextTimeId returns 3.
     */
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
                    // Recycling the previous bitmap frees its pixel memory before a replacement is
                    // created.
                    qrBitMap.recycle();
                    qrBitMap = null;
                }
                // 1.获得二维码内容
                String content = teamInfoModel.getTeamQRContent();
                // Parsing normalises the number. For example, content "ABC" with memberNo "007"
                // becomes "ABC7;", because cycleNumber + ";" is concatenated first and the leading
                // zeros are dropped.
                int cycleNumber = Integer.parseInt(memberNo);
                content += cycleNumber + ";";
                Logger.d("二维码内容=" + content);
                // 2.生成队伍二维码
                qrBitMap = QRImageUtils.makeQRImage(content, 600, 600);
                qrImage.setImageBitmap(qrBitMap);

                // 二维码缩放动画
                Animation anni1 = AnimationUtils.loadAnimation(this, R.anim.qr_scale_in);
                Animation anni2 = AnimationUtils.loadAnimation(this, R.anim.qr_scale_out);
                // The set shares one interpolator between the two loaded scale animations. Their
                // durations and offsets come from the anim resources.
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
        // This only requests a collection after the bitmap is released; the runtime may ignore the
        // request.
        System.gc();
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

}
