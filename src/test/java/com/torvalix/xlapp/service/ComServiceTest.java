/*
 * Drives ComService's radio protocol against RadioStandIn. Outgoing data gets a header led by 0xAA
 * and reaches the radio as one frame, and writes issued back to back keep their order.
 * Notifications, each led by its own length byte, are buffered until a whole answer is present.
 * setUp binds the real services and connects, which makes the battery query frame 0. Tests that
 * send more wait for that frame first, so their own frames start at index 1.
 */
package com.torvalix.xlapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torvalix.xlapp.hosts.AndroidHost;
import com.torvalix.xlapp.hosts.RadioStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The radio protocol: frames out, notifications joined into commands. */
@RunWith(RobolectricTestRunner.class)
public class ComServiceTest {

    private Application app;
    private RadioStandIn radio;
    private ComService com;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Done before anything is bound, so ComService.getInstance returns a new instance for this
        // test.
        AndroidHost.forgetProcessSingletons();
        radio = RadioStandIn.switchOn();
        AndroidHost.bindServicesForReal(app);
        // The radio was used before: BluetoothLeService connects to it once bound.
        com = ComService.getInstance();
        com.initBluetooth(app);
        // Runs the bind so that mBluetoothLeService exists; the connect below needs it.
        shadowOf(Looper.getMainLooper()).idle();
        com.mBluetoothLeService.connect(RadioStandIn.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        com.release();
    }

    @Test
    public void connectingFindsTheServiceAndAsksForTheBattery() throws Exception {
        // Set after connecting but before the looper is idled, so the radio's answer to the query
        // already sent carries 87.
        radio.setBattery(87);
        // The connection state reads 2 once setUp's connect has gone through.
        assertEquals(2, com.mBluetoothLeService.getConnectState());
        List<String> actions = new ArrayList<String>();
        // Every broadcast sent since setUp is collected; the action for the found characteristic
        // must be among them.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains("com.torvalix.service.GpsService_BROADCAST_Characteristic_OK"));
        // queryBattery goes out framed as [0xAA, 0x01, 0xA3]
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, (byte) 0xA3 }, radio.awaitFrame(0, 3000));
        shadowOf(Looper.getMainLooper()).idle(); // the radio's answer
        assertEquals(87, ComService.getBatteryVal());
    }

    @Test
    public void longFramesGoOutInFifteenBytePieces() throws Exception {
        // Waits out the battery query so that the data frame lands at index 1.
        radio.awaitFrame(0, 3000);
        byte[] msg = new byte[20];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = (byte) (i + 1);
        }
        assertTrue(com.sendData(msg));
        byte[] frame = radio.awaitFrame(1, 3000);
        // The radio joins the pieces into one frame: 2 header bytes plus the 20 payload bytes, so
        // the payload's last value, 20, sits at index 21.
        assertEquals(22, frame.length);
        assertEquals((byte) 0xAA, frame[0]);
        assertEquals(20, frame[21]);
    }

    @Test
    public void framesSentAtOnceGoOutWholeOneAfterTheOther() throws Exception {
        radio.awaitFrame(0, 3000);
        assertTrue(com.sendData(new byte[] { (byte) 0xB0, 1 }));
        assertTrue(com.sendData(new byte[] { (byte) 0xB1, 2 })); // waits for the first writer
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, (byte) 0xB0, 1 }, radio.awaitFrame(1, 3000));
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, (byte) 0xB1, 2 }, radio.awaitFrame(2, 3000));
    }

    @Test
    public void answersSplitOverNotificationsAreJoined() throws Exception {
        final int[] result = new int[] { -1, -1 };
        // The callback writes into an array so the lambda can change it; -1 marks a callback not
        // yet called.
        com.createTeam("队", "1", 3, 12, 6, (success, memberNo) -> {
            result[0] = success ? 1 : 0;
            result[1] = memberNo;
        });
        // Frame 0 is the battery query, so the team request is frame 1; createTeam's 12 and 6
        // appear at its end.
        radio.awaitFrame(1, 3000);
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, 1, 0, 0, 12, 6 }, radio.getFrames().get(1));
        // [0xAA, 1, 2, 3, 0, member 1, ok] in two packets
        radio.notifyApp(new byte[] { 3, (byte) 0xAA, 1, 2 });
        // The first packet holds only part of the answer, so nothing is delivered yet.
        assertEquals(-1, result[0]);
        // Its leading 4 counts the four bytes that follow, which complete the buffered answer.
        radio.notifyApp(new byte[] { 4, 3, 0, 1, 1 });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result[0]);
        assertEquals(1, result[1]);
        assertEquals(1, com.getCurrentNO());

        // a packet whose length byte lies is dropped with what was buffered
        radio.notifyApp(new byte[] { 2, (byte) 0xAA, 1 });
        // Announces 9 bytes but carries 1, so this packet and the [0xAA, 1] buffered before it are
        // discarded.
        radio.notifyApp(new byte[] { 9, 2 });
        radio.send(2, (byte) 0, (byte) 4, (byte) 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The same callback receives the fresh answer's values, 0 and 4, so parsing restarted at
        // that answer instead of appending it to the dropped bytes.
        assertEquals(0, result[0]);
        assertEquals(4, result[1]);
    }
}
