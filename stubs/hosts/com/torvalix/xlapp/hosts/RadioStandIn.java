/*
 * Stand-in for the radio: a BLE peripheral on Robolectric's Bluetooth shadows. It is a device,
 * not rebuilt: it offers the GATT service of service/SampleGattAttributes, collects the frames
 * the app writes ([0xAA, 0x01, msg...] in pieces of at most 15 bytes) and sends commands
 * [0xAA, 0x01, cmd, len, body...] back as notifications [n, n payload bytes].
 * While not connected it advertises to the phone's LE scans. It answers from the state it keeps:
 * 0xA2 version -> 0xA2 [version text]; 0xA3 battery -> 0xA3 [level]; 0xA5 ROM file -> 0xA5
 * [0, 7 characters]; 0xA4 flashes its light; 0x64 A-GPS file time -> 0x65 [0, time ms, 8 bytes
 * little-endian]; 0x60 A-GPS block [index LE, 10 bytes] -> 0x61 [0, 90]; 0x62 A-GPS end [time]
 * -> 0x63 [0, 90], the blocks then are its file; queued SOS frames 0x94/0x95 -> 0x7F [0, code, 1,
 * 5], and 0x95 (SOS off) also -> 0x34 [0, 1]. Firmware-update frames go to RadioFirmware, whose
 * boot loader answers them only while it runs (no firmware, or after a reset or the boot-mode
 * command 0x50 for an update). Team and chat frames are not answered yet. Its answers reach the
 * app on the main looper.
 */
package com.torvalix.xlapp.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.torvalix.xlapp.service.SampleGattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

public class RadioStandIn {

    public static final String ADDRESS = "00:11:22:33:44:55";
    /** The name DeviceManageActivity knows (DEVICE_NAME): it tests the light and closes. */
    public static final String NAME = "Torvalix";
    /** Payload bytes in one notification: a 20-byte BLE packet less the length byte. */
    private static final int CHUNK = 19;
    /** Status byte of a good A-GPS write, as ComService reads it. */
    private static final byte OK = 90;
    /** The radio of the last phone: a test's phone does not hear an earlier test's radio. */
    private static RadioStandIn last;

    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic notifyChar;
    private final BluetoothGattCharacteristic writeChar;
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final RadioFirmware firmware = new RadioFirmware(this);
    private final Handler air = new Handler(Looper.getMainLooper());
    /** The test's Android process: a radio of an earlier test answers nobody after it. */
    private final Object process = RuntimeEnvironment.getActivityThread();
    private final RadioTeam team = new RadioTeam(this);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private volatile boolean off;

    private volatile String version = "1.2.0";
    private volatile int battery = 80;
    /** Its signal at the phone, in dBm. */
    private final int rssi = -60;
    private int lightFlashes;
    /** Its A-GPS file and the time (ms) of it, 0 while it has none; blocks of a write in progress. */
    private byte[] agpsFile = new byte[0];
    private long agpsTime;
    private final TreeMap<Integer, byte[]> agpsBlocks = new TreeMap<Integer, byte[]>();

