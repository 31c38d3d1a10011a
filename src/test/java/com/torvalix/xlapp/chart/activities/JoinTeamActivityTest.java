/*
 * Joins a team by feeding the scanner a camera frame of the leader's invite QR, then checks the
 * radio channel, the member number and count the app stored, and the profile exchange with the
 * leader. The preview surface callbacks are fired by hand so the scanner opens the camera. The
 * frame is built with TeamPhones.nv21 from a generated 600×600 QR image.
 */
package com.torvalix.xlapp.chart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.scanner.utils.QRImageUtils;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/** Joining a team by scanning the leader's invite QR with the camera. */
@RunWith(RobolectricTestRunner.class)
public class JoinTeamActivityTest {

    @Test
    public void scannedInviteJoinsWithTheNumberTheRadioGives() throws Exception {
        Phone phone = TeamPhones.onChatTab("小张", "13900000002");
        // The leader must be on the air for the join to be answered.
        phone.radio.team().member(1, "队长"); // the team's leader is on the air

        phone.tap(R.id.btnJoinTeam);
        JoinTeamActivity scanner = phone.waitFor(JoinTeamActivity.class);
        // the preview surface comes up and the scanner opens the camera
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.previewView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface never comes up by itself, so each registered callback is told the
        // surface was created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // the camera shows the leader's invite for slot 4: "name;teamNo;channel;logo;count;memberNo;"
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size matches the 600×600 QR bitmap, so the frame's byte count (600×600×3/2)
        // agrees with the camera's parameters.
        parameters.setPreviewSize(600, 600);
        camera.setParameters(parameters);
        // The invite offers slot 4, yet the next checks expect member number 2, the number the
        // radio gives.
        scanner.onPreviewFrame(TeamPhones.nv21(QRImageUtils.makeQRImage("登山队;1;12;03;5;4;", 600, 600)), camera);

        phone.waitUntil(() -> "成功加入队伍：登山队".equals(phone.lastToast()));
        assertEquals(12, phone.radio.team().channel());
        // Number 2 is stored both in the member database and in the preferences, even though the
        // invite offered slot 4.
        assertEquals("2", new MemberInfoDBHelper(phone.app()).getCurrentMemberNo());
        assertEquals(2, SpUtils.getKeyInt("P_TEAM_MEMBER_NO", 0));
        assertEquals(5, SpUtils.getKeyInt("P_TEAM_MEMBER_COUNT", 0));
        // my profile went to the team and the leader answered with his
        TeamPhones.allAcknowledged(phone);
        // The lambda cannot throw the helper's checked exception, so it is rethrown unchecked.
        phone.waitUntil(() -> {
            try {
                return new MemberInfoDBHelper(phone.app()).getMemberByMemberNo("1") != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("队长", new MemberInfoDBHelper(phone.app()).getMemberByMemberNo("1").getNickname());
        // The joined team shows up as row 1 of the conversation list.
        assertTrue(TeamPhones.rows(phone, R.id.conversationList).get(1).contains("登山队"));
    }
}
