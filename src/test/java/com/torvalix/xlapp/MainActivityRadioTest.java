package com.torvalix.xlapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void olderFirmwareOnTheRadioIsOfferedAnUpdate() throws Exception {
        Phone phone = guestOnMainScreen(RadioStandIn.ADDRESS, "1.1.9");
        String newFirmware = phone.app().getString(R.string.main_activity_2);
        phone.waitUntil(() -> newFirmware.equals(latestDialogTitle()));
        assertEquals(119, ComService.romVer);
    }

    @Test
    public void withoutAVersionAnswerTheBootTypeIsAskedAndAnUpdateOffered() throws Exception {
        Phone phone = guestOnMainScreen(RadioStandIn.ADDRESS, null); // only its boot loader runs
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
        assertEquals(1, ble.getConnectState());
        phone.waitUntil(() -> ble.getConnectState() == 0);
    }
}
