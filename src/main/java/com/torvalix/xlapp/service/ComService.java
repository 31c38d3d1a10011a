/*
 * Connects the app to a Bluetooth LE beacon device. It binds BluetoothLeService, listens for its
 * GATT broadcasts, and turns app requests into short command frames: team setup, chat, SOS,
 * profile exchange, GPS-file transfer and firmware transfer. A frame either goes straight to the
 * write characteristic through sendData, or goes into msgQueue. A scheduled task resends the queue
 * head every queueDelay seconds until a 0x7F receipt for that command removes it. Incoming
 * notifications are reassembled in compCmd and routed by dispatchData to registered callbacks. The
 * getInstance singleton needs initBluetooth before any send, because writes need the bound
 * service, a connected state and the discovered characteristics.
 */
package com.torvalix.xlapp.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lidroid.xutils.util.LogUtils;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.exception.DataIllegalException;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.ByteUtil;
import com.torvalix.xlapp.utils.SpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One instance lives from getInstance until release. release sets instance to null, which also
 * stops ManagerQueueTask from rescheduling itself.
 */
public class ComService {
    public static final String ACTION_BATTERY_CHANGE = "com.torvalix.ComService.ACTION_BATTERY_CHANGE";
    public static final String ACTION_SOS_ALERT = "com.torvalix.ComService.ACTION_SOS_ALERT";
    public static final boolean IS_BLUETOOTH_TEST = false;
    /**
     * IS_SELF, IS_LEADER and IS_OTHER are text marks. The SOS-cancel branch of dispatchData writes
     * one of them into the team-name field of an SOSMessageModel.
     */
    public static final String IS_LEADER = "2";
    public static final String IS_OTHER = "3";
    public static final String IS_SELF = "1";
    public static final boolean IS_TEST = false;
    private static ComService instance = null;
    private static final String TAG = "ComService";
    /**
     * Holds -1 until the first 0xA3 reply arrives, then the raw battery byte. Each new instance
     * resets it to -1 in the constructor.
     */
    private static int BATTERY_VAL = -1;
    /**
     * True while a chunked write is in progress. Both send paths check it and retry later instead
     * of writing. It is static, so it is shared across instances.
     */
    private static boolean SEND_LOCK = false;
    /**
     * While true, sendData and sendDataNoThread drop every message whose first byte is not 0x40
     * and still report success. Each new instance from getInstance clears it.
     */
    public static boolean UPDATE_ROM_LOCK = false;
    /**
     * Sender number of the latest received 0x94 SOS. A 0x95 frame sets it back to -1.
     */
    public static int SOS_U_ID = -1;
    /**
     * Assigned outside this code. sendLocation only transmits when it is at least 119, so the
     * default -1 blocks location frames.
     */
    public static int romVer = -1;
    public BluetoothLeService mBluetoothLeService;
    private JoinCallBack createTeamCallBack;
    private Context ctx;
    private LongCallBack gpsFileTimeCallback;
    private CallBack gpsWriteCallBack;
    private CallBack gpsWriteFinishCallBack;
    private JoinCallBack joinTeamCallBack;
    private MemberDataCallBack memberDataCallBack;
    private CallBack noneGpsCallBack;
    private BluetoothGattCharacteristic readCharacteristic;
    private ReceiveChartCallBack receiveChartCallBack;
    private ReceiveTeamChartCallBack receiveTeamChartCallBack;
    private CallBack romBootModeCallback;
    private CallBack romCheckBackupVer;
    private StringCallBack romFileCallBack;
    private IntegerCallBack romGetBootTypeCallBack;
    private CallBack romRemoveCallback;
    private CallBack romRunCallBack;
    private CallBack romWriteCallBack;
    private CallBack romWriteFinishCallBack;
    private SosCallBack sosCallBack;
    private CallBack unLockCallBack;
    private UpdateUserDataCallBack updateUserDataCallBack;
    private StringCallBack verCallBack;
    private BluetoothGattCharacteristic writeCharacteristic;
    private double TEST_LAT = 39.482883;
    private double TEST_LON = 115.433526;
    private int TEST_MEMBER_COUNT = 6;
    /**
     * This member's number in the team, where -1 means not in a team. The 0x02 and 0x04
     * acknowledgements or setCurrentNO set it. Dissolve, being kicked and exitTeam reset it to -1.
     */
    private int currentNO = -1;
    /**
     * Reassembly buffer for incoming notifications. tempCmdPos counts its valid bytes, and compCmd
     * rejects any payload that would push it past 100.
     */
    private byte[] tempCmd = new byte[100];
    private int tempCmdPos = 0;
    /**
     * Frames waiting for a device receipt. Only the head is sent, again and again, and it leaves
     * the queue only when a successful 0x7F receipt names its first byte.
     */
    private Queue<byte[]> msgQueue = new LinkedList();
    /**
     * Resend period in seconds, shared by ManagerQueueTask and the location loop in mHandler. A
     * receipt carrying a delay above 4 replaces it.
     */
    private int queueDelay = 5;
    /**
     * Counts receipts that did not report success. When it passes 5 while connected, dispatchData
     * empties the queue.
     */
    private int failCount = 0;
    /**
     * Runs ManagerQueueTask. Each run schedules the next one, so only one task is pending at a
     * time.
     */
    private ScheduledThreadPoolExecutor timerQueue = new ScheduledThreadPoolExecutor(10);
    private Timer timerBattery = new Timer();
    /**
     * Message 0 drives a self-repeating location loop that sends the phone's position only when a
     * channel and a member number are both stored. initCharacteristic starts it. A 0x91 device fix
     * removes the pending message, and a 0x90 reply restarts the loop after 100 ms.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The next run is posted before the work, so the loop keeps going even when
                // sendLocation returns early. With queueDelay 5, the period is 5000 ms.
                ComService.this.mHandler.sendEmptyMessageDelayed(0, ComService.this.queueDelay * 1000);
                int channel = SpUtils.getKeyInt("P_TEAM_CHANNEL", 0);
                int memberNo = SpUtils.getKeyInt("P_TEAM_MEMBER_NO", 0);
                if (channel != 0 && memberNo != 0) {
                    ComService.this.sendLocation();
                }
            }
        }
    };
    /**
     * Gets the local BluetoothLeService from the binder and initializes it. If it is idle, it
     * reconnects to the stored default device.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ComService.this.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            boolean initialized = ComService.this.mBluetoothLeService.initialize();
            if (!initialized) {
                Log.e(ComService.TAG, "onServiceConnected Unable to initialize Bluetooth");
            }
            // State 0 is treated as disconnected, and only then is a connection requested. An
            // empty stored address means no connection is attempted.
            if (ComService.this.mBluetoothLeService.getConnectState() == 0) {
                String deviceAddress = ComService.this.mBluetoothLeService.getDefaultAddress();
                if (!deviceAddress.equals("")) {
                    boolean result = ComService.this.mBluetoothLeService.connect(deviceAddress);
                    Log.d(ComService.TAG, "onServiceConnected Connect request result=" + result + ",deviceAddress=" + deviceAddress);
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(ComService.TAG, "onServiceDisconnected mBluetoothLeService....");
            ComService.this.mBluetoothLeService = null;
        }
    };
    /**
     * Reacts to the four GATT actions from makeGattUpdateIntentFilter. Service discovery prepares
     * the characteristics, and data notifications feed the frame reassembler.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(ComService.TAG, "ACTION_GATT_CONNECTED 连接。。。");
            } else if ("com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // With both characteristics null, checkBluetooth fails, so every send and putQueue
                // is refused until services are discovered again.
                ComService.this.readCharacteristic = null;
                ComService.this.writeCharacteristic = null;
                Log.d(ComService.TAG, "ACTION_GATT_DISCONNECTED 断开。。。");
                GpsService.useTotal = 0;
            } else if ("com.torvalix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(ComService.TAG, "ACTION_GATT_SERVICES_DISCOVERED 发现服务。。。");
                ComService.this.initCharacteristic();
            } else if ("com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Each notification payload goes to compCmd, which may hold it until the rest of
                // its frame arrives.
                ComService.this.compCmd(intent.getByteArrayExtra("com.torvalix.bluetooth.le.EXTRA_BYTE_DATA"));
            }
        }
    };
    private List<CallBack> dissolveTeamCallBacks = new ArrayList();
    private List<ExitTeamCallBack> removeUserCallBacks = new ArrayList();
    private List<ExitTeamCallBack> exitTeamCallBacks = new ArrayList();
    /**
     * Receives the 0xA3 battery reply. It records the level in BATTERY_VAL and rebroadcasts it as
     * ACTION_BATTERY_CHANGE with extra "battery".
     */
    private IntegerCallBack batteryCallBack = new IntegerCallBack() {
        public void onResult(int result) {
            ComService.BATTERY_VAL = result;
            LogUtils.d("当前电量=" + result);
            Intent intent = new Intent(ComService.ACTION_BATTERY_CHANGE);
            intent.putExtra("battery", result);
            ComService.this.ctx.sendBroadcast(intent);
        }
    };

    /**
     * Resends the head of msgQueue every queueDelay seconds. The value read at each run decides
     * the gap before the next run.
     */
    class ManagerQueueTask implements Runnable {
        ManagerQueueTask() {
        }

