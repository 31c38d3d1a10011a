package com.torvalix.xlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** An SOS passed on by the radio raises the alert screen with its sound. */
@RunWith(RobolectricTestRunner.class)
public class SosDialogActivityTest {

    @Test
    public void anSosFromTheRadioOpensTheAlertWithItsSound() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS);
        SpUtils.putKeyString(SpUtils.USER_UID, new MemberInfoDBHelper(phone.app())
                .createMember("老张", "01", "男", "40", "", "", "13800000009", ""));
        SpUtils.putKeyString(SpUtils.TOKEN, "t-1");
        phone.launch();
        phone.waitFor(MainActivity.class);
        phone.waitUntil(() -> ComService.getBatteryVal() >= 0); // the link is up

        phone.radio.sos(2, 39.5, 115.45);
        SosDialogActivity alert = phone.waitFor(SosDialogActivity.class);
        assertEquals("昵称:未知", ((TextView) alert.findViewById(R.id.txtNick)).getText().toString());
        assertEquals("Lat:39.5\nLon:115.45", ((TextView) alert.findViewById(R.id.txtSite)).getText().toString());
        MediaPlayer sound = ReflectionHelpers.getField(alert, "mp");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        assertTrue(sound.isLooping());
    }
}
