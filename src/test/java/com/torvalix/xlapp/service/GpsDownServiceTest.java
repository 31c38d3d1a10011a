/*
 * Runs a full app start with a signed-in member whose default radio is RadioStandIn, then waits
 * for the A-GPS transfer to finish. The file served by the u-blox route must end up both on
 * external storage and, byte for byte, on the radio. The radio's A-GPS time must be taken from the
 * route's time.
 */
package com.torvalix.xlapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.hosts.UbloxRoute;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A-GPS data: fetched from u-blox, stored, and written to a radio whose file is out of date. */
@RunWith(RobolectricTestRunner.class)
public class GpsDownServiceTest {

    @Test
    public void theCurrentFileIsFetchedAndWrittenToTheRadio() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        // Skips the first-run guide; the saved default address below makes the app connect to the
        // radio at launch.
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS);
        SpUtils.putKeyString(SpUtils.USER_UID, new MemberInfoDBHelper(phone.app())
                .createMember("老张", "01", "男", "40", "", "", "13800000009", ""));
        SpUtils.putKeyString(SpUtils.TOKEN, "t-1");
        phone.launch();
        phone.waitFor(MainActivity.class);

        // the radio has no file yet: it gets the new one in 10-byte blocks (about 10 s)
        phone.waitUntil(() -> phone.radio.getAgpsTime() != 0);
        UbloxRoute ublox = UbloxRoute.get();
        // The route gives its time in seconds and the radio holds milliseconds, hence the factor
        // of 1000.
        assertEquals(ublox.time() * 1000, phone.radio.getAgpsTime());
        File stored = new File(Environment.getExternalStorageDirectory(), "torvalix/.gps/current_1d.alp");
        // The stored copy is compared as well as the radio's, so both the download and the write
        // to the radio must be complete.
        assertArrayEquals(ublox.file(), Files.readAllBytes(stored.toPath()));
        assertArrayEquals(ublox.file(), phone.radio.getAgpsFile());
    }
}
