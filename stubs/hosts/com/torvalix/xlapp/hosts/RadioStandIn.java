/*
 * Stand-in for the radio: a BLE peripheral on Robolectric's Bluetooth shadows. It is a device,
 * not rebuilt: it offers the GATT service of service/SampleGattAttributes, collects the frames
 * the app writes ([0xAA, 0x01, msg...] in pieces of at most 15 bytes) and sends commands
 * [0xAA, 0x01, cmd, len, body...] back as notifications [n, n payload bytes].
 */
package com.torvalix.xlapp.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.torvalix.xlapp.service.SampleGattAttributes;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RadioStandIn {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Torvalix XL";
    /** Payload bytes in one notification: a 20-byte BLE packet less the length byte. */
    private static final int CHUNK = 19;

    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic notifyChar;
    private final BluetoothGattCharacteristic writeChar;
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final RadioTeam team = new RadioTeam(this);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Switches the phone's Bluetooth on and the radio on, within its range. */
    @SuppressWarnings("deprecation")
    public static RadioStandIn switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        return new RadioStandIn(adapter.getRemoteDevice(ADDRESS));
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

    private void received(byte[] piece) {
        byte[] frame = null;
        synchronized (this) {
            pending.write(piece, 0, piece.length);
            if (piece.length < 15 || RadioTeam.ends(pending.toByteArray())) {
                frame = pending.toByteArray();
                frames.add(frame);
                pending.reset();
            }
        }
        if (frame != null) {
            answer(frame);
        }
    }

    /** Answers a frame from the app as the radio does. */
    private void answer(byte[] frame) {
        if (team.answer(frame)) {
            return;
        }
    }

    /** The radio's team part: its team state and the other members on the air. */
    public RadioTeam team() {
        return team;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null && Shadows.shadowOf(gatt).isConnected();
    }

    /**
     * Frames the app has written so far, each joined from its pieces. A frame whose length is a
     * multiple of 15 ends only with the next frame's first piece, as the radio has no other mark.
     */
    public synchronized List<byte[]> getFrames() {
        return new ArrayList<byte[]>(frames);
    }

    /** Waits up to timeoutMs for the app's writer thread to write the n-th frame. */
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
        app.onCharacteristicChanged(gatt, notifyChar);
    }

    /** The radio drops the link, e.g. switched off or out of range. */
    public void disconnect() {
        if (gatt != null) {
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
