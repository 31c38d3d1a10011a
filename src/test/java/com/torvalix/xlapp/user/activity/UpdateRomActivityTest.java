/*
 * Checks the firmware update that the help centre opens for a radio on an older version. A guest
 * logs in with the radio already linked, and the test waits for the screen to pick its ROM file.
 * After Update is tapped, the radio's firmware model records what its boot loader received. In the
 * first test the image is written, checked and run as version 120. In the second, one block is
 * refused and the screen shows a failure.
 */
package com.torvalix.xlapp.user.activity;

import android.content.Intent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioFirmware;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/** Firmware update from the help centre: the image goes to the radio's boot loader block by block. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRomActivityTest {

    @Test
    public void theImageIsWrittenCheckedAndRun() throws Exception {
        Phone phone = openUpdate();
        // The firmware model collects every block the app writes, so the image can be compared
        // byte by byte afterwards.
        RadioFirmware firmware = phone.radio.getFirmware();
        phone.tap(R.id.btnUpdate);
        phone.waitUntil(() -> "120".equals(firmware.version()));
        assertEquals("120", firmware.version()); // checked, and run by the radio
        assertTrue(phone.texts().containsAll(Arrays.asList("升级成功", "100%", "完成")));

        byte[] file;
        try (InputStream in = phone.app().getAssets().open("rom_4330.bin")) {
            // The asset is read with the activity's own readBytes3, so the expected bytes come
            // from the same reader the update uses.
            file = UpdateRomActivity.readBytes3(in);
        }
        byte[] image = firmware.image(); // header made by the app, then the file after its 256 bytes
        // Equal lengths show that the app's header replaces the file's first 256 bytes instead of
        // being added before them.
        assertEquals(file.length, image.length);
        assertArrayEquals(Arrays.copyOfRange(file, 256, file.length), Arrays.copyOfRange(image, 256, image.length));
    }

    @Test
    public void aRefusedBlockEndsTheUpdateWithAnError() throws Exception {
        Phone phone = openUpdate();
        // The radio refuses block 40, and every other block is accepted.
        phone.radio.getFirmware().corruptBlock = 40;
        phone.tap(R.id.btnUpdate);
        phone.waitUntil(() -> phone.texts().contains("退出"));
        // The screen ends at 13% with the write error and an exit button instead of a finish
        // button.
        assertTrue(phone.texts().containsAll(Arrays.asList("升级失败：写入数据失败", "13%", "退出")));
        phone.run(Duration.ofSeconds(3)); // the watchdog does not send the block again
        // Counts the frames that start with 0x7B and have 40 at index 4. Exactly four after the
        // three-second wait means the app stopped resending that block.
        assertEquals(4, phone.radio.getFrames().stream().filter(f -> f[0] == 0x7B && f[4] == 40).count());
        assertTrue(phone.texts().contains("升级失败：写入数据失败"));
        // An empty version means the radio never ran a new image.
        assertEquals("", phone.radio.getFirmware().version());
    }

    /**
     * Guest login, the radio linked; the update screen opened as the help centre opens it for a
     * radio on an older firmware.
     */
    private static Phone openUpdate() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        // With a saved address the service links to the radio at launch, without a device scan.
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS); // paired before
        // Matches the old_ver extra passed below.
        phone.radio.setFirmwareVersion("1.1.0");
        phone.launch();
        phone.waitFor(LoginActivity.class);
        phone.tap(R.id.youke);
        MainActivity main = phone.waitFor(MainActivity.class);
        phone.waitUntil(() -> ComService.getBatteryVal() > 0); // the link to the radio is up
        // The extras are built the way the help centre builds them: file names and version from
        // string resources, and the radio's current version as old_ver.
        main.startActivity(new Intent(main, UpdateRomActivity.class).putExtra("file", main.getString(R.string.file))
                .putExtra("file2", main.getString(R.string.file2)).putExtra("ver", main.getString(R.string.ver))
                .putExtra("old_ver", "1.1.0"));
        UpdateRomActivity rom = phone.waitFor(UpdateRomActivity.class);
        TextView file = (TextView) rom.findViewById(R.id.txtRomFile);
        phone.waitUntil(() -> file.getCurrentTextColor() == 0xff3fb4db); // the radio told its rom type
        // The label names rom_4330.bin, the asset that the first test reads back.
        assertEquals("Rom file:rom_4330.bin", file.getText().toString());
        return phone;
    }
}
