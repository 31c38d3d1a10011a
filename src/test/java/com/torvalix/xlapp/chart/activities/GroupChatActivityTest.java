/*
 * Runs a whole team chat through the radio: a team is created and a member joins, then the test
 * sends text and a GPS location, inserts an emoji through the popup grid, and receives a member's
 * message. It ends by reopening the chat to check the stored history. What the app sent is read
 * from the radio's heard list. The keyboard is opened and closed by changing the screen-height
 * qualifier and firing global layout.
 */
package com.torvalix.xlapp.chart.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.TeamPhones;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.service.GpsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The team chat over the radio: sending text and location, emoji, a member's message, history. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    @Test
    public void chatGoesOverTheRadioBothWaysAndStays() throws Exception {
        Phone phone = TeamPhones.onChatTab("老王", "13900000001");
        TeamPhones.createTeam(phone, "登山队", 12, 7);
        phone.radio.team().memberJoins(12, "小李");
        phone.back();
        TeamPhones.tapRow(phone, R.id.conversationList, "登山队");
        GroupChatActivity chat = phone.waitFor(GroupChatActivity.class);

        // text: stored and shown at once, queued, sent as "T#..." and acknowledged by the radio
        phone.type(R.id.edit_emojicon_text, "大家好").tap(R.id.btn_chat_send);
        assertTrue(phone.texts().contains("大家好"));
        phone.waitUntil(() -> phone.radio.team().heard().contains("T#大家好"));
        TeamPhones.allAcknowledged(phone);

        // more than 22 bytes (GBK: 2 a character) is refused and kept in the box
        phone.type(R.id.edit_emojicon_text, "一二三四五六七八九十百千").tap(R.id.btn_chat_send);
        assertEquals(phone.app().getString(R.string.chart_activity_tips), phone.lastToast());
        assertEquals("一二三四五六七八九十百千", text(chat));
        // Clears the box so that after the emoji tap it holds only the emoji.
        phone.type(R.id.edit_emojicon_text, "");

        // my location, from the phone's GPS fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.907475);
        fix.setLongitude(116.391262);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits for GpsService's static location to pick up the simulated fix before the location
        // button is tapped.
        phone.waitUntil(() -> GpsService.location != null);
        phone.tap(R.id.btn_location);
        // The location message is the second one the radio heard, after the text. startsWith
        // accepts any digits after the fifth decimal of the latitude.
        phone.waitUntil(() -> phone.radio.team().heard().size() == 2);
        assertTrue(phone.radio.team().heard().get(1).startsWith("L#39.90747"));

        // emoji: with the keyboard open the emoji button shows the grid; a tap adds the emoji
        phone.tap(R.id.btn_emoji);
        keyboard(chat, true);
        PopupWindow popup = shadowOf(phone.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = find(popup.getContentView(), GridView.class);
        // Clicks the grid's first item; the box must then hold U+1F600, which Character.toChars
        // turns into a surrogate pair.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(new String(Character.toChars(0x1F600)), text(chat));
        keyboard(chat, false);
        // Closing the keyboard also hides the emoji popup.
        assertFalse(popup.isShowing());

        // a member's message
        phone.radio.team().memberSays(12, "收到");
        phone.waitUntil(() -> phone.texts().contains("收到"));
        assertTrue(phone.texts().contains("小李"));

        // the history stays after reopening
        phone.back();
        TeamPhones.tapRow(phone, R.id.conversationList, "登山队");
        phone.waitFor(GroupChatActivity.class);
        List<List<String>> rows = TeamPhones.rows(phone, R.id.chat_list);
        // Three rows, in order: the text, the location and the member's message.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).contains("大家好"));
        assertTrue(rows.get(2).contains("收到"));
    }

    private static String text(Activity chat) {
        return ((EditText) chat.findViewById(R.id.edit_emojicon_text)).getText().toString();
    }

    /**
     * The soft keyboard opens over the lower part of the screen or closes again: the visible
     * display frame shrinks below the window or grows back, and the window's layout listeners
     * are told.
     */
    private static void keyboard(Activity a, boolean open) throws Exception {
        // Halves the current height to open the keyboard and doubles it to close. With 640 dp,
        // open sets 320 and close reads 320 and sets 640, which restores the original height.
        int height = RuntimeEnvironment.getApplication().getResources().getConfiguration().screenHeightDp;
        RuntimeEnvironment.setQualifiers("+h" + (open ? height / 2 : height * 2) + "dp");
        View root = a.getWindow().getDecorView();
        // Invoked by reflection so that the window's global-layout listeners run against the
        // changed height.
        ViewTreeObserver.class.getMethod("dispatchOnGlobalLayout").invoke(root.getViewTreeObserver());
    }

    /**
     * Depth-first search returning the first view of the given type, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
