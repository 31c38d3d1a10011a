/*
 * Checks a team member's SOS from arrival to map: the alert screen with its details and sound,
 * then the SOS message in the team chat that opens its position on the map. The test registers
 * media info for the SOS raw resource and records every MediaPlayer created, so the playing state
 * of the app's player can be read.
 */
package com.torvalix.xlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.chart.activities.GroupChatActivity;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.openmap.OffLineSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A member's SOS: the alert with its sound, and the SOS message in the team chat. */
@RunWith(RobolectricTestRunner.class)
public class SosDialogActivityTest {

    @Test
    public void memberSosAlertsAndLandsInTheChat() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        // the phone plays the app's SOS sound (3 s)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + phone.app().getPackageName()
                + "/" + R.raw.sos), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every player created is collected; the last one is taken as the SOS player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        TeamPhones.createTeam(phone, "登山队", 5, 3);
        phone.radio.team().memberJoins(3, "小赵");
        // Leaves the team info screen that createTeam ends on, going back to the main screen.
        phone.back();

        phone.radio.team().memberSos(3, 39.9075, 116.3913);
        SosDialogActivity alert = phone.waitFor(SosDialogActivity.class);
        assertEquals("昵称:小赵", ((TextView) alert.findViewById(R.id.txtNick)).getText().toString());
        // The site text puts latitude and longitude on two lines, with the same digits the radio
        // sent.
        assertEquals("Lat:39.9075\nLon:116.3913", ((TextView) alert.findViewById(R.id.txtSite)).getText().toString());
        assertTrue(players.get(players.size() - 1).isPlaying());
        phone.tap(R.id.btnFinish);

        // the SOS is a message of the team chat; it opens the position on the map
        phone.waitFor(MainActivity.class);
        // Row 1 of the conversation list is checked, and it must contain "1" after the SOS.
        assertTrue(TeamPhones.rows(phone, R.id.conversationList).get(1).contains("1"));
        TeamPhones.tapRow(phone, R.id.conversationList, "登山队");
        phone.waitFor(GroupChatActivity.class);
        TeamPhones.tapInRow(phone, R.id.chat_list, "SOS紧急求救", R.id.sosLayout);
        OffLineSelectorActivity map = phone.waitFor(OffLineSelectorActivity.class);
        SOSMessageModel sos = (SOSMessageModel) map.getIntent().getSerializableExtra("sosModel");
        // A tolerance of 1e-4 compares the doubles carried in the serialized SOS model.
        assertEquals(39.9075, sos.getLatitude(), 1e-4);
        assertEquals(116.3913, sos.getLongitude(), 1e-4);
    }
}
