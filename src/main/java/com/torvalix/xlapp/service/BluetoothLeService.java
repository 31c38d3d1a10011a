/*
 * Clients bind and call connect, which opens a GATT link; its callbacks arrive on a Bluetooth
 * thread, update the shared state and report through broadcasts. Incoming characteristic values go
 * out as raw bytes in ACTION_DATA_AVAILABLE and as hex in the debug-log broadcasts, and successful
 * writes are logged the same way. The gatt, address and state fields are volatile because
 * callbacks and callers run on different threads, and connect and close also synchronize on the
 * service. Main-thread work, the delayed default-address save and the log-history insert, goes
 * through one main-looper Handler.
 */
package com.torvalix.xlapp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.torvalix.xlapp.BluetoothLogViewActivity;
import com.torvalix.xlapp.utils.ByteUtil;
import com.torvalix.xlapp.utils.SpUtils;

import java.util.UUID;

/**
 * 蓝牙 BLE 连接服务（结构同 Android "BluetoothLeGatt" 示例）。
 * Bound only (ComService.initBluetooth), never started. It manages one GATT connection to the
 * beacon and reports it through implicit broadcasts with the prefix "com.torvalix.bluetooth.le.".
 * <p>
 * Connect state (getConnectState): 0 disconnected, 1 connecting, 2 connected, i.e. the
 * BluetoothProfile.STATE_* values.
 * <p>
 * Default address = the persisted last device whose services were discovered; ComService
 * auto-connects to it on bind. Now address = the target of the last connect(), none once the link
 * is lost or closed. ComService.checkXB
 * compares the two right after ACTION_GATT_SERVICES_DISCOVERED, so the new default is written only
 * SAVE_DEFAULT_DELAY ms after that broadcast, on the main thread (see onServicesDiscovered), or
 * at once if the service is unbound/destroyed before then.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * These are the same numbers as BluetoothProfile, so getConnectState can be compared with
     * either.
     */
    public static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED; // 0
    public static final int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING; // 1
    public static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED; // 2

    /**
     * Sent with sendBroadcast and no package, so any receiver registered for the action gets them;
     * the connection and discovery actions carry no extras.
     */
    public static final String ACTION_GATT_CONNECTED = "com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.torvalix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE";
    /** 调试日志：收到的数据（BluetoothLogViewActivity） */
    public static final String ACTION_DATA_AVAILABLE_IN = "com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE_IN";
    /** 调试日志：发出的数据（BluetoothLogViewActivity） */
    public static final String ACTION_DATA_AVAILABLE_OUT = "com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE_OUT";
    /** byte[]，ACTION_DATA_AVAILABLE 的原始数据 */
    public static final String EXTRA_BYTE_DATA = "com.torvalix.bluetooth.le.EXTRA_BYTE_DATA";
    /** String（十六进制），ACTION_DATA_AVAILABLE_IN / _OUT 的数据 */
    public static final String EXTRA_DATA = "com.torvalix.bluetooth.le.EXTRA_DATA";

    /** SharedPreferences 键：默认（上次连接成功的）信标地址 */
    public static final String KEY_DEFAULT_ADDRESS = "BLE_DEFAULT_ADDRESS";
    /** 发现服务后延迟多久再保存默认地址（让 ComService.checkXB 先比较新旧地址） */
    static final long SAVE_DEFAULT_DELAY = 1000L;

    /** 信号强度（dBm），由 onReadRemoteRssi 更新；断开后重置为 -100 */
    public int BLERSSI = -100;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Cleared only by close; methods copy it into a local before use, so a concurrent close can't
     * null it between the check and the call.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    /**
     * Set before connectGatt and cleared when the link drops or closes, so a later connect to the
     * same device takes the new-connection path, which closes the old gatt first.
     */
    private volatile String mBluetoothDeviceAddress;
    private volatile int mConnectionState = STATE_DISCONNECTED;

    /** 等待保存的默认地址 */
    private volatile String mPendingDefaultAddress;
    /**
     * Uses the main looper, so delayed saves and log inserts run on the main thread whichever
     * thread posts them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can cancel the exact pending save.
     */
    private final Runnable mSaveDefaultAddress = new Runnable() {
        public void run() {
            saveDefaultAddressNow();
        }
    };

    /**
     * Every bind returns this same binder; getService hands the service object itself to clients
     * in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /** GATT 回调：连接状态、发现服务、数据收发、RSSI。Plain methods, a test may call them directly. */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mBluetoothGatt == null) {
                    // connectGatt 还没返回时回调已到达
                    mBluetoothGatt = gatt;
                }
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server, status=" + status);
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // If discovery fails to start, the link stays connected but no
                // ACTION_GATT_SERVICES_DISCOVERED follows.
                boolean started = gatt != null && gatt.discoverServices();
                Log.i(TAG, "Attempting to start service discovery: " + started);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                // 连接已断开（无论哪一方断开）：不再有当前设备，扫描时重新列出它
                mBluetoothDeviceAddress = null;
                BLERSSI = -100;
                Log.i(TAG, "Disconnected from GATT server, status=" + status);
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing and keeps the old default.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            // 只把带信标服务的设备记为默认设备。延迟保存：ComService 收到上面的广播后
            // 在 checkXB 里比较 getNowDeviceAddress 与 getDefaultAddress（旧值），
            // 比较之后才写入新地址。
            String address = gatt != null ? gatt.getDevice().getAddress() : mBluetoothDeviceAddress;
            // Example: a discovery at time t broadcasts at once and stores the address at t + 1000
            // ms; a second discovery within that second replaces the pending address and restarts
            // the delay.
            if (address != null && gatt != null
                    && gatt.getService(UUID.fromString(SampleGattAttributes.SERVICE_GATT)) != null) {
                // saveDefaultAddressNow consumes this value once and then clears it.
                mPendingDefaultAddress = address;
                // Removing before posting keeps at most one save pending.
                mMainHandler.removeCallbacks(mSaveDefaultAddress);
                mMainHandler.postDelayed(mSaveDefaultAddress, SAVE_DEFAULT_DELAY);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Read results take the same path as notifications.
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // API 33+ 的三参数版本默认转到这里，characteristic 的值已更新
            broadcastData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful writes reach the debug log, with the value the characteristic
                // holds when this callback runs.
                logData(ACTION_DATA_AVAILABLE_OUT, "发", characteristic.getValue());
            } else {
                Log.w(TAG, "onCharacteristicWrite status=" + status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed read leaves the last value; only getRssiVal starts a new read.
                BLERSSI = rssi;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 解绑即释放连接（同示例）；待定的默认地址此时直接保存
        saveDefaultAddressNow();
        // close also broadcasts ACTION_GATT_DISCONNECTED if a link was up.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The same flush as in onUnbind, for a destroy that comes without an unbind.
        saveDefaultAddressNow();
        close();
        super.onDestroy();
    }

    /**
     * 初始化 BluetoothAdapter。
     *
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            // The manager is cached; the adapter is fetched again on every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * 连接信标。结果通过 ACTION_GATT_* 广播异步返回。
     *
     * @return true if the connection attempt was started
     */
    public synchronized boolean connect(String address) {
        // Initializes lazily, so connect works without a prior initialize call.
        if (mBluetoothAdapter == null && !initialize()) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            return false;
        }
        if (address == null || address.equals("")) {
            Log.w(TAG, "Unspecified address.");
            return false;
        }
        // 同一设备：已连接直接返回，否则复用原 BluetoothGatt 重连
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // When already connected this returns true, and no new ACTION_GATT_CONNECTED is
            // broadcast.
            if (mConnectionState == STATE_CONNECTED) {
                return true;
            }
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // 先置为连接中：回调可能在 connect() 返回前就到达
            mConnectionState = STATE_CONNECTING;
            try {
                // Reuses the held gatt; true only means the reconnect started, and the outcome
                // arrives in onConnectionStateChange.
                if (mBluetoothGatt.connect()) {
                    return true;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "connect: no Bluetooth permission", e);
            }
            // Reset only if still connecting, so a state that a callback has already set is kept.
            if (mConnectionState == STATE_CONNECTING) {
                mConnectionState = STATE_DISCONNECTED;
            }
            return false;
        }
        // 换设备：先释放旧连接
        if (mBluetoothGatt != null) {
            // If the old link was connected, close broadcasts ACTION_GATT_DISCONNECTED before the
            // new attempt starts.
            close();
        }
        final BluetoothDevice device;
        try {
            // A malformed address makes getRemoteDevice throw, and the new address is then never
            // recorded.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid address " + address);
            return false;
        }
        // Address and state are set before connectGatt, so callbacks that arrive early find them.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        try {
            // autoConnect = false，同示例
            BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
            if (gatt != null) {
                // Stored only when non-null, so a gatt the callback has already stored isn't
                // replaced by null.
                mBluetoothGatt = gatt;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "connectGatt: no Bluetooth permission", e);
        }
        // Covers both a null return and a missing permission.
        if (mBluetoothGatt == null) {
            mConnectionState = STATE_DISCONNECTED;
            return false;
        }
        Log.d(TAG, "Trying to create a new connection to " + address);
        return true;
    }

    /**
     * 断开连接（或取消正在进行的连接）。结果由 onConnectionStateChange 广播。
     */
    public void disconnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            // The result arrives as onConnectionStateChange with STATE_DISCONNECTED; the gatt
            // stays held until close.
            gatt.disconnect();
        } catch (SecurityException e) {
            Log.e(TAG, "disconnect: no Bluetooth permission", e);
        }
    }

    /**
     * 释放 BluetoothGatt。close() 之后系统不再回调，所以这里直接置为未连接；
     * 若此前处于已连接状态，补发 ACTION_GATT_DISCONNECTED。
     */
    public synchronized void close() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before closing, so other threads stop using this gatt at once.
        mBluetoothGatt = null;
        if (gatt != null) {
            try {
                gatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "close: no Bluetooth permission", e);
            }
        }
        int oldState = mConnectionState;
        mConnectionState = STATE_DISCONNECTED;
        mBluetoothDeviceAddress = null;
        BLERSSI = -100;
        // A link that was only connecting ends with no broadcast.
        if (oldState == STATE_CONNECTED) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /**
     * @return 0 disconnected, 1 connecting, 2 connected
     */
    public int getConnectState() {
        // Returns the latest value set by connect, close or a callback, without querying the
        // Bluetooth stack.
        return mConnectionState;
    }

    /**
     * 已保存的默认信标地址，没有时为 ""。
     */
    public String getDefaultAddress() {
        String address = SpUtils.getKeyString(KEY_DEFAULT_ADDRESS, "");
        // An extra guard, so callers always get a non-null string.
        return address == null ? "" : address;
    }

    /**
     * 当前（最近一次 connect 的）设备地址，连接断开或关闭后及没有时为 ""。
     */
    public String getNowDeviceAddress() {
        // A snapshot of the volatile field; it is empty after a disconnect callback or close, even
        // while a gatt is still held.
        String address = mBluetoothDeviceAddress;
        return address == null ? "" : address;
    }

    /**
     * 请求读取 RSSI，结果异步写入 BLERSSI。
     */
    public void getRssiVal() {
        BluetoothGatt gatt = mBluetoothGatt;
        // Does nothing unless connected; the value arrives later through onReadRemoteRssi.
        if (gatt == null || mConnectionState != STATE_CONNECTED) {
            return;
        }
        try {
            gatt.readRemoteRssi();
        } catch (SecurityException e) {
            Log.e(TAG, "readRemoteRssi: no Bluetooth permission", e);
        }
    }

    /**
     * @return the discovered service, or null when not connected / not found
     */
    public BluetoothGattService getService(UUID uuid) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return null;
        }
        // Also null until service discovery has finished for this gatt.
        return gatt.getService(uuid);
    }

    /**
     * 打开/关闭通知，并写 CCCD 描述符（0x2902）。
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (mBluetoothAdapter == null || gatt == null || characteristic == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            // This only routes notifications locally; the descriptor write is what tells the
            // device to send them.
            gatt.setCharacteristicNotification(characteristic, enabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            // Without the configuration descriptor, only the local routing changes.
            if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // false when the write couldn't be started, for example while another GATT
                // operation is still pending.
                boolean ok = gatt.writeDescriptor(descriptor);
                Log.d(TAG, "write CCCD enabled=" + enabled + ", result=" + ok);
            } else {
                Log.w(TAG, "CCCD descriptor not found on " + characteristic.getUuid());
            }
        } catch (SecurityException e) {
            Log.e(TAG, "setCharacteristicNotification: no Bluetooth permission", e);
        }
    }

    /**
     * 写特征值（调用方已 setValue）。
     *
     * @return the result of BluetoothGatt.writeCharacteristic, false when not connected
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mBluetoothGatt;
        // Refuses unless connected, and a refused write produces no debug log.
        if (gatt == null || characteristic == null || mConnectionState != STATE_CONNECTED) {
            Log.w(TAG, "writeCharacteristic: not connected");
            return false;
        }
        try {
            // true only means the write was started; completion and the outgoing log come through
            // onCharacteristicWrite.
            return gatt.writeCharacteristic(characteristic);
        } catch (SecurityException e) {
            Log.e(TAG, "writeCharacteristic: no Bluetooth permission", e);
            return false;
        }
    }

    /** 保存待定的默认地址（延迟任务、或服务解绑/销毁时） */
    private void saveDefaultAddressNow() {
        // Cancels the delayed task so the same address isn't written twice.
        mMainHandler.removeCallbacks(mSaveDefaultAddress);
        String address = mPendingDefaultAddress;
        mPendingDefaultAddress = null;
        // When nothing is pending, or the address is empty, the stored default stays unchanged.
        if (address != null && !address.equals("")) {
            SpUtils.putKeyString(KEY_DEFAULT_ADDRESS, address);
            Log.d(TAG, "default address saved: " + address);
        }
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /** 收到的数据：ACTION_DATA_AVAILABLE（给 ComService）+ 调试日志 */
    private void broadcastData(byte[] data) {
        // A callback with no value sends nothing.
        if (data == null) {
            return;
        }
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // Raw bytes go to ComService first, then the hex form goes to the debug log.
        intent.putExtra(EXTRA_BYTE_DATA, data);
        sendBroadcast(intent);
        logData(ACTION_DATA_AVAILABLE_IN, "收", data);
    }

    /** 调试日志：BluetoothLogViewActivity 的广播和历史记录（"收"/"发" 前缀同其界面） */
    private void logData(String action, final String prefix, byte[] data) {
        if (data == null) {
            return;
        }
        // Converted once and shared by the broadcast and the history entry.
        final String hex = ByteUtil.bytetoHex(data);
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, hex);
        sendBroadcast(intent);
        // insertLog 的列表不是线程安全的，放到主线程
        mMainHandler.post(new Runnable() {
            public void run() {
                BluetoothLogViewActivity.insertLog(prefix + hex);
            }
        });
    }
}
