/*
 * Checks the team, member and chat helpers directly against the database, with no screens
 * involved. setUp builds one fixture: a leader who is logged in, team 7 with the leader as member
 * 1, and a second member as number 2. Each test then works through group and private messages,
 * membership rules, or switching the login user. The chat database is reset before and after each
 * test because the helpers share one database handle within the process.
 */
package com.torvalix.xlapp.chart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.ChatTitleModel;
import com.torvalix.xlapp.chart.models.GroupChatModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.hosts.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Team, member and chat storage through the chart/db helpers on xl.db. */
@RunWith(RobolectricTestRunner.class)
public class TeamChatStorageTest {

    private Context ctx;
    private MemberInfoDBHelper members;
    private TeamInfoDBHelper teams;
    private ChatDBHelper chats;
    /**
     * Uid strings returned by createMember. Other calls identify a person by uid, some by member
     * number.
     */
    private String leader;
    private String member;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        AndroidHost.forgetChatDatabase(); // an earlier test's, in this process
        members = new MemberInfoDBHelper(ctx);
        teams = new TeamInfoDBHelper(ctx);
        chats = new ChatDBHelper(ctx);
        // createMember returns the new row's uid. The seventh argument is the phone number that
        // setCurrentLoginUser looks up.
        leader = members.createMember("队长", "01", "男", "30", "", "", "13800000001", "");
        member = members.createMember("队员", "02", "女", "25", "", "", "13800000002", "");
        // Logging in by phone number must make getCurrentUserId return the leader's uid.
        assertTrue(members.setCurrentLoginUser("13800000001"));
        assertEquals(leader, members.getCurrentUserId());
        // Creates team 7 with the leader. A positive id shows the row was inserted.
        TeamInfoModel team = teams.createTeamByLeader(leader, "7", "登山队", "03", "5", "2026-12-14 10:00:00", 1);
        assertTrue(team.getId() > 0);
        // Gives the leader member number 1 in team 7. The membership checks below depend on it.
        teams.setLeaderNo("7", leader, "1");
        // Adds the second member as number 2 in team 7.
        assertTrue(teams.joinTeam(member, "2", "7"));
    }

    @After
    public void tearDown() {
        // DBHelper keeps one DbUtils for the process; each test gets a fresh database.
        AndroidHost.forgetChatDatabase();
    }

    @Test
    public void groupAndSingleChatAreStoredAndListed() throws Exception {
        assertTrue(chats.saveTextMsgOfGroupChat("7", "1", "大家好", 1, 1));
        // messages are stamped to the millisecond: the later one must be later
        long first = System.currentTimeMillis();
        // Spins in 1 ms sleeps until the clock passes the millisecond of the first save.
        while (System.currentTimeMillis() == first) {
            Thread.sleep(1);
        }
        assertTrue(chats.saveTextMsgOfGroupChat("7", "2", "收到", 0, 1));
        // Private message in team 7 from member 1 to member 2.
        assertTrue(chats.saveTextMsgOfSingleChat("7", "1", "2", "在哪", 1, 1));

        List<MessageModel> history = chats.getGroupChatHistoryMessageList("7");
        assertEquals(2, history.size());
        // History is in time order, so index 1 is the reply. It joins back to the member's profile
        // through member number 2.
        assertEquals("队员", history.get(1).getGroupChatModel().getMemberInfo().getNickname());
        assertEquals("收到", history.get(1).getTextMsgModel().getMsgContent());

        List<MessageModel> single = chats.getSingleChatHistoryMessageList("1", "2");
        assertEquals(1, single.size());
        assertEquals("在哪", single.get(0).getTextMsgModel().getMsgContent());

        // The latest-chat list puts title models between the chat models: the group title, the
        // team chat, the private title, then one row for each private partner.
        List<ChatModel> list = chats.getAllLatestChatListOfCurrentLoginUser(leader);
        assertEquals("群聊", ((ChatTitleModel) list.get(0)).getTitle());
        assertTrue(list.get(1) instanceof GroupChatModel);
        assertEquals("私聊", ((ChatTitleModel) list.get(2)).getTitle());
        assertEquals("2", ((SingleChatModel) list.get(3)).getToMemberNo());
    }

    @Test
    public void membershipRulesFollowTheStoredRelations() throws Exception {
        assertEquals("1", members.getCurrentMemberNo());
        // Looks up a uid from a member number within the stored relations.
        assertEquals(member, members.getUidOfMemberByMemberNo("2"));
        // found by uid or by member number
        assertTrue(teams.hasJoinedTeam(member));
        // hasJoinedTeam accepts either a uid or a member number. "9" matches neither.
        assertTrue(teams.hasJoinedTeam("2"));
        assertFalse(teams.hasJoinedTeam("9"));
        // Only member 1 is the leader of team 7.
        assertTrue(teams.isLeader("1", "7"));
        assertFalse(teams.isLeader("2", "7"));
        // joining again updates the one relation instead of adding a second
        assertTrue(teams.joinTeam(member, "3", "7"));
        // Rejoining with number 3 replaces number 2, so looking up by 2 now finds nothing.
        assertEquals("3", members.getTeamToMemberByUid(member).getMemberNo());
        assertNull(members.getUidOfMemberByMemberNo("2"));
        // the leader cannot be kicked; a member is removed with his chats
        assertFalse(teams.kickTeam("1", "7"));
        chats.saveTextMsgOfGroupChat("7", "3", "再见", 0, 1);
        assertTrue(chats.saveTextMsgOfSingleChat("8", "3", "1", "别队的话", 1, 1)); // a chat of another team
        // Kicking number 3 deletes the member's profile and team 7's group history. The private
        // chat filed under team 8 survives, because private history is looked up by member numbers
        // alone.
        assertTrue(teams.kickTeam("3", "7"));
        assertNull(members.getMemberInfoByUid(member));
        assertEquals(0, chats.getGroupChatHistoryMessageList("7").size());
        assertEquals(1, chats.getSingleChatHistoryMessageList("3", "1").size());
    }

    @Test
    public void loginFlagMovesToTheNewUser() throws Exception {
        // Switching login to a known phone moves the current user to that member.
        assertTrue(members.setCurrentLoginUser("13800000002"));
        assertEquals(member, members.getCurrentUserId());
        // An unknown phone number fails. It still clears the previous login, so no current user is
        // reported afterwards.
        assertFalse(members.setCurrentLoginUser("13900000000"));
        assertEquals("", members.getCurrentUserId());
    }
}
