/*
 * Checks ComService's chat sending against RadioStandIn. The GBK byte limits decide whether a chat
 * text is queued or refused, and the queue repeats its head frame until the radio's receipt for
 * that command reports success. Each test starts from fresh process singletons, binds the
 * services, connects to the radio and drains the main looper. So the first frame the radio sees is
 * the battery query, and every later frame index counts from 1.
 */
package com.torvalix.xlapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torvalix.xlapp.exception.DataIllegalException;
import com.torvalix.xlapp.hosts.AndroidHost;
import com.torvalix.xlapp.hosts.RadioStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

/** Chat frames for the radio: their GBK byte limits, and the queue that resends them until acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class ComServiceTeamQueueTest {

    /**
     * Chat text is measured in GBK, where each Chinese character used here takes two bytes and an
     * ASCII letter takes one.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private RadioStandIn radio;
    private ComService com;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared before the radio is switched on, so getInstance below builds a new ComService
        // instead of reusing one left by another test.
        AndroidHost.forgetProcessSingletons();
        radio = RadioStandIn.switchOn();
        AndroidHost.bindServicesForReal(app);
        com = ComService.getInstance();
        com.initBluetooth(app);
        // Lets the service binding finish so that mBluetoothLeService is set before connect is
        // called on it.
        shadowOf(Looper.getMainLooper()).idle();
        com.mBluetoothLeService.connect(RadioStandIn.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        com.release();
    }

    @Test
    public void textIsLimitedInGbkBytes() {
        // team chat: 64 bytes, 2 a Chinese character
        String team = "T#" + "山".repeat(31);
        assertTrue(com.sendTeamChart(team, 1));
        assertThrows(() -> com.sendTeamChart(team + "a", 1));
        // private chat: 37 bytes
        String single = "T#" + "山".repeat(17) + "a";
        assertTrue(com.sendChart(2, 1, single));
        assertThrows(() -> com.sendChart(2, 1, single + "a"));
        // Only the two accepted texts were queued; a refused text adds nothing.
        assertEquals(2, com.getMsgQueueCount());
    }

    @Test
    public void framesAreResentUntilTheRadioAcknowledges() throws Exception {
        radio.awaitFrame(0, 3000); // the battery query on connecting
        // the radio is in no team yet, so it acknowledges nothing by itself
        assertTrue(com.sendTeamChart("T#你好", 1));
        // The expected frame is 8 header bytes plus the 6 GBK bytes of the text (2 ASCII, 2 × 2
        // Chinese), copied in at index 8; byte 2 is 0x96, and byte 6 equals the text's byte count.
        byte[] frame = new byte[14];
        frame[0] = (byte) 0xAA;
        frame[1] = 1;
        frame[2] = (byte) 0x96;
        frame[6] = 6;
        System.arraycopy("T#你好".getBytes(GBK), 0, frame, 8, 6);
        // the queue is served every 5 s: the frame goes out, then again
        assertArrayEquals(frame, radio.awaitFrame(1, 12000));
        assertArrayEquals(frame, radio.awaitFrame(2, 12000));
        // a receipt for another command, or a failed one, leaves it queued
        ack(0x97, 1);
        ack(0x96, 0);
        // Neither receipt above removed the frame; only the next one, with code 0x96 and result 1,
        // does.
        assertEquals(1, com.getMsgQueueCount());
        ack(0x96, 1);
        assertEquals(0, com.getMsgQueueCount());

        // the sixth failure in all gives the queue up
        com.sendChart(2, 1, "T#在哪");
        // The failed 0x96 receipt earlier counts too, and the success in between did not clear the
        // tally. After these four failures it stands at five and the queue is kept; the next
        // failure is the sixth and empties it.
        for (int i = 0; i < 4; i++) {
            ack(0x97, 0);
        }
        assertEquals(1, com.getMsgQueueCount());
        ack(0x97, 0);
        assertEquals(0, com.getMsgQueueCount());
    }

    /** The radio's receipt [?, code, result, delay] for the head of the queue. */
    private void ack(int code, int result) {
        // Idling the main looper lets ComService handle the notification before the caller checks
        // the queue count.
        radio.send(0x7F, (byte) 0, (byte) code, (byte) result, (byte) 5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes only when the send throws DataIllegalException; a normal return ends in
     * AssertionError, and any other exception propagates unchanged.
     */
    private static void assertThrows(Runnable send) {
        try {
            send.run();
        } catch (DataIllegalException e) {
            return;
        }
        throw new AssertionError("not refused");
    }
}
