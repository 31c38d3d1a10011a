/*
 * Feeds raw radio frames to the message service and checks what it stores and counts. setUp builds
 * team 1 with this phone as member 1 and another member as number 12. It then starts the team
 * radio, binds the real services, connects Bluetooth to the radio and sets this phone's member
 * number. Frames go in through hear, and the main looper is drained after each one, so the
 * assertions see the handled result. The unread-count test calls the handler's static counters
 * directly and reads back the broadcasts they send.
 */
package com.torvalix.xlapp.chart.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.hosts.AndroidHost;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

/** What the app keeps of the team's radio traffic: unread counts, and messages filed by member number. */
@RunWith(RobolectricTestRunner.class)
public class RequestMessageHandlerTest {

    private Application app;
    private RadioStandIn radio;
    /**
     * The shared ComService singleton. It is released after each test, and forgetProcessSingletons
     * drops it before the next.
     */
    private ComService com;
    private ChatDBHelper chats;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.forgetChatDatabase();
        AndroidHost.forgetProcessSingletons();
        // me (member 1) and 小李 (member 12) in team 1
        MemberInfoDBHelper members = new MemberInfoDBHelper(app);
        TeamInfoDBHelper teams = new TeamInfoDBHelper(app);
        String me = members.createMember("老王", "01", "男", "30", "", "", "13900000001", "");
        members.setCurrentLoginUser("13900000001");
        // Stores the current uid in shared preferences too, for code that reads the user from
        // there.
        SpUtils.putKeyString(SpUtils.USER_UID, me);
        // getTeamMaxNo gives the next free team number: "1" with no teams, and "2" after team 1
        // exists.
        assertEquals("1", teams.getTeamMaxNo());
        teams.createTeamByLeader(me, "1", "登山队", "03", "3", "12", 1);
        teams.setLeaderNo("1", me, "1");
        assertEquals("2", teams.getTeamMaxNo());
        // The second member joins team 1 with member number 12. The frames below name that number
        // as the sender.
        teams.joinTeam(members.createMember("小李", "02", "男", "25", "", "", "13900000012", ""), "12", "1");
        chats = new ChatDBHelper(app);

        radio = RadioStandIn.switchOn();
        AndroidHost.bindServicesForReal(app); // MessageService: its RequestMessageHandler listens to the radio
        com = ComService.getInstance();
        com.initBluetooth(app);
        // Runs the work the Bluetooth setup posted to the main looper before connecting.
        shadowOf(Looper.getMainLooper()).idle();
        com.mBluetoothLeService.connect(RadioStandIn.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        // This phone is member 1. The handler compares frames against this number when it decides
        // what to keep.
        com.setCurrentNO(1);
    }

    @After
    public void tearDown() {
        com.release();
        AndroidHost.forgetChatDatabase();
    }

    @Test
    public void messagesAreFiledByMemberNumber() throws Exception {
        hear(0x96, "T#收到", 0, 0, 12); // [sender's 3 id bytes, text]
        // This frame comes from member 1, the phone itself. The single group entry asserted below
        // shows it is not stored again.
        hear(0x96, "T#我说的", 0, 0, 1); // my own message, back from the air
        // Addressed to member 5, not this phone, so it is not filed.
        hear(0x97, "T#悄悄", 0, 12, 5, 6); // [?, sender, target, length, text]: for member 5
        hear(0x97, "T#在哪", 0, 12, 1, 6); // for me
        assertEquals(1, chats.getGroupChatHistoryMessageList("1").size());
        assertEquals("小李", chats.getGroupChatHistoryMessageList("1").get(0).getGroupChatModel().getMemberInfo().getNickname());
        // The private message is filed under this phone's number and the sender's, 1 and 12.
        assertEquals(1, chats.getSingleChatHistoryMessageList("1", "12").size());
        assertEquals("在哪", chats.getSingleChatHistoryMessageList("1", "12").get(0).getTextMsgModel().getMsgContent());
    }

    @Test
    public void unreadCountsGrowPerChatUntilRead() {
        // Before any message the team count is an empty string, not "0".
        assertEquals("", RequestMessageHandler.getUnReaderMessageCountOfTeam("1"));
        // Each call adds one to the team's count and broadcasts the new total.
        RequestMessageHandler.sendUnReaderMessageCountOfGroupBroadcast("1", app);
        RequestMessageHandler.sendUnReaderMessageCountOfGroupBroadcast("1", app);
        RequestMessageHandler.sendUnReaderMessageCountOfSingleBroadcast("12", app);
        assertEquals("2", RequestMessageHandler.getUnReaderMessageCountOfTeam("1"));
        assertEquals("1", RequestMessageHandler.getUnReaderMessageCountOfSingle("12"));
        // Keeps the last group-count broadcast seen. It carries the total after both increments,
        // which is 2.
        Intent told = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (RequestMessageHandler.ACTION_BROADCAST_GROUP_UNREADER_MSG_COUNT.equals(i.getAction())) {
                told = i;
            }
        }
        assertEquals(2, told.getIntExtra("count", 0));

        // Deleting the team's count leaves the private count untouched.
        RequestMessageHandler.deleteUnReaderMessageCountOfTeam("1");
        assertEquals("", RequestMessageHandler.getUnReaderMessageCountOfTeam("1"));
        assertEquals("1", RequestMessageHandler.getUnReaderMessageCountOfSingle("12"));
        // clearAllUnReaderMsgCount resets the private counts as well.
        RequestMessageHandler.clearAllUnReaderMsgCount();
        assertEquals("", RequestMessageHandler.getUnReaderMessageCountOfSingle("12"));
    }

    /** The radio delivers command cmd: its leading body bytes, then the GBK text. */
    private void hear(int cmd, String text, int... head) {
        // GBK uses one byte for ASCII and two for each Chinese character, so "T#在哪" is 2 + 4 = 6
        // bytes. That matches the length in the whisper's head.
        byte[] t = text.getBytes(Charset.forName("GBK"));
        byte[] body = new byte[head.length + t.length];
        for (int i = 0; i < head.length; i++) {
            // Each int is cut to its low 8 bits, so the head values are given as unsigned numbers.
            body[i] = (byte) head[i];
        }
        // The text goes right after the head bytes.
        System.arraycopy(t, 0, body, head.length, t.length);
        radio.send(cmd, body);
        // The radio hands the frame over on the main looper. Idling it lets the handler finish
        // before hear returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