        public void run() {
            if (ComService.instance != null) {
                // The next run is scheduled before sending, so an exception in sendData does not
                // end the cycle. Once release sets instance to null, no further run is scheduled.
                ComService.this.timerQueue.schedule(new ManagerQueueTask(), (long) ComService.this.queueDelay, TimeUnit.SECONDS);
            }
            try {
                if (ComService.this.msgQueue.size() > 0) {
                    // peek is used, not poll, so the frame stays queued and is resent each cycle
                    // until its receipt arrives.
                    ComService.this.sendData(ComService.this.msgQueue.peek());
                }
            } catch (Exception ex) {
                Log.e(ComService.TAG, "消息队列处理异常.", ex);
            }
        }
    }

    /**
     * Result callbacks live in single fields that each registration replaces. The exceptions are
     * the dissolve, remove-user and exit-team lists, which collect several listeners.
     */
    public interface CallBack {
        void onResult(boolean success);
    }

    public interface ExitTeamCallBack {
        void onResult(boolean success, int memberNo);
    }

    public interface IntegerCallBack {
        void onResult(int value);
    }

    public interface JoinCallBack {
        void onResult(boolean success, int memberNo);
    }

    public interface LongCallBack {
        void onResult(long value);
    }

    public interface MemberDataCallBack {
        void onRef(Map<Integer, Location> map);
    }

    public interface ReceiveChartCallBack {
        void onReceive(String content, int senderId);
    }

    public interface ReceiveTeamChartCallBack {
        void onReceive(String content, String userMac);
    }

    public interface SosCallBack {
        void onSos(Location location, String gender, int age, String nickname, String content, boolean state);
    }

    public interface StringCallBack {
        void onResult(String result);
    }

    public class TeamData {
        public int imgFlag;
        public int state;
        public String teamName;
        public int teamNum;
    }

    public interface TeamDataCallBack {
        void onRef(List<TeamData> list);
    }

    public interface TeamLeaderCallBack {
        void onUpdate(int memberNo, Location location);
    }

    public interface UpdateUserDataCallBack {
        void onUpdate(int senderId, String sex, int age, String nick, int imgflag, String mobileNo);
    }

    /**
     * Starts both periodic jobs at construction. The queue task first runs after queueDelay
     * seconds. A battery query runs after 30 s and then every 300 s. Queries made before the link
     * is ready are refused by checkBluetooth.
     */
    private ComService() {
        BATTERY_VAL = -1;
        this.timerQueue.schedule(new ManagerQueueTask(), (long) this.queueDelay, TimeUnit.SECONDS);
        this.timerBattery.schedule(new TimerTask() {
            public void run() {
                ComService.this.queryBattery();
            }
        }, 30000L, 300000);
    }

    /**
     * Creates the singleton lazily. Creation also clears both static send locks, so a new instance
     * never starts blocked by a previous one.
     */
    public static ComService getInstance() {
        if (instance == null) {
            instance = new ComService();
            SEND_LOCK = false;
            UPDATE_ROM_LOCK = false;
        }
        return instance;
    }

