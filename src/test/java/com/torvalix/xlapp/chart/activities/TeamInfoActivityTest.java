/*
 * Exercises the team info screen for a leader and for a member. The leader flow covers the header
 * and slot rows, the team QR, inviting into a free slot, a join reported by the radio, and a
 * removal. The other two flows cover dismissing and leaving. Each ends by checking the bytes
 * written to the radio, the radio's channel, the stored team and the chat tab. Every test builds
 * its own phone, so the tests share no state.
 */
package com.torvalix.xlapp.chart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.utils.AppConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The team's info screen: members and their slots, invites, the team QR, removing a member, dismissing. */
@RunWith(RobolectricTestRunner.class)
public class TeamInfoActivityTest {

    @Test
    public void leaderInvitesAMemberAndRemovesHim() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        // Team of 3 on channel 9: row 0 shows both numbers along with the member count.
        TeamPhones.createTeam(phone, "登山队", 3, 9);
        List<List<String>> rows = TeamPhones.rows(phone, R.id.addedmembers);
        assertTrue(rows.get(0).containsAll(Arrays.asList("登山队", "9", "3", "队员人数：1")));
        assertTrue(rows.get(1).containsAll(Arrays.asList("老王", "领队")));
        assertTrue(rows.get(2).containsAll(Arrays.asList("等待加入", "添加")));
        // Four rows: the header, the leader in row 1, and free slots 2 and 3. In general that is
        // count + 1 rows.
        assertEquals(4, rows.size());

        // the team QR
        phone.tap(R.id.showQRImageLayout);
        TeamQRActivity teamQr = phone.waitFor(TeamQRActivity.class);
        // TeamPhones.qr reads the text encoded in the displayed QR image.
        assertEquals("登山队;1;9;01;3;2;", TeamPhones.qr((ImageView) teamQr.findViewById(R.id.qrImage)));
        phone.tap(R.id.btnFinish);

        // inviting into a free slot: its QR on a bright screen, then the slot waits for the member
        TeamPhones.tapInRow(phone, R.id.addedmembers, "等待加入", R.id.btn_kick);
        TeamQRDialogActivity invite = phone.waitFor(TeamQRDialogActivity.class);
        // BRIGHTNESS_OVERRIDE_FULL is 1.0f. A delta of 0 requires exactly that value on the
        // dialog's window.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, invite.getWindow().getAttributes().screenBrightness, 0);
        // The invite dialog encodes the same text as the team QR screen.
        assertEquals("登山队;1;9;01;3;2;", TeamPhones.qr((ImageView) invite.findViewById(R.id.qrImage)));
        phone.tap(R.id.btnFinish);
        phone.waitFor(TeamInfoActivity.class);
        // Once the dialog closes, the free slot shows a joining state until the radio reports who
        // took it.
        assertTrue(TeamPhones.rows(phone, R.id.addedmembers).get(2).contains("正在加入..."));

        // the member's radio tells his profile: the slot becomes him
        phone.radio.team().memberJoins(2, "小李");
        phone.waitUntil(() -> TeamPhones.rows(phone, R.id.addedmembers).get(2).contains("小李"));
        // The header's member count follows the joins, from 1 to 2.
        assertTrue(TeamPhones.rows(phone, R.id.addedmembers).get(0).contains("队员人数：2"));

        // removing him: the radio is told, and his slot is free again
        TeamPhones.tapInRow(phone, R.id.addedmembers, "小李", R.id.btn_kick);
        // Removal goes through a confirmation dialog before anything is sent.
        TeamPhones.confirm(phone);
        phone.waitUntil(() -> TeamPhones.rows(phone, R.id.addedmembers).get(2).contains("等待加入"));
        TeamPhones.allAcknowledged(phone);
        // After the slot is freed and all writes are acknowledged, the removal command must be
        // among the bytes written to the radio, with exactly these values.
        assertTrue(TeamPhones.wrote(phone, 0xAA, 1, 6, 1, 127, 2));

        // the join-by-password screen (no screen opens it): a user in a team cannot join another
        phone.current().startActivity(new Intent(phone.app(), TeamPassWdActivity.class).putExtra("xl_teaminfo",
                new TeamInfoDBHelper(phone.app()).getCurrentTeamInfo(AppConstant.getCurrentUserId())));
        TeamPassWdActivity password = phone.waitFor(TeamPassWdActivity.class);
        // teamNo shows the number of the team passed in, which is 1 here.
        assertEquals("1", ((TextView) password.findViewById(R.id.teamNo)).getText().toString());
        assertFalse(password.findViewById(R.id.btn_AddTeam).isEnabled());
    }

    /**
     * Dismissing needs confirmation. It then returns to the main screen, writes the dismiss bytes,
     * sets the radio channel to 0 and deletes the stored team. The chat tab ends up with no rows
     * at all, not even the title rows.
     */
    @Test
    public void leaderDismissesTheTeam() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        TeamPhones.createTeam(phone, "登山队", 3, 9);
        phone.tap(R.id.btn_dismiss);
        TeamPhones.confirm(phone);
        phone.waitFor(MainActivity.class);
        assertTrue(TeamPhones.wrote(phone, 0xAA, 1, 5, 1, 127));
        assertEquals(0, phone.radio.team().channel());
        assertEquals(null, new TeamInfoDBHelper(phone.app()).getCurrentTeamInfo(AppConstant.getCurrentUserId()));
        assertEquals(0, TeamPhones.rows(phone, R.id.conversationList).size());
    }

    @Test
    public void memberLeavesTheTeam() throws Exception {
        // A second user starts with a membership stored before the app opens.
        Phone phone = TeamPhones.withUser("小张", "13900000002");
        TeamPhones.joinedBefore(phone, "登山队", 9, 3, 2);
        TeamPhones.openChatTab(phone);
        // the app sets the radio up again for the team
        phone.waitUntil(() -> phone.radio.team().memberNo() == 2);
        TeamPhones.tapRow(phone, R.id.conversationList, "登山队");
        phone.waitFor(GroupChatActivity.class);
        phone.tap(R.id.iv_titlebar_right);
        phone.waitFor(TeamInfoActivity.class);
        assertTrue(TeamPhones.rows(phone, R.id.addedmembers).get(2).containsAll(Arrays.asList("队长", "领队")));

        // For a member, the right-hand title action leaves the team after confirmation.
        phone.tap(R.id.tv_titlebar_right);
        TeamPhones.confirm(phone);
        phone.waitFor(MainActivity.class);
        // Leaving clears the radio channel to 0, as dismissing does. The test waits because the
        // radio is updated asynchronously.
        phone.waitUntil(() -> phone.radio.team().channel() == 0);
        // The leave command written to the radio ends with this member's number, 2.
        assertTrue(TeamPhones.wrote(phone, 0xAA, 1, 7, 2, 127, 2));
        assertEquals(null, new TeamInfoDBHelper(phone.app()).getCurrentTeamInfo(AppConstant.getCurrentUserId()));
        assertEquals(0, TeamPhones.rows(phone, R.id.conversationList).size());
    }
}
