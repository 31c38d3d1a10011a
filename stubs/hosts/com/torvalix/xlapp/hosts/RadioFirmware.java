/*
 * The radio's boot loader, behind RadioStandIn: it answers the firmware-update commands of
 * ComService from the state it keeps, as the device does. Rom commands come as
 * [0xAA, 0x01, 0x40, cmd, 0, sum1, sum2], data blocks as [0x7B, 0x40, 0x08, len, index(2),
 * data(len - 2), sum1, sum2] (sums as ComService.romAddSum makes them); answers go back as command
 * 0x41 with body [0x41, cmd, n, data(n - 1), status] (status 90 = ok), a good block as command
 * 0x40. It also takes the two main-firmware commands of the update: reset (0xA1), which restarts
 * the radio (no answer), and the rom-file query (0xA5).
 */
package com.torvalix.xlapp.hosts;

import com.torvalix.xlapp.utils.CRC;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class RadioFirmware {

    private static final int OK = 90;
    private static final int FAILED = 0x55;
    private static final int HEADER = 256;

    private final RadioStandIn radio;
    /** Blocks written since the last erase, by index. */
    private final Map<Integer, byte[]> blocks = new TreeMap<Integer, byte[]>();
    private boolean bootMode, erased;
    /** The boot loader runs: from a reset or 0x50 until it runs a valid main firmware. */
    private volatile boolean booting;
    private String version = "";

    /** What the radio answers to the rom-file query 0xA5 (the app takes file for "4330-01"). */
    public volatile String romType = "4330-01";
    /** When set, the block with this index arrives corrupted every time and is refused. */
    public volatile int corruptBlock = -1;

    public RadioFirmware(RadioStandIn radio) {
        this.radio = radio;
    }

    public synchronized void answer(byte[] frame) {
        if (frame[0] == 0x7B) {
            write(Arrays.copyOfRange(frame, 1, frame.length));
            return;
        }
        byte[] msg = Arrays.copyOfRange(frame, 2, frame.length);
        if (msg[0] == (byte) 0xA1) { // reset: the radio restarts; its boot loader stays only on 0x50
            bootMode = false;
            booting = true;
        } else if (msg[0] == (byte) 0xA5) {
            byte[] type = romType.getBytes(StandardCharsets.US_ASCII);
            byte[] body = new byte[type.length + 1];
            body[0] = (byte) type.length;
            System.arraycopy(type, 0, body, 1, type.length);
            radio.send(0xA5, body);
        } else if (msg.length == 5 && sumsMatch(msg)) {
            command(msg[1] & 0xFF);
        }
    }

    /** Whether the boot loader runs (after a reset or 0x50), so that it answers the update's commands. */
    public boolean bootLoaderRuns() {
        return booting;
    }

    private void command(int cmd) {
        switch (cmd) {
            case 0x01: // boot type: 0x13 old boot loader, 0x82 new
                reply(cmd, 0x82);
                break;
            case 0x50: // stay in the boot loader (restarting into it from the main firmware)
                bootMode = true;
                booting = true;
                reply(cmd, OK);
                break;
            case 0x07: // erase the backup area
                erased = bootMode;
                if (erased) {
                    blocks.clear();
                }
                reply(cmd, erased ? OK : FAILED);
                break;
            case 0x09: // writing finished
                reply(cmd, erased && !blocks.isEmpty() ? OK : FAILED);
                break;
            case 0x06: // is the backup image valid?
                reply(cmd, valid() ? 1 : 0, OK);
                break;
            case 0x04: // run the main firmware
            case 0xA1: // restart the boot loader: it takes a valid backup image as main firmware
                if (valid()) {
                    version = new String(image(), 16, 16, StandardCharsets.US_ASCII).trim();
                    bootMode = false;
                    booting = false;
                }
                reply(cmd, valid() ? OK : FAILED);
                break;
            default:
                break;
        }
    }

    private void write(byte[] msg) {
        int len = msg.length > 6 ? msg[2] & 0xFF : -1;
        int index = len > 0 ? (msg[3] & 0xFF) | (msg[4] & 0xFF) << 8 : -1;
        boolean good = msg.length == len + 5 && msg[0] == 0x40 && msg[1] == 0x08 && sumsMatch(msg)
                && erased && index != corruptBlock;
        if (good) {
            blocks.put(index, Arrays.copyOfRange(msg, 5, 5 + len - 2));
            radio.send(0x40, (byte) 0x08, msg[3], msg[4], (byte) OK);
        } else {
            reply(0x08, FAILED);
        }
    }

    /** Answer [0x41, cmd, n, data..., status]. */
    private void reply(int cmd, int... dataAndStatus) {
        byte[] body = new byte[dataAndStatus.length + 3];
        body[0] = 0x41;
        body[1] = (byte) cmd;
        body[2] = (byte) dataAndStatus.length;
        for (int i = 0; i < dataAndStatus.length; i++) {
            body[3 + i] = (byte) dataAndStatus[i];
        }
        radio.send(0x41, body);
    }

    /** The check bytes of ComService.romAddSum: over 0x7B and msg without its last two bytes. */
    private static boolean sumsMatch(byte[] msg) {
        int n = msg.length;
        byte sum1 = (byte) (15 + n + 1 + 0x7B);
        byte sum2 = (byte) (15 ^ (n + 1) ^ 0x7B);
        for (int i = 0; i < n - 2; i++) {
            sum1 += msg[i];
            sum2 ^= msg[i];
        }
        return msg[n - 2] == sum1 && msg[n - 1] == sum2;
    }

    /** "main", version digits at 16, payload length at 32 and its CRC at 48 (little-endian). */
    private boolean valid() {
        byte[] image = image();
        if (image.length <= HEADER || !new String(image, 0, 4, StandardCharsets.US_ASCII).equals("main")
                || !new String(image, 16, 16, StandardCharsets.US_ASCII).trim().matches("\\d+")) {
            return false;
        }
        byte[] payload = Arrays.copyOfRange(image, HEADER, image.length);
        return intAt(image, 32) == payload.length && intAt(image, 48) == CRC.getCrc(payload);
    }

    private static int intAt(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    /** The image received since the last erase: its blocks joined in index order. */
    public synchronized byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : blocks.values()) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /** Version digits of the main firmware the radio runs after an update, "" before. */
    public synchronized String version() {
        return version;
    }
}
