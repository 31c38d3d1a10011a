/*
 * Builds a team on a simulated phone, has the team radio report a new member in slot 4, then opens
 * that member's profile from the member list. It checks the fields the profile shows, then presses
 * send-message and checks which member numbers the private-chat screen receives. Every step waits
 * on the phone because screens open and lists refresh only after the radio's replies are handled.
 */
package com.torvalix.xlapp.chart.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.hosts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's profile, as his radio told it, and a private chat opened from it. */
@RunWith(RobolectricTestRunner.class)
public class MemberInfoActivityTest {

    @Test
    public void profileFromTheRadioAndAChatWithHim() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        TeamPhones.createTeam(phone, "登山队", 5, 3);
        phone.radio.team().memberJoins(4, "小李");
        // In this list the row index equals the member number: row 1 holds the leader, so the
        // member who joins slot 4 appears in row 4.
        phone.waitUntil(() -> TeamPhones.rows(phone, R.id.addedmembers).get(4).contains("小李"));

        TeamPhones.tapInRow(phone, R.id.addedmembers, "小李", R.id.memberheaderpic);
        MemberInfoActivity info = phone.waitFor(MemberInfoActivity.class);
        assertEquals("小李", text(info, R.id.nickname));
        // Gender and age are not passed to memberJoins; they come from the profile the team radio
        // sends for that member.
        assertEquals("男", text(info, R.id.gender));
        assertEquals("年龄：30", text(info, R.id.age));

        phone.tap(R.id.btn_sendMsg);
        SingleChatActivity chat = phone.waitFor(SingleChatActivity.class);
        // The chat screen gets its partner as a SingleChatModel in the intent extras, keyed by
        // ChatModel.CLASS_KEY.
        SingleChatModel with = (SingleChatModel) chat.getIntent().getSerializableExtra(ChatModel.CLASS_KEY);
        // The leader is always member 1, so the chat runs from "1" to "4". Member numbers are kept
        // as strings.
        assertEquals("1", with.getFromMemberNo());
        assertEquals("4", with.getToMemberNo());
    }

    /**
     * Reads a TextView's text on the profile screen. An id that names some other kind of view
     * fails the cast.
     */
    private static String text(MemberInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }
}
