/*
 * Drives the chat tab after a member joins and sends group and private messages over the radio. It
 * checks the tab's row layout, the last-message preview and the unread badge in each row, and that
 * opening the team chat clears only the team's badge. Last, it opens the team menu on the title
 * bar and follows its third item to the team info screen.
 */
package com.torvalix.xlapp.chart.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.chart.activities.GroupChatActivity;
import com.torvalix.xlapp.chart.activities.TeamInfoActivity;
import com.torvalix.xlapp.hosts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The chat tab: the team row and the member rows with their unread badges, and the team menu. */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {

    @Test
    public void rowsCountUnreadMessagesUntilOpened() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        TeamPhones.createTeam(phone, "登山队", 5, 3);
        phone.radio.team().memberJoins(2, "小李");
        // Returns from the team info screen to the chat tab.
        phone.back();

        phone.radio.team().memberSays(2, "你好");
        phone.radio.team().memberSays(2, "出发了");
        phone.radio.team().memberWhispers(2, "在哪");
        // Waits until the tab shows four rows: group title, team chat, private title and one
        // private partner.
        phone.waitUntil(() -> TeamPhones.rows(phone, R.id.conversationList).size() == 4);
        List<List<String>> rows = TeamPhones.rows(phone, R.id.conversationList);
        assertEquals(Arrays.asList("群聊"), rows.get(0));
        // The team row previews the newest group message as "sender:text". The badge "2" counts
        // only the two group messages.
        assertTrue(rows.get(1).containsAll(Arrays.asList("登山队", "小李:出发了", "2")));
        assertEquals(Arrays.asList("私聊"), rows.get(2));
        // The whisper gets its own row, with its own badge of 1.
        assertTrue(rows.get(3).containsAll(Arrays.asList("小李", "小李:在哪", "1")));

        // reading the team chat clears its badge
        TeamPhones.tapRow(phone, R.id.conversationList, "登山队");
        phone.waitFor(GroupChatActivity.class);
        phone.back();
        rows = TeamPhones.rows(phone, R.id.conversationList);
        // Opening the team chat clears the team badge. The private badge stays at 1.
        assertFalse(rows.get(1).contains("2"));
        assertTrue(rows.get(3).contains("1"));

        // the team menu
        ConversationFragment tab = null;
        // Finds the chat tab among the activity's support fragments. If there were none, tab would
        // stay null and the call below would throw.
        for (Fragment f : ((FragmentActivity) phone.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationFragment) {
                tab = (ConversationFragment) f;
            }
        }
        tab.showMenuOnClick(phone.current().findViewById(R.id.titleBar));
        // The menu is the ListView inside the most recent popup window.
        ListView menu = (ListView) shadowOf(phone.app()).getLatestPopupWindow().getContentView();
        // The first three menu items must match the teamOperData string array, in order.
        assertEquals(Arrays.asList(phone.app().getResources().getStringArray(R.array.teamOperData)),
                Arrays.asList(menu.getAdapter().getItem(0), menu.getAdapter().getItem(1), menu.getAdapter().getItem(2)));
        // Clicking item 2 opens the team info screen.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        phone.waitFor(TeamInfoActivity.class);
    }
}
