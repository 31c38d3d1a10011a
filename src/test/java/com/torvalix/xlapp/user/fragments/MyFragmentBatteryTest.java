/*
 * Checks that the battery level of the linked radio reaches the my tab and is read again when the
 * tab opens. The radio is paired before launch, so the level is already known on the login screen.
 * The level is changed after login, so only a fresh query can show the new value.
 */
package com.torvalix.xlapp.user.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The my tab shows the radio's battery level. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentBatteryTest {

    @Test
    public void theRadiosBatteryLevelIsShownAndRefreshed() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        // The saved address makes the service connect at launch.
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS);
        phone.radio.setBattery(76);
        phone.launch();
        phone.waitFor(LoginActivity.class);
        // The level is awaited on the login screen, so it is read on connect, before any login.
        phone.waitUntil(() -> ComService.getBatteryVal() == 76); // asked once connected
        phone.tap(R.id.youke);
        phone.waitFor(MainActivity.class);

        // Changed only after the first reading, so the 40 on screen proves the level was read
        // again.
        phone.radio.setBattery(40);
        phone.tap(R.id.layout_my);
        TextView battery = phone.current().findViewById(R.id.tvBattery);
        phone.waitUntil(() -> "40".equals(battery.getText().toString()));
    }
}