    /**
     * Stores ctx, which broadcasts, string lookups and database helpers use later. It registers
     * for the GATT actions and binds BluetoothLeService with flag 1, Context.BIND_AUTO_CREATE.
     */
    public void initBluetooth(Context ctx) {
        this.ctx = ctx;
        ctx.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter());
        ctx.bindService(new Intent(ctx, BluetoothLeService.class), this.mServiceConnection, 1);
    }

    /**
     * Undoes initBluetooth and stops every timer and pending message. The executor and the battery
     * Timer cannot be restarted afterwards, so the next getInstance call builds a fresh object.
     */
    public void release() {
        this.ctx.unregisterReceiver(this.mGattUpdateReceiver);
        this.ctx.unbindService(this.mServiceConnection);
        this.dissolveTeamCallBacks.clear();
        this.removeUserCallBacks.clear();
        this.exitTeamCallBacks.clear();
        this.timerQueue.shutdown();
        this.msgQueue.clear();
        this.timerBattery.cancel();
        this.mHandler.removeMessages(0);
        instance = null;
        Log.d(TAG, "releaseBluetooth");
    }

    /**
     * Drops only the list-based listeners. Single-field callbacks stay registered.
     */
    public void removeCallBack() {
        this.dissolveTeamCallBacks.clear();
        this.removeUserCallBacks.clear();
        this.exitTeamCallBacks.clear();
    }

    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Runs after service discovery. It needs the beacon service and both characteristics, and
     * stops early if any is missing, leaving the link unusable for sending. On success it enables
     * notifications, announces readiness, asks for the battery level, checks the beacon and
     * restarts the location loop.
     */
    private void initCharacteristic() {
        if (this.mBluetoothLeService == null) {
            Log.d(TAG, "initCharacteristic mBluetoothLeService is null! ");
            return;
        }
        BluetoothGattService gattService = this.mBluetoothLeService.getService(UUID.fromString(SampleGattAttributes.SERVICE_GATT));
        if (gattService == null) {
            Log.w(TAG, "initCharacteristic BluetoothGattService is null! ");
            return;
        }
        this.readCharacteristic = gattService.getCharacteristic(UUID.fromString(SampleGattAttributes.CHARACTERISTIC_READ));
        this.writeCharacteristic = gattService.getCharacteristic(UUID.fromString(SampleGattAttributes.CHARACTERISTIC_WRITE));
        if (this.readCharacteristic == null || this.writeCharacteristic == null) {
            Log.w(TAG, "initCharacteristic readCharacteristic is null or  writeCharacteristic is null! ");
            return;
        }
        // Without notifications on the read characteristic, no ACTION_DATA_AVAILABLE arrives, and
        // every reply-driven callback stays silent.
        this.mBluetoothLeService.setCharacteristicNotification(this.readCharacteristic, true);
        Log.d(TAG, "initCharacteristic OK! ");
        broadcastUpdate("com.torvalix.service.GpsService_BROADCAST_Characteristic_OK");
        queryBattery();
        checkXB();
        // Removing any pending message 0 first keeps a single location loop after a reconnect.
        this.mHandler.removeMessages(0);
        this.mHandler.sendEmptyMessageDelayed(0, this.queueDelay * 1000);
    }

    /**
     * Handles the device now connected. If it matches the stored default, the saved member number,
     * channel and count are pushed back to it 400 ms later through reSetXBInfo, but only when
     * number and channel are both non-zero. For any other device, a CHANGE_XB broadcast is sent
     * instead. mBluetoothLeService must be non-null here.
     */
    public void checkXB() {
        String address = this.mBluetoothLeService.getNowDeviceAddress();
        String spAddress = this.mBluetoothLeService.getDefaultAddress();
        if (spAddress.equals(address)) {
            final int channel = SpUtils.getKeyInt("P_TEAM_CHANNEL", 0);
            final int count = SpUtils.getKeyInt("P_TEAM_MEMBER_COUNT", 0);
            final int memberNo = SpUtils.getKeyInt("P_TEAM_MEMBER_NO", 0);
            if (!(memberNo == 0 || channel == 0)) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (memberNo != 0 && channel != 0) {
                            ComService.this.reSetXBInfo(memberNo, channel, count);
                            LogUtils.d("设置信标参数,memberNo=" + memberNo + ", channel=" + channel + ", count=" + count);
                        }
                    }
                }, 400);
            }
            return;
        }
        broadcastUpdate("com.torvalix.service.GpsService_BROADCAST_CHANGE_XB");
    }

    private void broadcastUpdate(String action) {
        Intent intent = new Intent(action);
        this.ctx.sendBroadcast(intent);
    }

    /**
     * Queues a frame for acknowledged delivery. It returns false while the link is not ready, so
     * nothing is queued offline. The frame is not written here; ManagerQueueTask sends it on its
     * next cycle.
     */
    private boolean putQueue(byte[] msg) {
        if (checkBluetooth()) {
            return this.msgQueue.offer(msg);
        }
        return false;
    }

    /**
     * Sends immediately with no acknowledgement. Chunks are 200 ms apart and there is no progress
     * handler.
     */
    public synchronized boolean sendData(final byte[] msg) {
        return sendData(msg, null);
    }

    public synchronized boolean sendData(byte[] msg, Handler handler) {
        return sendData(msg, handler, 0, true);
    }

    /**
     * Sends one frame immediately without acknowledgement. It adds the header 0xAA 0x01 and writes
     * in 15-byte chunks on a new thread. The call returns false only when the link is not ready.
     * true also covers a write still running, a retry that was scheduled, or a frame dropped
     * during a firmware update.
     */
    private synchronized boolean sendData(final byte[] msg, final Handler handler, final int delay, final boolean isEnd) {
        boolean z;
        if (checkBluetooth()) {
            // During a firmware update, only frames whose first byte is 0x40 pass. Others are
            // logged and reported as sent.
            if (!UPDATE_ROM_LOCK || msg[0] == (byte) 64) {
                if (SEND_LOCK) {
                    Log.w(TAG, "正在发送数据，延迟60ms..." + ByteUtil.bytetoHex(msg));
                    // While another write runs, the same frame is retried after 60 ms through the
                    // two-argument overload.
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            ComService.this.sendData(msg, handler);
                        }
                    }, 60);
                    z = true;
                } else {
                    // Example: a 9-byte join frame becomes 11 bytes, AA 01 followed by the nine
                    // command bytes.
                    final byte[] sendmsg = new byte[(msg.length + 2)];
                    sendmsg[0] = -86;
                    sendmsg[1] = (byte) 1;
                    System.arraycopy(msg, 0, sendmsg, 2, msg.length);
                    // The flag is set before the writer starts, so a second call waits for it
                    // instead of writing the shared characteristic at the same time.
                    SEND_LOCK = true;
                    new Thread() {
                        public void run() {
                            try {
                                // The chunk count rounds up. 30 bytes give two chunks of 15, and
                                // 24 bytes give one of 15 and one of 9.
                                int mod = sendmsg.length % 15;
                                int count = sendmsg.length / 15;
                                if (mod > 0) {
                                    count++;
                                }
                                for (int i = 0; i < count; i++) {
                                    if (isEnd) {
                                        try {
                                            // With isEnd true, each chunk, including the first,
                                            // waits delay ms, or 200 ms when delay is 0. romCmd
                                            // passes false, so its frame goes out without pauses.
                                            Thread.sleep(delay == 0 ? 200L : (long) delay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    int len = 15;
                                    if (mod > 0 && i == count - 1) {
                                        len = mod;
                                    }
                                    byte[] sb = new byte[len];
                                    System.arraycopy(sendmsg, i * 15, sb, 0, len);
                                    ComService.this.writeCharacteristic.setValue(sb);
                                    boolean boolw = ComService.this.mBluetoothLeService.writeCharacteristic(ComService.this.writeCharacteristic);
                                    if (boolw) {
                                        if (handler != null) {
                                            // Progress is the share already written before this
                                            // chunk. For 30 bytes, chunk 0 reports 0 and chunk 1
                                            // reports 50, and a message with 100 follows the loop.
                                            int progress = (int) ((((double) (i * 15)) / ((double) sendmsg.length)) * 100.0d);
                                            handler.sendMessage(handler.obtainMessage(0, progress, 0));
                                            Log.d(ComService.TAG, "ipen=" + progress);
                                        }
                                    } else {
                                        // A refused write stops the remaining chunks and sends
                                        // message 1 to the handler. The message with 100 below is
                                        // still sent after the break.
                                        Log.w(ComService.TAG, i + "发送分拆:" + ByteUtil.bytetoHex(sb) + ",boolw=" + boolw);
                                        if (handler != null) {
                                            handler.sendEmptyMessage(1);
                                        }
                                        break;
                                    }
                                }
                                if (handler != null) {
                                    handler.sendMessage(handler.obtainMessage(0, 100, 0));
                                }
                            } catch (Exception ex) {
                                Log.e(ComService.TAG, "发送蓝牙数据错误.", ex);
                                if (handler != null) {
                                    handler.sendEmptyMessage(1);
                                }
                            } finally {
                                // Released in finally, so a failed or throwing write cannot block
                                // later sends.
                                ComService.SEND_LOCK = false;
                            }
                        }
                    }.start();
                    Log.i(TAG, "SendData=" + ByteUtil.bytetoHex(sendmsg) + " : " + ByteUtil.getString(sendmsg) + ",UPDATE_ROM_LOCK=" + UPDATE_ROM_LOCK);
                    z = true;
                }
            } else {
                Log.w(TAG, "正在升级固件，丢弃数据..." + ByteUtil.bytetoHex(msg));
                z = true;
            }
        } else {
            Log.w(TAG, "蓝牙连接错误，指令发送失败=" + ByteUtil.bytetoHex(msg));
            z = false;
        }
        return z;
    }

    /**
     * Does the same chunked write as sendData but on the calling thread, so the caller blocks for
     * the whole frame. The frame is wrapped as 0x7B, then the message, plus a closing 0x7D when
     * isEnd is true. It does not use the AA 01 header.
     */
    private boolean sendDataNoThread(final byte[] msg, final Handler handler, final int delay, final boolean isEnd) {
        boolean z = true;
        if (!checkBluetooth()) {
            z = false;
        } else if (!UPDATE_ROM_LOCK || msg[0] == (byte) 64) {
            if (SEND_LOCK) {
                Log.w(TAG, "正在发送数据，延迟200ms..." + ByteUtil.bytetoHex(msg));
                // Busy: the frame is retried after 70 ms on a Timer thread with the same
                // arguments, and this call still returns true.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        ComService.this.sendDataNoThread(msg, handler, delay, isEnd);
                    }
                }, 70);
            } else {
                int tlen = 1;
                if (isEnd) {
                    tlen = 2;
                }
                // Example: a 23-byte firmware frame with isEnd false becomes 24 bytes, written as
                // one chunk of 15 and one of 9.
                byte[] sendmsg = new byte[(msg.length + tlen)];
                sendmsg[0] = (byte) 123;
                System.arraycopy(msg, 0, sendmsg, 1, msg.length);
                if (isEnd) {
                    sendmsg[sendmsg.length - 1] = (byte) 125;
                }
                try {
                    SEND_LOCK = true;
                    int mod = sendmsg.length % 15;
                    int count = sendmsg.length / 15;
                    if (mod > 0) {
                        count++;
                    }
                    for (int i = 0; i < count; i++) {
                        if (isEnd) {
                            try {
                                Thread.sleep(delay == 0 ? 200L : (long) delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        int len = 15;
                        if (mod > 0 && i == count - 1) {
                            len = mod;
                        }
                        byte[] sb = new byte[len];
                        System.arraycopy(sendmsg, i * 15, sb, 0, len);
                        this.writeCharacteristic.setValue(sb);
                        boolean boolw = this.mBluetoothLeService.writeCharacteristic(this.writeCharacteristic);
                        if (boolw) {
                            if (handler != null) {
                                int progress = (int) ((((double) (i * 15)) / ((double) sendmsg.length)) * 100.0d);
                                handler.sendMessage(handler.obtainMessage(0, progress, 0));
                                Log.d(TAG, "ipen=" + progress);
                            }
                        } else {
                            Log.w(TAG, i + "发送分拆:" + ByteUtil.bytetoHex(sb) + ",boolw=" + boolw);
                            if (handler != null) {
                                handler.sendEmptyMessage(1);
                            }
                            break;
                        }
                    }
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(0, 100, 0));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "发送蓝牙数据错误.", ex);
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                } finally {
                    SEND_LOCK = false;
                }
                Log.i(TAG, "SendData=" + ByteUtil.bytetoHex(sendmsg) + " : " + ByteUtil.getString(sendmsg) + ",UPDATE_ROM_LOCK=" + UPDATE_ROM_LOCK);
            }
        } else {
            Log.w(TAG, "正在升级固件，丢弃数据..." + ByteUtil.bytetoHex(msg));
            z = true;
        }
        return z;
    }

    /**
     * Ready means the service is bound, its connect state is 2 and the write characteristic has
     * been discovered. Each failing condition logs its own warning.
     */
    private boolean checkBluetooth() {
        if (this.mBluetoothLeService == null) {
            Log.w(TAG, "sendData mBluetoothLeService is null, 蓝牙服务未初始化");
            return false;
        } else if (this.mBluetoothLeService.getConnectState() != 2) {
            Log.w(TAG, "sendData mBluetoothLeService state=" + this.mBluetoothLeService.getConnectState() + ", 蓝牙服务未未连接");
            return false;
        } else if (this.writeCharacteristic != null) {
            return true;
        } else {
            Log.w(TAG, "sendData writeCharacteristic 特征未初始化..");
            return false;
        }
    }

    /**
     * Byte 0 of each notification counts the payload bytes that follow. Payloads are appended to
     * tempCmd. Once more than 4 bytes are held, a frame is expected as 0xAA, one byte, a command
     * byte, a body length, then the body. A bad length or a wrong first byte discards the whole
     * buffer. At most one frame is dispatched per notification, and any remainder waits for the
     * next one.
     */
    private synchronized void compCmd(byte[] data) {
        try {
            if (data != null) {
                if (data.length > 1) {
                    LogUtils.d("compCmd = " + ByteUtil.bytetoHex(data));
                    int len = data[0];
                    // Rejects a negative length, a length longer than the notification, and one
                    // that would overflow the 100-byte buffer. Java bytes are signed, so a count
                    // above 127 reads as negative and is rejected.
                    if (len < 0 || len > data.length - 1 || this.tempCmdPos + len > this.tempCmd.length) {
                        Log.w(TAG, "compCmd 数据长度无效，丢弃缓存. len=" + len + ", pos=" + this.tempCmdPos);
                        this.tempCmdPos = 0;
                        return;
                    }
                    System.arraycopy(data, 1, this.tempCmd, this.tempCmdPos, len);
                    this.tempCmdPos += len;
                    if (this.tempCmdPos > 4) {
                        LogUtils.d("compCmd data = " + ByteUtil.bytetoHex(this.tempCmd));
                        // A buffer that does not start with 0xAA cannot be resynchronised, so it
                        // is dropped and the next notification starts fresh.
                        if (this.tempCmd[0] != (byte) -86) {
                            this.tempCmdPos = 0;
                            return;
                        }
                        int bodyLength = this.tempCmd[3];
                        if (bodyLength < 0 || bodyLength + 4 > this.tempCmd.length) {
                            Log.w(TAG, "compCmd 指令长度无效，丢弃缓存. length=" + bodyLength);
                            this.tempCmdPos = 0;
                            return;
                        }
                        int cmdLength = bodyLength + 4;
                        // The frame is not yet complete, so the bytes stay buffered for later
                        // notifications.
                        if (cmdLength > this.tempCmdPos) {
                            return;
                        }
                        // Example: notification 08 AA 01 7F 04 a b c d gives len 8, pos 8, body
                        // length 4 and cmdLength 8. Command 0x7F is dispatched with body a b c d,
                        // and pos returns to 0.
                        byte[] cmdBlock = new byte[cmdLength];
                        System.arraycopy(this.tempCmd, 0, cmdBlock, 0, cmdLength);
                        // The bytes after the frame move to the start through a zeroed 100-byte
                        // copy, which also clears the rest of the buffer.
                        byte[] tmpBlock = new byte[100];
                        System.arraycopy(this.tempCmd, cmdLength, tmpBlock, 0, this.tempCmdPos - cmdLength);
                        System.arraycopy(tmpBlock, 0, this.tempCmd, 0, 100);
                        this.tempCmdPos -= cmdLength;
                        byte cmd = cmdBlock[2];
                        byte[] value = new byte[cmdBlock[3]];
                        System.arraycopy(cmdBlock, 4, value, 0, value.length);
                        LogUtils.d("compCmd cmd = " + cmd + " value = " + ByteUtil.bytetoHex(value));
                        dispatchData(cmd, value);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "组合指令异常.", ex);
        }
    }

    private String getUserMac(byte[] msg) {
        return ByteUtil.bytetoShortHex(new byte[]{msg[0], msg[1], msg[2]});
    }

    /**
     * Returns the bytes after the first three, so a body shorter than 3 bytes makes the array size
     * negative and throws.
     */
    private byte[] getValue(byte[] msg) {
        byte[] value = new byte[(msg.length - 3)];
        System.arraycopy(msg, 3, value, 0, msg.length - 3);
        return value;
    }

    /**
     * Routes a reassembled command by its code byte. Codes are signed Java bytes, so 0x90 appears
     * as -112. msg is the frame body, and most commands read their fields from msg[1] on.
     * Callbacks are called without null checks, so each must be registered before its reply
     * arrives; otherwise the exception ends in compCmd's catch.
     */
    private void dispatchData(byte cmd, byte[] msg) {
        int count;
        Log.i(TAG, "Rec.Data=" + ByteUtil.bytetoHex(msg));
        int isMy;
        switch (cmd) {
            case (byte) -112:
                // A 0x90 reply with msg[1] equal to 0 restarts the location loop after 100 ms and
                // notifies the no-GPS callback.
                if (msg[1] == (byte) 0) {
                    this.mHandler.removeMessages(0);
                    this.mHandler.sendEmptyMessageDelayed(0, 100);
                    if (this.noneGpsCallBack != null) {
                        this.noneGpsCallBack.onResult(true);
                        return;
                    }
                    return;
                }
                return;
            case (byte) -111:
                // The device's own fix has 21 bytes of GPS text from msg[1] and two ASCII digits
                // at msg[22] and msg[23] holding the count for GpsService.useTotal. Seven ASCII
                // bytes of altitude follow at msg[24], and an unparsable altitude stays 0. The fix
                // is reported under currentNO, and the phone location loop is stopped.
                try {
                    byte[] bgps = new byte[21];
                    System.arraycopy(msg, 1, bgps, 0, bgps.length);
                    // Example: the digits '0' and '7' give a count of 7.
                    count = Integer.parseInt(String.valueOf((char) msg[22]) + String.valueOf((char) msg[23]));
                    byte[] balt = new byte[7];
                    System.arraycopy(msg, 24, balt, 0, balt.length);
                    Double alt = Double.valueOf(0.0d);
                    try {
                        alt = Double.valueOf(Double.parseDouble(new String(balt)));
                    } catch (Exception e) {
                    }
                    Location gpsLocation = convertGpsDM(bgps);
                    gpsLocation.setAltitude(alt.doubleValue());
                    Map<Integer, Location> map = new HashMap();
                    map.put(Integer.valueOf(this.currentNO), gpsLocation);
                    Log.i(TAG, "个人gps坐标 ：" + this.currentNO + "," + gpsLocation + ", count=" + count);
                    this.memberDataCallBack.onRef(map);
                    GpsService.useTotal = count;
                    this.mHandler.removeMessages(0);
                    return;
                } catch (Exception ex) {
                    // Any parse failure resets the count and broadcasts that the temporary
                    // location does not come from the phone.
                    GpsService.useTotal = 0;
                    Log.w(TAG, "0x21解析个人坐标异常." + ex.getMessage());
                    Intent intent = new Intent("com.torvalix.service.GpsService_BROADCAST_LOC_CHANGE_TEMP");
                    intent.putExtra("isPhoneLoc", false);
                    this.ctx.sendBroadcast(intent);
                    return;
                }
            case (byte) -108: {
                // Incoming SOS: the sender is at msg[1] and 21 bytes of GPS text start at msg[3].
                // The alert reaches sosCallBack and is also broadcast as ACTION_SOS_ALERT.
                byte senderId = msg[1];
                byte[] bgps = new byte[21];
                System.arraycopy(msg, 3, bgps, 0, bgps.length);
                Location gpsLocation = convertGpsDM(bgps);
                // isMy is 1 when the SOS came from this member. It travels as text in the
                // team-name field of the SOS model.
                if (senderId == getCurrentNO()) {
                    isMy = 1;
                } else {
                    isMy = 0;
                }
                SOS_U_ID = senderId;
                MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(this.ctx);
                MemberInfoModel member = null;
                try {
                    // Members are looked up by their number as a string. A missing record or a
                    // lookup error gives a placeholder with age -1 and unknown name and gender.
                    member = memberInfoDbHelper.getMemberByMemberNo("" + senderId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (member == null) {
                    member = new MemberInfoModel();
                    member.setAge("-1");
                    member.setNickname("未知");
                    member.setGender("未知");
                }
                this.sosCallBack.onSos(gpsLocation, member.getGender(), member.getAgeInt(), member.getNickname(), "SOS", true);
                SOSMessageModel sosModel = new SOSMessageModel();
                sosModel.setGender(member.getGender());
                sosModel.setLatitude(gpsLocation.getLatitude());
                sosModel.setLongitude(gpsLocation.getLongitude());
                sosModel.setNickname(member.getNickname());
                sosModel.setAge(member.getAge());
                sosModel.setMsgCreateTime(new Date().getTime());
                sosModel.setTeamName("" + isMy);
                Intent intent = new Intent(ACTION_SOS_ALERT);
                intent.putExtra("sosModel", sosModel);
                this.ctx.sendBroadcast(intent);
                return;
            }
            case (byte) -107: {
                SOS_U_ID = -1;
                // The three bytes after msg[0] are formatted by ByteUtil.bytetoShortHex into the
                // key used for the member lookup.
                String strUserMac = ByteUtil.bytetoShortHex(new byte[]{msg[1], msg[2], msg[3]});
                MemberInfoDBHelper memberInfoDbHelper = new MemberInfoDBHelper(this.ctx);
                MemberInfoModel member = null;
                try {
                    member = memberInfoDbHelper.getMemberByMemberNo(strUserMac);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (member == null) {
                    member = new MemberInfoModel();
                    member.setAge("-1");
                    member.setNickname("未知");
                    member.setGender("未知");
                }
                this.sosCallBack.onSos(null, member.getGender(), member.getAgeInt(), member.getNickname(), "SOS", false);
                // The chosen mark goes into the team-name field, and the broadcast carries state
                // false with no location.
                String sign = IS_OTHER;
                if (strUserMac.equals(getCurrentNO())) {
                    sign = IS_SELF;
                } else if (strUserMac.equals(getTeamLeaderNO())) {
                    sign = IS_LEADER;
                }
                SOSMessageModel sosModel = new SOSMessageModel();
                sosModel.setGender(member.getGender());
                sosModel.setNickname(member.getNickname());
                sosModel.setAge(member.getAge());
                sosModel.setMsgCreateTime(new Date().getTime());
                sosModel.setTeamName(sign);
                Intent intent = new Intent(ACTION_SOS_ALERT);
                intent.putExtra("state", false);
                intent.putExtra("sosModel", sosModel);
                this.ctx.sendBroadcast(intent);
                return;
            }
            case (byte) -106: {
                // Team chat body: 3 identity bytes from msg[0], then the text. The text is passed
                // on together with the identity string.
                String userMac = getUserMac(msg);
                byte[] value = getValue(msg);
                Log.i(TAG, "接收群聊信息：" + ByteUtil.getString(value) + "," + userMac);
                this.receiveTeamChartCallBack.onReceive(ByteUtil.getString(value), userMac);
                return;
            }
            case (byte) -105: {
                // Private chat body: the sender is at msg[1], the receiver at msg[2], the text
                // length at msg[3] and the text from msg[4]. Frames addressed to any other
                // receiver are dropped.
                byte senderId = msg[1];
                if (msg[2] != getCurrentNO()) {
                    Log.d(TAG, "不是我的私聊消息，丢弃！接收者ID=" + msg[2]);
                    return;
                }
                byte[] content = new byte[msg[3]];
                System.arraycopy(msg, 4, content, 0, content.length);
                Log.i(TAG, "接收私聊信息：" + ByteUtil.getString(content) + "," + senderId);
                this.receiveChartCallBack.onReceive(ByteUtil.getString(content), senderId);
                return;
            }
            case (byte) -94: {
                String sver = "1.0.0";
                try {
                    // The whole body is the version text. The default "1.0.0" is kept only if
                    // decoding throws.
                    sver = new String(msg);
                } catch (Exception ex) {
                    Log.e(TAG, "0x41获取版本号异常.", ex);
                }
                this.verCallBack.onResult(sver);
                return;
            }
            case (byte) -93:
                // The battery level is the first body byte, taken as a signed value.
                this.batteryCallBack.onResult(msg[0]);
                return;
            case (byte) -91: {
                String sver = "4330-01";
                try {
                    // The firmware file version is 7 ASCII bytes from msg[1]. The default is kept
                    // only if the copy or decode throws.
                    byte[] ver = new byte[7];
                    System.arraycopy(msg, 1, ver, 0, ver.length);
                    sver = new String(ver);
                } catch (Exception ex) {
                    Log.e(TAG, "0x45获取版本号异常.", ex);
                }
                this.romFileCallBack.onResult(sver);
                return;
            }
            case 2: {
                // Team creation acknowledgement: the assigned member number is at msg[1], and
                // success means msg[2] equals 1.
                this.currentNO = msg[1];
                boolean result = msg[2] == (byte) 1;
                Log.i(TAG, "建队确认：" + result + "," + msg[1]);
                this.createTeamCallBack.onResult(result, msg[1]);
                return;
            }
            case 4: {
                // A join acknowledgement also empties the acknowledged queue, discarding frames
                // meant for the previous team.
                this.msgQueue.clear();
                this.currentNO = msg[1];
                boolean result = msg[2] == (byte) 1;
                Log.i(TAG, "入队确认：" + result + "," + msg[1]);
                this.joinTeamCallBack.onResult(result, msg[1]);
                return;
            }
            case 5:
                // Dissolve notice: every listener hears it, then the queue, member number and
                // saved beacon info are cleared.
                for (CallBack dissolveTeamCallBack : this.dissolveTeamCallBacks) {
                    dissolveTeamCallBack.onResult(true);
                }
                Log.i(TAG, "解散队伍通知：无参数");
                this.msgQueue.clear();
                this.currentNO = -1;
                AppConstant.saveXBInfo(0, 0, 0);
                return;
            case 6: {
                // Kick notice: the kicked member is at msg[3]. Every listener hears it, and the
                // local team state is cleared only when the kicked member is this one.
                byte senderId = msg[3];
                Log.i(TAG, "踢人通知：" + senderId);
                for (ExitTeamCallBack removeUserCallBack : this.removeUserCallBacks) {
                    removeUserCallBack.onResult(true, senderId);
                }
                if (senderId == this.currentNO) {
                    this.msgQueue.clear();
                    this.currentNO = -1;
                    AppConstant.saveXBInfo(0, 0, 0);
                    return;
                }
                return;
            }
            case 7: {
                // Exit notice: only listeners are told. Local state is not changed here.
                byte senderId = msg[3];
                Log.i(TAG, "退队通知：" + senderId);
                for (ExitTeamCallBack exitTeamCallBack : this.exitTeamCallBacks) {
                    exitTeamCallBack.onResult(true, senderId);
                }
                return;
            }
            case 8: {
                // Profile broadcast from another member. Sex code 1 or 2 maps to the male or
                // female string, and anything else to the undisclosed string. The nickname is 8
                // bytes at msg[5], the avatar at msg[13] and the phone number 14 bytes at msg[14].
                // It is ignored before joining, and for a sender of 0, a negative sender or this
                // member.
                byte senderId = msg[1];
                byte sex = msg[3];
                int age = msg[4];
                byte[] bnick = new byte[8];
                byte[] bMobile = new byte[14];
                int img = msg[13];
                System.arraycopy(msg, 5, bnick, 0, bnick.length);
                System.arraycopy(msg, 14, bMobile, 0, bMobile.length);
                Log.i(TAG, "接收到队员资料广播：" + senderId + "," + sex + "," + age + "," + ByteUtil.getString(bnick) + "," + img + "," + ByteUtil.getString(bMobile).trim());
                if (this.currentNO == -1) {
                    LogUtils.w("还没有入队，接收到其他人资料更新。。。");
                    return;
                } else if (senderId <= (byte) 0 || senderId == getCurrentNO()) {
                    Log.d(TAG, "收到无效资料更新，返回。");
                    return;
                } else {
                    String ssex = this.ctx.getString(R.string.common_baomi);
                    if (sex == (byte) 1) {
                        ssex = this.ctx.getString(R.string.common_nan);
                    } else if (sex == (byte) 2) {
                        ssex = this.ctx.getString(R.string.common_nv);
                    }
                    this.updateUserDataCallBack.onUpdate(senderId, ssex, age, ByteUtil.getString(bnick), img, ByteUtil.getString(bMobile).trim());
                    try {
                        MemberInfoDBHelper mdb = new MemberInfoDBHelper(this.ctx);
                        // The reply uses this user's stored profile and is queued as code 9
                        // addressed to the sender. Each accepted broadcast therefore triggers one
                        // acknowledged reply.
                        MemberInfoModel md = mdb.getMemberInfoByUid(SpUtils.getKeyString(SpUtils.USER_UID, ""));
                        if (md != null) {
                            updateUserData((byte) 9, senderId, (byte) this.currentNO, md.getGender(), (byte) md.getAgeInt(), md.getNickname(), md.getHeaderPicInt(), md.getMobile());
                            return;
                        } else {
                            Log.w(TAG, "0x08 回复个人资料时，个人资料为null");
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                        return;
                    }
                }
            }
            case 9: {
                // Profile reply: same layout as 0x08. It is reported unless the sender is 0,
                // negative or this member, and no further reply is sent.
                byte senderId = msg[1];
                byte sex = msg[3];
                int age = msg[4];
                byte[] bnick = new byte[8];
                byte[] bMobile = new byte[14];
                int img = msg[13];
                System.arraycopy(msg, 5, bnick, 0, bnick.length);
                System.arraycopy(msg, 14, bMobile, 0, bMobile.length);
                String ssex = this.ctx.getString(R.string.common_baomi);
                if (sex == (byte) 1) {
                    ssex = this.ctx.getString(R.string.common_nan);
                } else if (sex == (byte) 2) {
                    ssex = this.ctx.getString(R.string.common_nv);
                }
                Log.i(TAG, "接收到队员回复资料：" + senderId + "," + ssex + "," + age + "," + ByteUtil.getString(bnick) + "," + img + "," + ByteUtil.getString(bMobile).trim());
                if (senderId <= (byte) 0 || senderId == getCurrentNO()) {
                    Log.d(TAG, "收到无效资料更新，返回。");
                    return;
                } else {
                    this.updateUserDataCallBack.onUpdate(senderId, ssex, age, ByteUtil.getString(bnick), img, ByteUtil.getString(bMobile).trim());
                    return;
                }
            }
            case 34: {
                // Member position: the member number is at msg[1] and 21 bytes of GPS text start
                // at msg[2]. Numbers of 0 or below are skipped after the conversion.
                byte tmid = msg[1];
                byte[] bgps = new byte[21];
                System.arraycopy(msg, 2, bgps, 0, bgps.length);
                Location gpsLocation = convertGpsDM(bgps);
                Map<Integer, Location> map = new HashMap();
                map.put(Integer.valueOf(tmid), gpsLocation);
                Log.i(TAG, "队员坐标更新 ：" + tmid + "," + gpsLocation);
                if (tmid <= (byte) 0) {
                    Log.d(TAG, "队员ID=" + tmid + ", 跳过此位置更新.");
                    return;
                } else {
                    this.memberDataCallBack.onRef(map);
                    return;
                }
            }
            case 52: {
                // SOS unlock result: msg[1] equal to 1 means success.
                boolean ret = msg[1] == (byte) 1;
                Log.i(TAG, "硬件SOS解锁反馈：" + ret);
                this.unLockCallBack.onResult(ret);
                return;
            }
            case 64:
                this.romWriteCallBack.onResult(true);
                return;
            case 65:
                romUpdateCallback(msg);
                return;
            case 85:
                Log.d("log", "" + ByteUtil.bytetoHex(msg));
                return;
            case 97:
                // Both GPS-file write replies treat 90 at msg[1] as success.
                this.gpsWriteCallBack.onResult(msg[1] == (byte) 90);
                return;
            case 99:
                this.gpsWriteFinishCallBack.onResult(msg[1] == (byte) 90);
                return;
            case 101: {
                byte[] bt = new byte[8];
                // 8 bytes from msg[1] are decoded by ByteUtil.getLong, the same width
                // gpsWriteFinish writes.
                System.arraycopy(msg, 1, bt, 0, bt.length);
                this.gpsFileTimeCallback.onResult(ByteUtil.getLong(bt, 0));
                return;
            }
            case Byte.MAX_VALUE:
                try {
                    // Receipt body: msg[1] is the acknowledged command code, msg[2] is 1 on
                    // success, and msg[3] is a suggested delay in seconds.
                    byte scode = msg[1];
                    byte bret = msg[2];
                    byte delay = msg[3];
                    Log.d(TAG, "收到回执：" + Integer.toHexString(scode) + ", bret=" + bret + ", delay=" + delay);
                    // Delays of 4 or less are ignored, so receipts never set queueDelay below 5. A
                    // value of 8 makes both loops run every 8 s.
                    if (delay > 4) {
                        this.queueDelay = delay;
                    }
                    if (bret == 1) {
                        // Only a receipt matching the head's first byte removes it. An unrelated
                        // success receipt leaves the queue unchanged.
                        byte[] qm = this.msgQueue.peek();
                        if (qm != null && qm[0] == scode) {
                            this.msgQueue.poll();
                            return;
                        }
                        return;
                    }
                    // Every non-success receipt counts. After the sixth while connected, the queue
                    // is emptied and the count starts again. Success receipts do not reset it.
                    this.failCount++;
                    if (this.failCount > 5 && this.mBluetoothLeService.getConnectState() == 2) {
                        this.msgQueue.clear();
                        Log.d(TAG, "失败次数>5，清理消息队列.");
                        this.failCount = 0;
                        return;
                    }
                    return;
                } catch (Exception ex) {
                    Log.e(TAG, "处理回执异常.", ex);
                    return;
                }
            default:
                Log.i(TAG, "未识别指令：code=" + cmd);
                return;
        }
    }

    /**
     * Parses the fixed-width GPS text in the form sendLocation writes. Characters 0 to 8 hold
     * latitude and 10 to 19 longitude, with colons removed. A colon goes back in after the first 2
     * latitude or 3 longitude characters, and GpsService.convert turns each part into a
     * coordinate. Example: 3928.9730 becomes 39:28.9730. Shorter text makes substring throw.
     */
    private Location convertGpsDM(byte[] bgps) {
        String sgps = ByteUtil.getString(bgps);
        String slat = sgps.substring(0, 9).trim();
        String slon = sgps.substring(10, 20).trim();
        String slat1 = slat.substring(0, 2);
        String slat2 = slat.substring(2);
        String slon1 = slon.substring(0, 3);
        String slon2 = slon.substring(3);
        String dmlat = slat1 + ":" + slat2;
        String dmlon = slon1 + ":" + slon2;
        Location gpsLocation = new Location("gps");
        gpsLocation.setLatitude(GpsService.convert(dmlat));
        gpsLocation.setLongitude(GpsService.convert(dmlon));
        return gpsLocation;
    }

    /**
     * Registers the callback before sending, so the 0x02 acknowledgement finds it. Limits are
     * enforced by throwing DataIllegalException. Only channel and count go into the frame 01 00 00
     * channel count, which is sent directly, not queued.
     */
    public boolean createTeam(String teamName, String teamNum, int imgflag, int channel, int count, JoinCallBack callBack) {
        this.createTeamCallBack = callBack;
        if (channel > 50) {
            throw new DataIllegalException("信道号不能大于50.");
        } else if (imgflag > 127) {
            throw new DataIllegalException("队标编号不能大于127.");
        } else {
            return sendData(new byte[]{(byte) 1, (byte) 0, (byte) 0, (byte) channel, (byte) count});
        }
    }

    public boolean reSetXBInfo(int id, int chanelNum, int teamNum) {
        // Command 20 pushes the member number, channel and team size to the beacon. checkXB uses
        // it after reconnecting.
        return sendData(new byte[]{(byte) 20, (byte) id, (byte) chanelNum, (byte) teamNum});
    }

    /**
     * Builds a 9-byte frame: 03, member number, 0, the user's network id as 4 bytes via
     * ByteUtil.putInt, channel, team size. An empty stored id counts as 0, and a non-numeric one
     * throws NumberFormatException. The queue is emptied first and the frame is sent directly.
     */
    public boolean joinTeamBychannel(int teamNum, int channel, int memberNo, int teamCount) {
        if (teamNum > 9999) {
            throw new DataIllegalException("队伍编号不能大于9999.");
        } else if (channel > 50) {
            throw new DataIllegalException("信道号不能大于50.");
        } else {
            byte[] bUserNetId = new byte[4];
            String netId = SpUtils.getKeyString(SpUtils.USER_NET_UID, "0");
            if (netId.equals("")) {
                netId = "0";
            }
            ByteUtil.putInt(bUserNetId, Integer.parseInt(netId), 0);
            byte[] bcmd = new byte[9];
            bcmd[0] = (byte) 3;
            bcmd[1] = (byte) memberNo;
            bcmd[2] = (byte) 0;
            System.arraycopy(bUserNetId, 0, bcmd, 3, bUserNetId.length);
            bcmd[7] = (byte) channel;
            bcmd[8] = (byte) teamCount;
            this.msgQueue.clear();
            return sendData(bcmd);
        }
    }

    public void regJoinCallBack(JoinCallBack joinCallBack) {
        this.joinTeamCallBack = joinCallBack;
    }

    public boolean updateUserData(int senderId, String sex, int age, String nick, int imgflag, String mobileNo) {
        if (sex == null) {
            throw new DataIllegalException("性别为空.");
        } else if (age > 120) {
            throw new DataIllegalException("年龄输入有误，不能大于120.");
        } else if (imgflag > 127) {
            throw new DataIllegalException("头像编号不能大于127.");
        } else {
            // Code 8 with 127 in byte 2 is the broadcast form. The reply path in dispatchData uses
            // code 9 with this member in byte 1 and the requester in byte 2.
            return updateUserData((byte) 8, (byte) 127, senderId, sex, age, nick, imgflag, mobileNo);
        }
    }

    /**
     * Builds a 28-byte profile frame: code, sender, target, sex code, age, 8-byte nickname at 5,
     * avatar at 13, 14-byte phone number at 14. Sex strings are matched against the localized male
     * and female strings to give 1 or 2, otherwise 0, the reverse of dispatchData's mapping. The
     * frame is queued, so it is resent until a receipt for its code arrives.
     */
    private boolean updateUserData(byte code, byte tid, int senderId, String sex, int age, String nick, int imgflag, String mobileNo) {
        LogUtils.d("updateUserData{senderId:" + senderId + ",sex:" + sex + ",age:" + age + ",nick" + nick + ",imgflag:" + imgflag + ",mobileNo:" + mobileNo + "}");
        if (sex == null) {
            throw new DataIllegalException("性别为空.");
        } else if (age > 120) {
            throw new DataIllegalException("年龄输入有误，不能大于120.");
        } else if (imgflag > 127) {
            throw new DataIllegalException("头像编号不能大于127.");
        } else {
            byte bsenderId = (byte) senderId;
            byte[] bnick = ByteUtil.checkLen(nick, 8);
            byte[] bMoble = ByteUtil.checkLen(mobileNo, 14);
            int ssex = 0;
            if (sex.equals(this.ctx.getString(R.string.common_nan))) {
                ssex = 1;
            } else if (sex.equals(this.ctx.getString(R.string.common_nv))) {
                ssex = 2;
            }

            byte[] bcmd = new byte[28];
            bcmd[0] = code;
            bcmd[1] = bsenderId;
            bcmd[2] = tid;
            bcmd[3] = (byte) ssex;
            bcmd[4] = (byte) age;
            System.arraycopy(bnick, 0, bcmd, 5, 8);
            bcmd[13] = (byte) imgflag;
            System.arraycopy(bMoble, 0, bcmd, 14, 14);

            return putQueue(bcmd);
        }
    }

    public void regUpdateUserDataCallBack(UpdateUserDataCallBack updateUserDataCallBack) {
        this.updateUserDataCallBack = updateUserDataCallBack;
    }

    /**
     * Builds the team chat frame: code 0x96, three zero identity bytes, text length at byte 4,
     * byte 5 left 0, text from byte 6. Example: a 5-byte text gives an 11-byte frame. senderId is
     * not used, and the frame is queued for acknowledged delivery.
     */
    public boolean sendTeamChart(String msg, int senderId) {
        byte code = (byte) -106;
        byte[] bmsg = ByteUtil.getBytes(msg);
        if (bmsg.length > 64) {
            throw new DataIllegalException("消息长度不能大于64字节.");
        }
        byte[] bcmd = new byte[bmsg.length + 6];
        byte[] userMac = new byte[3];
        bcmd[0] = code;
        bcmd[1] = userMac[0];
        bcmd[2] = userMac[1];
        bcmd[3] = userMac[2];
        bcmd[4] = (byte) bmsg.length;
        System.arraycopy(bmsg, 0, bcmd, 6, bmsg.length);
        return putQueue(bcmd);
    }

    public void regTeamChartReceive(ReceiveTeamChartCallBack receiveTeamChartCallBack) {
        this.receiveTeamChartCallBack = receiveTeamChartCallBack;
    }

    public boolean sendChart(int targetId, int senderId, String msg) {
        byte code = (byte) -105;
        byte[] userMac = new byte[3];
        byte[] bmsg = ByteUtil.getBytes(msg);
        // Private text is limited to 37 bytes, while team text is limited to 64. targetId goes
        // into byte 2; senderId is not written into the frame.
        if (bmsg.length > 37) {
            throw new DataIllegalException("消息长度不能大于37字节.");
        }
        byte[] bcmd = new byte[bmsg.length + 6];
        bcmd[0] = code;
        bcmd[1] = userMac[0];
        bcmd[2] = (byte) targetId;
        bcmd[3] = userMac[2];
        bcmd[4] = (byte) bmsg.length;
        System.arraycopy(bmsg, 0, bcmd, 6, bmsg.length);
        return putQueue(bcmd);
    }

    public void regChartReceive(ReceiveChartCallBack receiveChartCallBack) {
        this.receiveChartCallBack = receiveChartCallBack;
    }

    private boolean sendLocation() {
        // Rejects a missing location and any latitude or longitude below 1e-7, which also excludes
        // negative coordinates. It then needs romVer of at least 119.
        if (GpsService.location == null || GpsService.location.getLatitude() < 1.0E-7d || GpsService.location.getLongitude() < 1.0E-7d) {
            Log.d(TAG, "sendLocation 无效gps数据.");
            return false;
        }
        LogUtils.d("ComService.romVer=" + romVer);
        if (romVer < 119) {
            return false;
        }
        if (GpsService.location.getLatitude() == 0.0d || GpsService.location.getLongitude() == 0.0d) {
            Log.d(TAG, "sendLocation 无效gps位置，忽略发送.");
            return false;
        }
        byte code = 34;
        byte sid = (byte) getCurrentNO();
        byte[] bcmd = new byte[23];
        bcmd[0] = code;
        bcmd[1] = sid;
        // Location.convert with format 1 (FORMAT_MINUTES) yields degrees:minutes. For example,
        // 39.482883 gives 39:28.97298, then 3928.97298 once the colon is removed. The 10- and
        // 11-byte fields at offsets 2 and 12 take latitude and longitude.
        String slat = Location.convert(GpsService.location.getLatitude(), 1);
        String slon = Location.convert(GpsService.location.getLongitude(), 1);
        slat = slat.replace(":", "");
        slon = slon.replace(":", "");
        byte[] blat = ByteUtil.checkLen(slat, 10);
        byte[] blon = ByteUtil.checkLen(slon, 11);
        System.arraycopy(blat, 0, bcmd, 2, blat.length);
        System.arraycopy(blon, 0, bcmd, 12, blon.length);
        Log.d(TAG, "sendLocation 发送个人位置.lat=" + slat + ", lon=" + slon);
        // Sent directly rather than queued, since the loop in mHandler repeats it every queueDelay
        // seconds anyway.
        return sendData(bcmd);
    }

    /**
     * Clears the queue and the saved beacon info before sending, so local state is reset even if
     * the send returns false.
     */
    public boolean dissolveTeam() {
        byte[] bcmd = new byte[]{(byte) 5, (byte) 1, Byte.MAX_VALUE};
        this.msgQueue.clear();
        AppConstant.saveXBInfo(0, 0, 0);
        return sendData(bcmd);
    }

    /**
     * Reports how many acknowledged frames are still waiting, including the one being resent.
     */
    public int getMsgQueueCount() {
        return this.msgQueue.size();
    }

    public void regDissolveTeam(CallBack callBack) {
        this.dissolveTeamCallBacks.add(callBack);
    }

    public boolean resetDevice() {
        return sendData(new byte[]{(byte) -95, (byte) 0, (byte) 0});
    }

    /**
     * Listeners are told of the removal as soon as the frame is queued, before any device receipt.
     * A later 0x06 notice from the device notifies them again.
     */
    public boolean removeUser(int targetId) {
        boolean ret = putQueue(new byte[]{(byte) 6, (byte) 1, Byte.MAX_VALUE, (byte) targetId});
        if (ret) {
            for (ExitTeamCallBack removeUserCallBack : this.removeUserCallBacks) {
                removeUserCallBack.onResult(true, targetId);
            }
        }
        return ret;
    }

    public void regRemoveUser(ExitTeamCallBack callBack) {
        this.removeUserCallBacks.add(callBack);
    }

    /**
     * The frame carries this member's number twice, read before currentNO is reset. Listeners and
     * local state are updated only once the frame has been queued.
     */
    public boolean exitTeam() {
        byte[] bcmd = new byte[]{(byte) 7, (byte) this.currentNO, Byte.MAX_VALUE, (byte) this.currentNO};
        this.msgQueue.clear();
        boolean ret = putQueue(bcmd);
        if (ret) {
            for (ExitTeamCallBack exitTeamCallBack : this.exitTeamCallBacks) {
                exitTeamCallBack.onResult(true, this.currentNO);
            }
            this.currentNO = -1;
            AppConstant.saveXBInfo(0, 0, 0);
        }
        return ret;
    }

    /**
     * Keeps at most one callback per concrete class. A new callback whose class name matches a
     * registered one is ignored, even when it is a different object.
     */
    public void regExitTeam(ExitTeamCallBack callBack) {
        for (ExitTeamCallBack et : this.exitTeamCallBacks) {
            if (callBack.getClass().getName().equals(et.getClass().getName())) {
                Log.d(TAG, "callBack 已存在，跳过。" + callBack.getClass().getName());
                return;
            }
        }
        this.exitTeamCallBacks.add(callBack);
    }

    /**
     * Builds a 25-byte frame: code 0x94, three zero bytes, latitude in 10 bytes at offset 4 and
     * longitude in 11 bytes at offset 14. The local alert broadcast and sosCallBack run before
     * queuing. If either throws, nothing is queued and false is returned.
     */
    public boolean sendSos() {
        SOSMessageModel sosModel = new SOSMessageModel();
        byte code = (byte) -108;
        byte[] bcmd = new byte[25];
        bcmd[0] = code;
        System.arraycopy(new byte[3], 0, bcmd, 1, 3);
        // The coordinates are written as plain decimal text. Without a location nothing is sent.
        if (GpsService.location == null) {
            Log.d(TAG, "sendSos 无效gps数据.");
            return false;
        }
        // Example: 39.482883 is 9 characters and fits the 10-byte field. How longer text is fitted
        // is decided by ByteUtil.checkLen.
        String lat = "" + GpsService.location.getLatitude();
        String lon = "" + GpsService.location.getLongitude();
        byte[] blat = ByteUtil.checkLen(lat, 10);
        byte[] blon = ByteUtil.checkLen(lon, 11);
        System.arraycopy(blat, 0, bcmd, 4, 10);
        System.arraycopy(blon, 0, bcmd, 14, 11);
        try {
            sosModel.setAge("0");
            sosModel.setGender("");
            sosModel.setLatitude(GpsService.location.getLatitude());
            sosModel.setLongitude(GpsService.location.getLongitude());
            sosModel.setNickname("SOS");
            sosModel.setTeamName("");
            sosModel.setMsgCreateTime(new Date().getTime());

            Intent intent = new Intent(ACTION_SOS_ALERT);
            intent.putExtra("sosModel", sosModel);
            this.ctx.sendBroadcast(intent);

            this.sosCallBack.onSos(GpsService.location, "", 0, "SOS", "", true);
        } catch (Exception e) {
            Log.e(TAG, "sos 查询个人资料异常", e);
            return false;
        }
        return putQueue(bcmd);
    }

    public void regTopSos(SosCallBack callBack) {
        this.sosCallBack = callBack;
    }

    /**
     * Queues 95 00 00 00. The 0x34 reply reports the outcome through the callback given here.
     */
    public boolean unLockSos(CallBack callBack) {
        this.unLockCallBack = callBack;
        return putQueue(new byte[]{(byte) -107, (byte) 0, (byte) 0, (byte) 0});
    }

    /**
     * Does nothing and always returns true.
     */
    public boolean refshMemberData() {
        return true;
    }

    /**
     * Sent directly with no receipt. The 0xA2 reply decodes the whole body as the version text.
     */
    public boolean getVersion(StringCallBack callBack) {
        this.verCallBack = callBack;
        return sendData(new byte[]{(byte) -94});
    }

    /**
     * The 0xA5 reply carries 7 version bytes from offset 1.
     */
    public boolean getRomFile(StringCallBack callBack) {
        this.romFileCallBack = callBack;
        return sendData(new byte[]{(byte) -91});
    }

    /**
     * Sent directly. The 0xA3 reply goes to batteryCallBack. It runs when characteristics are
     * ready and on the 300 s battery timer.
     */
    public boolean queryBattery() {
        LogUtils.d("queryBattery 查询电量.");
        return sendData(new byte[]{(byte) -93});
    }

    public static int getBatteryVal() {
        return BATTERY_VAL;
    }

    public boolean sendTestLight() {
        return sendData(new byte[]{(byte) -92});
    }

    public void regMemberData(MemberDataCallBack memberDataCallBack) {
        this.memberDataCallBack = memberDataCallBack;
    }

    public int getCurrentNO() {
        return this.currentNO;
    }

    public void setCurrentNO(int no) {
        Log.d(TAG, "setCurrentNO no=" + no);
        this.currentNO = no;
    }

    /**
     * Always reports member number 1 as the leader.
     */
    public int getTeamLeaderNO() {
        return 1;
    }

    public void regNoneGsp(CallBack callback) {
        this.noneGpsCallBack = callback;
    }

    /**
     * Sends a 13-byte frame with code 100 and twelve zero bytes. The time comes back as command
     * 101.
     */
    public boolean gpsGetFileTime(LongCallBack gpsFileTimeCallback) {
        this.gpsFileTimeCallback = gpsFileTimeCallback;
        byte[] msg = new byte[13];
        msg[0] = (byte) 100;
        return sendData(msg);
    }

    public void gpsRegWriteCallback(CallBack gpsWriteCallBack) {
        this.gpsWriteCallBack = gpsWriteCallBack;
    }

    /**
     * Builds a 13-byte frame: code 96, the index as 2 bytes via ByteUtil.putShort, then the
     * content from offset 3. Content over 10 bytes makes arraycopy throw, which is swallowed and
     * returns false. Shorter content is zero-padded, and the reply is command 97.
     */
    public boolean gpsWrite(byte[] content, short index) {
        boolean ret = false;
        try {
            byte[] msg = new byte[13];
            msg[0] = (byte) 96;
            byte[] bindex = new byte[2];
            ByteUtil.putShort(bindex, index, 0);
            System.arraycopy(bindex, 0, msg, 1, bindex.length);
            System.arraycopy(content, 0, msg, 3, content.length);
            ret = sendData(msg);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Builds a 13-byte frame: code 98 and the 8-byte time at offset 1. The reply is command 99.
     */
    public boolean gpsWriteFinish(CallBack callback, long time) {
        this.gpsWriteFinishCallBack = callback;
        byte[] msg = new byte[13];
        msg[0] = (byte) 98;
        byte[] bt = new byte[8];
        ByteUtil.putLong(bt, time, 0);
        System.arraycopy(bt, 0, msg, 1, bt.length);
        return sendData(msg);
    }

    /**
     * Handles firmware replies. msg[1] is the sub-command and msg[2] a payload length. The status
     * sits at msg[msg[2] + 2], the last payload byte, and 90 means success for most sub-commands.
     * Example: msg[2] = 1 puts the status at msg[3].
     */
    private void romUpdateCallback(byte[] msg) {
        if (msg[0] == (byte) 65) {
            int bootcmd = msg[1];
            int status;
            switch (bootcmd) {
                case 1:
                    // Boot-type query: status 19 reports 0, and any other status reports 1.
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x50状态=" + status);
                    if (status == 19) {
                        this.romGetBootTypeCallBack.onResult(0);
                        return;
                    } else {
                        this.romGetBootTypeCallBack.onResult(1);
                        return;
                    }
                case 4:
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x04状态=" + status);
                    if (status == 90) {
                        this.romRunCallBack.onResult(true);
                        return;
                    } else {
                        this.romRunCallBack.onResult(false);
                        return;
                    }
                case 6:
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x06状态=" + status);
                    if (status == 90) {
                        // data has msg[2] bytes, but only msg[2] - 1 are copied, so the status
                        // slot stays 0. data[0] equal to 1 reports true. With msg[2] = 1, nothing
                        // is copied and the result is false.
                        byte[] data = new byte[msg[2]];
                        System.arraycopy(msg, 3, data, 0, data.length - 1);
                        LogUtils.d("data=" + ByteUtil.bytetoHex(data));
                        if (data[0] == (byte) 1) {
                            this.romCheckBackupVer.onResult(true);
                            return;
                        } else {
                            this.romCheckBackupVer.onResult(false);
                            return;
                        }
                    }
                    this.romCheckBackupVer.onResult(false);
                    return;
                case 7:
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x07状态=" + status);
                    if (status == 90) {
                        this.romRemoveCallback.onResult(true);
                        return;
                    } else {
                        this.romRemoveCallback.onResult(false);
                        return;
                    }
                case 8:
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x08状态=" + status);
                    if (status == 90) {
                        this.romWriteCallBack.onResult(true);
                        return;
                    } else {
                        this.romWriteCallBack.onResult(false);
                        return;
                    }
                case 9:
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x09状态=" + status);
                    if (status == 90) {
                        this.romWriteFinishCallBack.onResult(true);
                        return;
                    } else {
                        this.romWriteFinishCallBack.onResult(false);
                        return;
                    }
                case 80:
                    status = msg[msg[2] + 2];
                    LogUtils.d("0x50状态=" + status);
                    // The boot-mode reply is reported only on success. Other statuses are logged
                    // and dropped.
                    if (status == 90) {
                        this.romBootModeCallback.onResult(true);
                        return;
                    }
                    return;
                default:
                    status = msg[msg[2] + 2];
                    LogUtils.d(bootcmd + "=" + status);
                    // Unknown sub-commands only log their payload as hex and as text.
                    byte[] data = new byte[msg[2]];
                    System.arraycopy(msg, 3, data, 0, data.length - 1);
                    LogUtils.d(ByteUtil.bytetoHex(data) + "\n" + new String(data));
                    return;
            }
        }
    }

    public void romRegSetBootModeCallback(CallBack callback) {
        this.romBootModeCallback = callback;
    }

    public boolean romRemove(CallBack callback) {
        this.romRemoveCallback = callback;
        return romCmd((byte) 7);
    }

    public boolean romCheckBackupVer(CallBack callback) {
        this.romCheckBackupVer = callback;
        return romCmd((byte) 6);
    }

    /**
     * Builds a 5-byte firmware command: 0x40, sub-command, length 0, then two checksum bytes
     * filled in by romAddSum. It goes through sendData with isEnd false, so it carries the AA 01
     * header and has no pauses between chunks. Replies return as command 0x41.
     */
    public boolean romCmd(byte cmd) {
        byte[] bcmd = new byte[5];
        bcmd[0] = (byte) 64;
        bcmd[1] = cmd;
        bcmd[2] = (byte) 0;
        return sendData(romAddSum(bcmd), null, 0, false);
    }

    /**
     * Fills the last two bytes of the input with an additive and an XOR checksum, both seeded from
     * 15 and blen + 1, and returns the input array. ncmd is not sent; it only adds a leading 0x7B
     * to the sums.
     */
    private byte[] romAddSum(byte[] bcmd) {
        byte[] ncmd = new byte[(bcmd.length + 1)];
        ncmd[0] = (byte) 123;
        System.arraycopy(bcmd, 0, ncmd, 1, bcmd.length);
        int blen = bcmd.length;
        byte sum1 = (byte) 15;
        sum1 = (byte) (sum1 + (blen + 1));
        byte sum2 = (byte) 15;
        sum2 = (byte) (sum2 ^ (blen + 1));
        // The loop covers 0x7B and every input byte except the two checksum slots.
        for (int i = 0; i < blen - 1; i++) {
            sum1 = (byte) (sum1 + ncmd[i]);
            sum2 = (byte) (sum2 ^ ncmd[i]);
        }
        // Example for romCmd(7): frame 40 07 00 00 00 and blen 5. sum1 = 15 + 6 + 123 + 64 + 7 + 0
        // = 215 (0xD7). sum2 = 9 ^ 123 ^ 64 ^ 7 ^ 0 = 53 (0x35). The result is 40 07 00 D7 35.
        bcmd[blen - 1] = sum2;
        bcmd[blen - 2] = sum1;
        return bcmd;
    }

    public boolean romWriteFinish(CallBack callback) {
        this.romWriteFinishCallBack = callback;
        return romCmd((byte) 9);
    }

    public boolean romRun(CallBack callback) {
        this.romRunCallBack = callback;
        return romCmd((byte) 4);
    }

    /**
     * Its reply is handled under sub-command 80 and reaches the callback from
     * romRegSetBootModeCallback only on success.
     */
    public boolean romSetBootMode() {
        return romCmd((byte) 80);
    }

    public void romRegWriteCallBack(CallBack updateRomRetCallBack) {
        this.romWriteCallBack = updateRomRetCallBack;
    }

    /**
     * Builds a firmware data frame: 40 08, length = content + 2, index as 2 bytes, content, two
     * checksum bytes. Example: 16 content bytes give a 23-byte frame with length byte 18. It uses
     * sendDataNoThread, so the call blocks until every chunk is written. The frame starts with
     * 0x7B and has no closing byte. Any exception returns false.
     */
    public boolean romWrite(byte[] content, short index) {
        boolean ret = false;
        try {
            byte[] msg = new byte[(content.length + 7)];
            msg[0] = (byte) 64;
            msg[1] = (byte) 8;
            msg[2] = (byte) (content.length + 2);
            byte[] bindex = new byte[2];
            ByteUtil.putShort(bindex, index, 0);
            System.arraycopy(bindex, 0, msg, 3, bindex.length);
            System.arraycopy(content, 0, msg, 5, content.length);
            ret = sendDataNoThread(romAddSum(msg), null, 0, false);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Registers the callback, then asks with sub-command 1. The reply maps status 19 to 0 and
     * anything else to 1.
     */
    public boolean romGetBootType(IntegerCallBack romGetBootTypeCallBack) {
        this.romGetBootTypeCallBack = romGetBootTypeCallBack;
        return romCmd((byte) 1);
    }
}