    /** Switches the phone's Bluetooth on and the radio on, within its range. */
    @SuppressWarnings("deprecation")
    public static RadioStandIn switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        synchronized (RadioStandIn.class) {
            if (last != null) {
                last.off = true;
            }
            last = new RadioStandIn(adapter.getRemoteDevice(ADDRESS));
            return last;
        }
    }

    private RadioStandIn(BluetoothDevice device) {
        this.device = device;
        Shadows.shadowOf(device).setName(NAME);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(SampleGattAttributes.SERVICE_GATT), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.CHARACTERISTIC_READ),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        writeChar = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.CHARACTERISTIC_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(writeChar);
        Shadows.shadowOf(device).setGattConnectionInterceptor(g -> accept(g, service));
    }

    private void accept(BluetoothGatt g, BluetoothGattService service) {
        gatt = g;
        synchronized (this) {
            pending.reset();
        }
        ShadowBluetoothGatt shadow = Shadows.shadowOf(g);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(writeChar.getUuid())) {
                    received(c.getValue());
                }
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }
        });
        // The radio accepts the connection at once.
        shadow.notifyConnection(ADDRESS);
    }

    private synchronized void received(byte[] piece) {
        pending.write(piece, 0, piece.length);
        final byte[] frame = pending.toByteArray();
        if (piece.length < 15 || frame.length == frameLength(frame) || RadioTeam.ends(frame)) {
            pending.reset();
            // the answer is on its way before the frame is listed (see awaitFrame)
            if (!off) {
                air.post(() -> {
                    if (RuntimeEnvironment.getActivityThread() == process) {
                        answer(frame);
                    }
                });
            }
            frames.add(frame);
        }
    }

    /**
     * The length of the frame that starts with head where the radio reads it from the command:
     * fixed for the A-GPS and profile commands, from the length byte for chat texts and ROM
     * blocks; 0 where it does not know it.
     */
    private static int frameLength(byte[] head) {
        if (head[0] == 0x7B) {
            return head.length > 3 && head[1] == 0x40 ? (head[3] & 0xFF) + 6 : 0;
        }
        if (head.length < 3) {
            return 0;
        }
        switch (head[2] & 0xFF) {
            case 0x08:
            case 0x09:
                return 30;
            case 0x60:
            case 0x62:
            case 0x64:
                return 15;
            case 0x96:
            case 0x97:
                return head.length > 6 ? (head[6] & 0xFF) + 8 : 0;
            default:
                return 0;
        }
    }

    /** Answers a frame from the app as the radio does. */
    private void answer(byte[] frame) {
        if (team.answer(frame)) {
            return;
        }
        if (frame[0] == 0x7B || (frame.length > 2 && frame[2] == 0x40)) {
            // boot-loader commands: answered only while the boot loader runs; the running
            // firmware takes the boot-mode command 0x50 alone, restarting into its boot loader
            if (version == null || firmware.bootLoaderRuns() || (frame.length > 3 && frame[3] == 0x50)) {
                firmware.answer(frame);
            }
            return;
        }
        if (frame.length > 2 && (frame[2] == (byte) 0xA1 || frame[2] == (byte) 0xA5)) { firmware.answer(frame); return; }
        if (frame.length < 3 || frame[0] != (byte) 0xAA || version == null) {
            return;
        }
        int cmd = frame[2] & 0xFF;
        switch (cmd) {
            case 0xA2:
                send(cmd, version.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xA3:
                send(cmd, (byte) battery);
                break;
            case 0xA4:
                lightFlashes++;
                break;
            case 0x64: {
                byte[] body = new byte[9];
                putLong(body, 1, agpsTime);
                send(0x65, body);
                break;
            }
            case 0x60: {
                int index = (frame[3] & 0xFF) | (frame[4] & 0xFF) << 8;
                if (index == 0) {
                    agpsBlocks.clear();
                }
                agpsBlocks.put(index, Arrays.copyOfRange(frame, 5, 15));
                send(0x61, (byte) 0, OK);
                break;
            }
            case 0x62: {
                boolean whole = !agpsBlocks.isEmpty() && agpsBlocks.firstKey() == 0
                        && agpsBlocks.lastKey() == agpsBlocks.size() - 1;
                if (whole) {
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    for (byte[] block : agpsBlocks.values()) {
                        file.write(block, 0, block.length);
                    }
                    agpsFile = file.toByteArray();
                    agpsTime = getLong(frame, 3);
                }
                agpsBlocks.clear();
                send(0x63, (byte) 0, whole ? OK : 0);
                break;
            }
            case 0x94:
            case 0x95:
                send(0x7F, (byte) 0, (byte) cmd, (byte) 1, (byte) 5);
                if (cmd == 0x95) {
                    send(0x34, (byte) 0, (byte) 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advertises once to each LE scan the phone runs, while the radio is not connected, as its
     * advertising does; the phone's step loop calls it.
     */
    @SuppressWarnings("deprecation")
    public void advertise() {
        if (off || isConnected()) {
            return;
        }
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01; // flags: LE general discoverable, no BR/EDR
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (LeScanCallback scan : new ArrayList<LeScanCallback>(Shadows.shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /**
     * The version text of its firmware; null: only the boot loader runs, which answers firmware
     * frames only.
     */
    public void setFirmwareVersion(String version) {
        this.version = version;
    }

    public void setBattery(int level) {
        battery = level;
    }

    public int getLightFlashes() {
        return lightFlashes;
    }

    /** The A-GPS file it holds (the blocks written to it, 10 bytes each). */
    public byte[] getAgpsFile() {
        return agpsFile;
    }

    /** The time (ms) of its A-GPS file, 0 while it has none. */
    public long getAgpsTime() {
        return agpsTime;
    }

    private static void putLong(byte[] b, int index, long v) {
        for (int i = 0; i < 8; i++) {
            b[index + i] = (byte) (v >> (8 * i));
        }
    }

    private static long getLong(byte[] b, int index) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (b[index + i] & 0xFFL);
        }
        return v;
    }

    /** The radio's team part: its team state and the other members on the air. */
    public RadioTeam team() {
        return team;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The boot loader behind the radio, for the firmware update. */
    public RadioFirmware getFirmware() {
        return firmware;
    }

    public boolean isConnected() {
        return gatt != null && Shadows.shadowOf(gatt).isConnected();
    }

    /**
     * Frames the app has written so far, each joined from its pieces. A frame ends with a piece
     * shorter than 15 bytes or at the length its command gives (frameLength); any other frame
     * whose length is a multiple of 15 ends only with the next frame's first piece.
     */
    public synchronized List<byte[]> getFrames() {
        return new ArrayList<byte[]>(frames);
    }

    /**
     * Waits up to timeoutMs for the app's writer thread to write the n-th frame; the radio's
     * answer to it is then on the main looper.
     */
    public byte[] awaitFrame(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (this) {
                if (frames.size() > n) {
                    return frames.get(n);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Sends command cmd with body to the app, split into notifications. */
    public void send(int cmd, byte... body) {
        byte[] command = new byte[body.length + 4];
        command[0] = (byte) 0xAA;
        command[1] = 1;
        command[2] = (byte) cmd;
        command[3] = (byte) body.length;
        System.arraycopy(body, 0, command, 4, body.length);
        for (int i = 0; i < command.length; i += CHUNK) {
            byte[] part = Arrays.copyOfRange(command, i, Math.min(command.length, i + CHUNK));
            byte[] packet = new byte[part.length + 1];
            packet[0] = (byte) part.length;
            System.arraycopy(part, 0, packet, 1, part.length);
            notifyApp(packet);
        }
    }

    /** Delivers one raw notification packet, if the app has switched notifications on. */
    public void notifyApp(byte[] packet) {
        BluetoothGattDescriptor cccd = notifyChar.getDescriptor(
                UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (gatt == null || !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue())) {
            return;
        }
        notifyChar.setValue(packet);
        // The app's callback runs at once on the caller's thread, while on Android GATT callbacks
        // arrive on a Bluetooth binder thread unless connectGatt was given a Handler.
        app.onCharacteristicChanged(gatt, notifyChar);
    }

    /** The radio drops the link, e.g. switched off or out of range. */
    public void disconnect() {
        if (gatt != null) {
            Shadows.shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }
}
