/*
 * Walks through team creation on a simulated phone: pick a logo, enter the name, size and channel,
 * then submit. It then checks that the same settings reached the radio, the team and member
 * tables, and shared preferences. Last, it checks that the new team shows up on the chat tab.
 */
package com.torvalix.xlapp.chart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Creating a team: the radio is configured, the team and its leader are stored, the list shows it. */
@RunWith(RobolectricTestRunner.class)
public class NewTeamActivityTest {

    @Test
    public void createdTeamConfiguresTheRadioAndIsListed() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        phone.tap(R.id.btnCreateTeam);
        phone.waitFor(NewTeamActivity.class);
        // the team logo is picked from the logo grid
        phone.tap(R.id.logoLayout);
        LogoSelectActivity logos = phone.waitFor(LogoSelectActivity.class);
        GridView grid = (GridView) logos.findViewById(R.id.teamlogoList);
        // The logo grid offers exactly eight choices.
        assertEquals(8, grid.getAdapter().getCount());
        // Builds the view for grid index 3 and clicks its inner layout. The test expects the logo
        // stored later to read "03".
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.logolayoutId).performClick();
        phone.waitFor(NewTeamActivity.class);
        // type returns the phone, so the fields can be filled in a chain. The count is 5 and the
        // channel is 12.
        phone.type(R.id.teamName, "登山队").type(R.id.teamCount, "5").type(R.id.teamChannel, "12");
        phone.tap(R.id.btnCreate);
        phone.waitFor(TeamInfoActivity.class);

        assertEquals(12, phone.radio.team().channel());
        assertEquals(5, phone.radio.team().count());
        // The creator of a team becomes member 1.
        assertEquals(1, phone.radio.team().memberNo());
        TeamInfoModel team = new TeamInfoDBHelper(phone.app()).getCurrentTeamInfo(AppConstant.getCurrentUserId());
        assertEquals("登山队", team.getTeamName());
        assertEquals("03", team.getHeaderPic());
        assertEquals("1", new MemberInfoDBHelper(phone.app()).getCurrentMemberNo());
        // The default 0 passed here would show up if the key had never been written. Reading 12
        // and 1 proves the channel and member number were saved.
        assertEquals(12, SpUtils.getKeyInt("P_TEAM_CHANNEL", 0));
        assertEquals(1, SpUtils.getKeyInt("P_TEAM_MEMBER_NO", 0));
        // my profile goes to the team and the radio acknowledges it
        TeamPhones.allAcknowledged(phone);
        phone.back();
        // On the chat tab, row 0 is the group-chat title row, so the first team row is row 1.
        assertTrue(TeamPhones.rows(phone, R.id.conversationList).get(1).contains("登山队"));
    }
}
