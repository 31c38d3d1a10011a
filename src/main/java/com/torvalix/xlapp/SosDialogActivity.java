/*
 * Shows an SOS message from the SOSMessageModel extra: the sender's nickname, the coordinates
 * rounded to 6 decimals and the creation time. It then loops an alarm sound and plays a vibration
 * pattern. Both buttons only finish the activity, and onDestroy stops and releases the player and
 * cancels the vibration.
 */
package com.torvalix.xlapp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.utils.StringTools;

import java.util.Date;

public class SosDialogActivity extends Activity {

    private Button btnFinish;
    private Button btnCancel;
    private TextView txtTitle;
    private TextView txtNick;
    private TextView txtSite;
    private TextView txtTime;
    private MediaPlayer mp;
    private Vibrator vibrator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_dialog);

        btnFinish = (Button) findViewById(R.id.btnFinish);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtNick = (TextView) findViewById(R.id.txtNick);
        txtSite = (TextView) findViewById(R.id.txtSite);
        txtTime = (TextView) findViewById(R.id.txtTime);

        Intent i = this.getIntent();//获取当前Intent
        // Without this serializable extra, the layout's default texts stay in place.
        SOSMessageModel sosModel = (SOSMessageModel) i.getSerializableExtra("sosModel");
        if (sosModel != null) {
            txtSite.setText("Lat:" + StringTools.nround(sosModel.getLatitude(), 6)
                    + "\nLon:" + StringTools.nround(sosModel.getLongitude(), 6));
            txtTime.setText(StringTools.sdf_full.format(new Date(sosModel.getMsgCreateTime())));
            txtNick.setText("昵称:"+sosModel.getNickname());
            // A team name of "1" switches the title to the sent-SOS text; any other value keeps
            // the layout's title.
            if (sosModel.getTeamName().equals("1")){
                txtTitle.setText(R.string.sos_dlg_send);
            }
        }

        //给按钮添加监听器
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SosDialogActivity.this.finish();
            }
        });
        btnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SosDialogActivity.this.finish();
            }
        });

        // MediaPlayer.create returns a prepared player, so it is stopped and prepared again before
        // looping. Any exception here is logged and also skips the vibration setup below.
        mp = MediaPlayer.create(this, R.raw.sos);
        try {
            if (mp != null) {
                mp.stop();
            }
            mp.prepare();
            mp.setLooping(true);
            mp.start();
            //控制震动
            vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            // Twelve pairs of a 100 ms pause and a 400 ms buzz, about 6 s in total; repeat index
            // -1 plays the pattern once.
            long[] pattern = {100, 400, 100, 400,100, 400, 100, 400,100, 400, 100, 400,
                    100, 400, 100, 400,100, 400, 100, 400,100, 400, 100, 400};
            vibrator.vibrate(pattern, -1);
        } catch (Exception e) {

            Logger.e("播放sos提示音异常.", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception while stopping the sound or vibration is only logged, so destruction still
        // completes.
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
            vibrator.cancel();
        } catch (Exception e) {

            Logger.e("播放sos提示音异常.", e);
        }
    }
}
