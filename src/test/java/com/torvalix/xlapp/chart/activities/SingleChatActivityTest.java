/*
 * Covers a private chat in both directions. A member whispers while the app looks backgrounded,
 * and the test expects the message to arrive as a notification. Opening the notification shows the
 * chat with that message. A reply typed there is sent over the radio and then appears as the
 * second row of the history.
 */
package com.torvalix.xlapp.chart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.hosts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** A private chat with a member over the radio, both ways. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

    @Test
    public void privateMessagesGoBothWays() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        TeamPhones.createTeam(phone, "登山队", 5, 3);
        // The member takes slot 2. The whisper below is addressed from that slot number.
        phone.radio.team().memberJoins(2, "小李");
        phone.back();

        // the phone is in the pocket: another app is in front
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                phone.app().getPackageName(), Process.myPid(), null);
        // Lists the app's own process as cached, so ActivityManager queries report it as not in
        // the foreground. Under that state the test expects a notification rather than an open
        // chat screen.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) phone.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        phone.radio.team().memberWhispers(2, "在哪");
        NotificationManager notifications = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notice under id 1001, the id the app uses for this message.
        phone.waitUntil(() -> shadowOf(notifications).getNotification(1001) != null);
        Notification notice = shadowOf(notifications).getNotification(1001);
        assertEquals("小李", shadowOf(notice).getContentTitle());
        assertEquals("在哪", shadowOf(notice).getContentText());
        // the user taps the notice
        phone.current().startActivity(shadowOf(notice.contentIntent).getSavedIntent());
        phone.waitFor(SingleChatActivity.class);
        // The history loads after the screen opens, so the test waits for it. The received whisper
        // is then the only row.
        phone.waitUntil(() -> TeamPhones.rows(phone, R.id.chat_list).size() == 1);
        assertTrue(TeamPhones.rows(phone, R.id.chat_list).get(0).contains("在哪"));

        phone.type(R.id.edit_emojicon_text, "山顶见").tap(R.id.btn_chat_send);
        // The radio records the outgoing text with a "T#" prefix. The wait ends once that frame
        // has been heard.
        phone.waitUntil(() -> phone.radio.team().heard().contains("T#山顶见"));
        // Lets the radio acknowledge the pending writes before the list is read.
        TeamPhones.allAcknowledged(phone);
        List<List<String>> rows = TeamPhones.rows(phone, R.id.chat_list);
        // Rows are in time order: the received message first, then the reply.
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).contains("山顶见"));
    }
}
