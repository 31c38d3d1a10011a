package com.torvalix.xlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.user.activity.UpdateRomActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** The main screen polls the radio's link and checks its firmware version. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRadioTest {

    private static Phone guestOnMainScreen(String defaultRadio, String radioFirmware) throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, defaultRadio);
        phone.radio.setFirmwareVersion(radioFirmware);
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.youke);
        phone.waitFor(MainActivity.class);
        return phone;
    }

    /**
     * Returns null when no alert dialog has been shown, so a missing dialog never equals an
     * expected title.
     */
    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void olderFirmwareOnTheRadioIsOfferedAnUpdateThatSucceedsDuringTheAgpsUpload() throws Exception {
        Phone phone = guestOnMainScreen(RadioStandIn.ADDRESS, "1.1.9");
        String newFirmware = phone.app().getString(R.string.main_activity_2);
        phone.waitUntil(() -> newFirmware.equals(latestDialogTitle()));
        // The version is kept as an integer built from its digits: 1.1.9 gives 119, and 1.2.0
        // gives 120 in the next test.
        assertEquals(119, ComService.romVer);

        phone.tapDialog(DialogInterface.BUTTON_POSITIVE);
        UpdateRomActivity rom = phone.waitFor(UpdateRomActivity.class);
        // Zero here means the update screen opened before the A-GPS upload finished, so the update
        // below runs alongside it.
        assertEquals(0, phone.radio.getAgpsTime()); // the A-GPS file is still being written
        TextView file = rom.findViewById(R.id.txtRomFile);
        phone.waitUntil(() -> file.getCurrentTextColor() == 0xff3fb4db); // the radio told its rom type
        phone.tap(R.id.btnUpdate);
        // Waits for either closing label, then requires the success text; on failure, all visible
        // texts appear in the assertion message.
        phone.waitUntil(() -> phone.texts().contains("完成") || phone.texts().contains("退出"));
        assertTrue(phone.texts().toString(), phone.texts().contains("升级成功"));
        // the closing reset goes out through the writer thread, after the screen says so
        phone.waitUntil(() -> "120".equals(phone.radio.getFirmware().version()));
    }

    @Test
    public void theBundledFirmwareIsOfferedNoUpdate() throws Exception {
        Phone phone = guestOnMainScreen(RadioStandIn.ADDRESS, "1.2.0"); // R.string.ver
        phone.waitUntil(() -> phone.radio.getAgpsTime() != 0); // the version was asked meanwhile
        // Three more seconds give a late dialog time to appear before the check that none was
        // shown.
        phone.run(Duration.ofSeconds(3));
        assertEquals(120, ComService.romVer);
        assertNull(latestDialogTitle());
    }

    @Test
    public void withoutAVersionAnswerTheBootTypeIsAskedAndAnUpdateOffered() throws Exception {
        Phone phone = guestOnMainScreen(RadioStandIn.ADDRESS, null); // only its boot loader runs
        // These are the first four bytes of the boot-type request, and only frames longer than
        // four bytes are compared on that prefix.
        byte[] bootType = { (byte) 0xAA, 1, 0x40, 1 };
        phone.waitUntil(() -> phone.radio.getFrames().stream()
                .anyMatch(f -> f.length > 4 && Arrays.equals(bootType, Arrays.copyOf(f, 4))));
        String romUpdate = phone.app().getString(R.string.rom_update);
        phone.waitUntil(() -> romUpdate.equals(latestDialogTitle()));
    }

    @Test
    public void aDefaultRadioOutOfRangeIsGivenUpAfterTheConnectPolls() throws Exception {
        Phone phone = guestOnMainScreen("00:11:22:33:44:66", "1.2.0");
        BluetoothLeService ble = ComService.getInstance().mBluetoothLeService;
        // Right after the main screen appears, the service is in state 1 for the unreachable
        // address, and the wait passes once it falls to 0.
        assertEquals(1, ble.getConnectState());
        phone.waitUntil(() -> ble.getConnectState() == 0);
    }
}
