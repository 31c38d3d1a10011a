/*
 * Drives DeviceManageActivity and BluetoothLeService through the UI against RadioStandIn. Scanning
 * lists the radio, and connecting closes the screen back to MainActivity and saves the radio as
 * the default. Disconnecting, from the radio's side or from the screen, lets the next scan list it
 * again. At start-up, a saved default address is reconnected without a CHANGE_XB broadcast. A
 * saved address of another radio is dropped when the screen scans, and connecting to the new radio
 * raises a dialog and makes it the default. Connection state reads 0 when dropped, 1 while trying
 * and 2 when connected.
 */
package com.torvalix.xlapp.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Finding, connecting and dropping the radio; the default radio. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageActivityTest {

    /**
     * Checked against every broadcast in the second test; it must never appear while the connected
     * radio is the default.
     */
    private static final String CHANGE_XB = "com.torvalix.service.GpsService_BROADCAST_CHANGE_XB";

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Looks the view up from the window's decor view, the root of everything the screen shows.
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Reads the service through the ComService singleton on every call, so the instance bound for
     * the current launch is used.
     */
    private static BluetoothLeService ble() {
        return ComService.getInstance().mBluetoothLeService;
    }

    @Test
    public void scanConnectAndDisconnectTheRadio() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        // Skips the first-run guide so the launch lands on the login screen.
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.youke);
        phone.waitFor(MainActivity.class);
        phone.tap(R.id.layout_my).tap(R.id.rl_device_control);
        DeviceManageActivity screen = phone.waitFor(DeviceManageActivity.class);

        // the radio answers the scan and is listed with its signal
        ListView list = screen.findViewById(R.id.device_list);
        // The scan fills the list asynchronously; exactly one row means RadioStandIn is the only
        // device found.
        phone.waitUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(RadioStandIn.NAME, text(row, R.id.tv_decive_name));
        assertEquals(RadioStandIn.ADDRESS, text(row, R.id.tv_adress));
        // The signal icon is compared by the resource it was created from, which tells which
        // signal drawable the row chose.
        assertEquals(R.drawable.signal4,
                shadowOf(((ImageView) row.findViewById(R.id.iv_rsi)).getDrawable()).getCreatedFromResId());

        // connecting: the screen shows it connected, flashes its light, says so and closes
        row.findViewById(R.id.btn_connent).performClick();
        // The connected panel turning visible marks the end of the connect.
        phone.waitUntil(() -> screen.findViewById(R.id.ll_connect).getVisibility() == View.VISIBLE);
        assertEquals(2, ble().getConnectState());
        assertEquals(RadioStandIn.ADDRESS, text(screen, R.id.tv_adress));
        // The screen closes itself after connecting and leaves MainActivity on top; the toast and
        // one light flash follow.
        phone.waitFor(MainActivity.class);
        assertEquals(phone.app().getString(R.string.device_manage_activity_0), phone.lastToast());
        phone.waitUntil(() -> phone.radio.getLightFlashes() == 1);
        // The connected radio is now saved as the default address.
        assertEquals(RadioStandIn.ADDRESS, ble().getDefaultAddress());

        // the radio drops the link: the next scan lists it again, and it connects again
        phone.radio.disconnect();
        // The app notices the drop asynchronously, so this waits for state 0.
        phone.waitUntil(() -> ble().getConnectState() == 0);
        phone.tap(R.id.rl_device_control);
        DeviceManageActivity afterDrop = phone.waitFor(DeviceManageActivity.class);
        ListView dropped = afterDrop.findViewById(R.id.device_list);
        phone.waitUntil(() -> dropped.getChildCount() == 1);
        assertEquals(RadioStandIn.ADDRESS, text(dropped.getChildAt(0), R.id.tv_adress));
        // Connecting a second time again closes the screen.
        dropped.getChildAt(0).findViewById(R.id.btn_connent).performClick();
        phone.waitFor(MainActivity.class);
        assertEquals(2, ble().getConnectState());

        // back on the screen it is shown connected; disconnecting puts it back in the list
        phone.tap(R.id.rl_device_control);
        DeviceManageActivity again = phone.waitFor(DeviceManageActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_connect).getVisibility());
        assertEquals(RadioStandIn.NAME, text(again, R.id.tv_decive_name));
        // On a connected screen, the same button id disconnects. The checks right after it do not
        // wait, so the drop has taken effect by the time the tap returns.
        phone.tap(R.id.btn_connent);
        assertEquals(0, ble().getConnectState());
        assertFalse(phone.radio.isConnected());
        assertEquals(View.GONE, again.findViewById(R.id.ll_connect).getVisibility());
        ListView list2 = again.findViewById(R.id.device_list);
        // A new scan refills the list.
        phone.waitUntil(() -> list2.getChildCount() == 1);
        assertEquals(RadioStandIn.ADDRESS, text(list2.getChildAt(0), R.id.tv_adress));
    }

    @Test
    public void theDefaultRadioIsConnectedAgainAtTheNextStart() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS); // the last run's
        phone.launch();
        // The saved address alone makes the app connect at launch, with no screen opened.
        phone.waitUntil(() -> phone.radio.isConnected());
        assertEquals(2, ble().getConnectState());
        // Two more seconds of app time give any late broadcast the chance to be sent before the
        // loop checks.
        phone.run(Duration.ofSeconds(2));
        for (Intent sent : shadowOf(phone.app()).getBroadcastIntents()) {
            assertNotEquals(CHANGE_XB, sent.getAction());
        }
    }

    @Test
    public void anotherRadioThanTheDefaultOneIsReportedAsChanged() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, "00:11:22:33:44:66"); // away now
        // a signed-in member who chatted in a team over that radio
        MemberInfoDBHelper members = new MemberInfoDBHelper(phone.app());
        String uid = members.createMember("老张", "01", "男", "40", "", "", "13800000009", "");
        TeamInfoDBHelper teams = new TeamInfoDBHelper(phone.app());
        teams.createTeamByLeader(uid, "7", "登山队", "03", "5", "2026-12-14 10:00:00", 1);
        teams.setLeaderNo("7", uid, "1");
        SpUtils.putKeyString(SpUtils.USER_UID, uid);
        SpUtils.putKeyString(SpUtils.TOKEN, "t-1");
        // The team message is stored before launch, so the app starts with this chat history in
        // place.
        assertTrue(new ChatDBHelper(phone.app()).saveTextMsgOfGroupChat("7", "1", "大家好", 1, 1));
        phone.launch();
        phone.waitFor(MainActivity.class);
        assertEquals(1, ble().getConnectState()); // still trying the old one

        phone.tap(R.id.layout_chat).tap(R.id.layout_my).tap(R.id.rl_device_control);
        DeviceManageActivity screen = phone.waitFor(DeviceManageActivity.class);
        assertEquals(0, ble().getConnectState()); // the screen dropped the attempt to scan
        ListView list = screen.findViewById(R.id.device_list);
        phone.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btn_connent).performClick();
        // Connecting to a radio other than the saved one raises a dialog carrying
        // conversation_frg_4.
        phone.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(phone.app().getString(R.string.conversation_frg_4),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The new radio's address replaces the old default asynchronously, hence the wait.
        phone.waitUntil(() -> RadioStandIn.ADDRESS.equals(ble().getDefaultAddress()));
    }
}
