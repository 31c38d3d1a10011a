/*
 * Shows a screen that scans for Bluetooth LE devices for up to 15 seconds, lists those that report
 * a name, and connects the chosen one through the BluetoothLeService held by the ComService
 * singleton. Creation runs initUI, initView, registerListeners, initData, fetchIntent and then
 * startScan, and each step relies on fields set by the one before. The scan callback, the button
 * handlers and the GATT broadcast receiver all share devices, rsiMap, connectDevice, mConnected
 * and the adapter's type. The GATT broadcasts move the connected device out of the list and back
 * into it. showConnectView and showListView turn that shared state into the visibility of the
 * connected panel, the device list and the tip text.
 */
package com.torvalix.xlapp.user.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.ByteUtil;
import com.torvalix.xlapp.utils.DialogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation processor generates DeviceManageActivityPermissionsDispatcher; its
 * scanLeDeviceWithCheck runs scanLeDevice only once both location permissions are granted.
 */
@RuntimePermissions
public class DeviceManageActivity extends AbstractActivity{

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches it to decide between
     * finishing and scanning.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * 15 000 ms, after which the runnable posted in scanLeDevice(true) stops the scan.
     */
    private static final long SCAN_PERIOD = 1000 * 15;
    /**
     * Typed as Object, but String.equals still matches it against a device name in the GATT
     * receiver.
     */
    protected static final Object DEVICE_NAME = "Torvalix";
    protected static final Object DEVICE_NAME2 = "SimpleBLEPeripheral";

    /**
     * Root of the inflated layout. It stays null when initUI bails out, and onDestroy reads that
     * to know the receiver was never registered.
     */
    private View view;
    /**
     * Created in initUI on the main thread, so the scan timeout runnable touches views on that
     * thread.
     */
    private Handler mHandler;

    // 扫描结果
    List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * Holds the RSSI from the moment a device was first added to the list; later sightings of the
     * same device do not update it.
     */
    HashMap<String,Integer> rsiMap = new HashMap<>();//<address,rssi>

    LeDeviceListAdapter leAdapter;
    ListView listView;// 设备列表

    private TextView tv_tip;// 提示语 .根据展示条件 展示或隐藏.
    private ImageView iv_rsi;// 已连接设备.信号强度
    private TextView tv_decive_name, tv_adress;// 已连接设备.名称地址
    BluetoothAdapter mBluetoothAdapter;
    private Button btnConnent;// 断开连接

    private ImageView menu_left_btn;// 左侧菜单btn
    private Button menu_scan_btn;// 扫描按钮
    private Button btn_test;//测试灯光按钮
    private ProgressBar menu_progressbar;// 扫描中....进度条
    /**
     * True between startLeScan and the matching stopLeScan, whether the scan was stopped by the
     * timeout, by the scan button or by a connect click.
     */
    private boolean mScanning;// 判断是否搜索中.

    private BluetoothLeService mBluetoothLeService;//蓝牙服务管理
    /**
     * Set true only by the SERVICES_DISCOVERED broadcast or by startScan finding the service in
     * state 2, not by the CONNECTED broadcast.
     */
    private boolean mConnected = false;// 连接标志
    /**
     * Device the user last asked to connect, or the device rebuilt from the service's default
     * address. It is re-added to the list on disconnect.
     */
    private BluetoothDevice connectDevice;//保存当前连接设备
    private LinearLayout ll_connect,//已连接蓝牙
     ll_disconnect;//未连接蓝牙列表

    protected static final String TAG = "DeviceManageActivity";

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        Logger.d("onMyCreate AppConstant.IS_BLUETOOTH_MANUAL="+ AppConstant.IS_BLUETOOTH_MANUAL);
        // Global flag raised for as long as this screen lives; onDestroy sets it back to false.
        AppConstant.IS_BLUETOOTH_MANUAL = true;//手动进入蓝牙设置界面
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null result means the device cannot do Bluetooth, and the rest of setup is skipped.
        View v = initUI(inflater, null);
        if (v == null) {
            return;
        }
        setContentView(v);
        // The order matters: initData uses listView from initView, and startScan needs leAdapter
        // from initData and the service from initView.
        initView();
        registerListeners();
        initData();
        fetchIntent();
        startScan();
    }

    public View initUI(LayoutInflater inflater, ViewGroup container) {
        mHandler = new Handler();

        // finish() only schedules the close, so execution carries on to the adapter lookup below.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToastMsg(getString(R.string.device_manage_activity_1));
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter fetched here is used for every start and stop of the scan in this class.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showToastMsg(getString(R.string.device_manage_activity_2));
            finish();
            // Returning null leaves view unset, and onMyCreate stops before initView, which
            // calls view.findViewById.
            return null;
        }
        // Inflated without attaching; onMyCreate installs it with setContentView.
        view = inflater.inflate(R.layout.activity_device_management, container, false);
        return view;
    }

    @NeedsPermission({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    public void scanLeDevice(final boolean enable) {
        //显示搜索到连接的设备.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.getRssiVal();
        }
        // Refreshes the list and connected panel before any scan state changes.
        showConnectView();


        if (enable) {// 扫描
            // Closes the service only when its state is not 2, so a link in state 2 survives a
            // rescan.
            disconnect();

            // When this timeout fires it stops the scan and restores the idle button text. With
            // nothing found and nothing connected, it hides both panels and shows the tip.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    menu_progressbar.setVisibility(View.GONE);
                    menu_scan_btn.setText(R.string.device_manage_activity_3);
                    if(devices.size() <= 0 && connectDevice == null){
                        ll_connect.setVisibility(View.GONE);
                        ll_disconnect.setVisibility(View.GONE);
                        tv_tip.setText(R.string.device_manage_activity_4);
                        tv_tip.setVisibility(View.VISIBLE);
                    }
                }
            }, SCAN_PERIOD);


            // Switching away from the idle label is what makes the next scan-button click stop the
            // scan instead of starting one.
            menu_scan_btn.setText(R.string.device_manage_activity_5);
            menu_progressbar.setVisibility(View.VISIBLE);
            leAdapter.notifyDataSetChanged();

            mScanning = true;

            // Results arrive in mLeScanCallback until stopLeScan is called with the same callback.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            // Stop path, used by onPause and by the scan button while a scan is running.
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            menu_progressbar.setVisibility(View.GONE);
            menu_scan_btn.setText(R.string.device_manage_activity_3);
        }
    }



    /**
     * The scan callback is not guaranteed to run on the UI thread, so all list and view work is
     * posted to it.
     */
    private LeScanCallback mLeScanCallback = new LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Devices with a null or empty name are dropped, which lets getView and
                        // showConnectView call getName() without a null check.
                        if (device != null &&
                                device.getName() != null &&
                                !device.getName().equals("")) {

                            LogUtils.d("mac=" + device.getAddress() + " name=" + device.getName()+" data=" + ByteUtil.bytetoHex(scanRecord));
                            // BluetoothDevice equality is by address, so each address enters the
                            // list once, and the service's current device is kept out.
                            if (!devices.contains(device) && !mBluetoothLeService.getNowDeviceAddress().equals(device.getAddress())) {
                                devices.add(device);
                                // The RSSI is recorded only when the device is added; a device
                                // that is already listed keeps its first value.
                                rsiMap.put(device.getAddress(),rssi);
                                Logger.d("scan"+device.getAddress()+", rssi:" +rssi);
                                showListView();
                            }
                        }
                        // Runs for every result, ignored ones included, to keep the panels in step
                        // with the list.
                        showConnectView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the generated dispatcher, which calls scanLeDevice or one of the two
        // handlers below.
        DeviceManageActivityPermissionsDispatcher.onRequestPermissionsResult(DeviceManageActivity.this, requestCode, grantResults);
    }

    @OnPermissionDenied({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    public void showDeniedForCamera() {
        Toast.makeText(this,R.string.device_manage_activity_19, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    public void showNeverAskForCamera() {
        Toast.makeText(this, R.string.device_manage_activity_19, Toast.LENGTH_SHORT).show();
    }

    /**
     * 展示扫描列表.
     */
    private void showListView(){
        // Only ever shows the list; hiding it on an empty list is left to showConnectView.
        if(devices.size() > 0){
            ll_disconnect.setVisibility(View.VISIBLE);//显示未连接列表
            tv_tip.setVisibility(View.GONE);
            leAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示连接状态.
     */
    private void showConnectView(){
        // The list's visibility follows the device count. The connected panel is only touched once
        // connectDevice is set.
        if(devices.size() <= 0){
            ll_disconnect.setVisibility(View.GONE);
        }else{
            ll_disconnect.setVisibility(View.VISIBLE);
        }
        if (connectDevice != null) {
            if (mConnected) {
                ll_connect.setVisibility(View.VISIBLE);
                String longName = connectDevice.getName();
                // Same trimming as in the adapter's getView: the label is cut one character before
                // the last underscore.
                int cut = longName.lastIndexOf("_") - 1;
                tv_decive_name.setText(cut >= 0 ? longName.substring(0, cut) : longName);
                tv_adress.setText(connectDevice.getAddress());
                try{
                    // The icon comes from the service's BLERSSI value; a failure is logged and the
                    // old icon is kept.
                    iv_rsi.setImageResource(getImgByRsi(mBluetoothLeService.BLERSSI));
                }catch (Exception ex){
                    Logger.e("显示rssi图标异常",ex);
                }
                tv_tip.setVisibility(View.GONE);
            } else {
                ll_connect.setVisibility(View.GONE);
                // The tip is shown only when the list is hidden too, so it never overlaps listed
                // devices.
                if(ll_disconnect.getVisibility() == View.GONE){
                    tv_tip.setText(R.string.device_manage_activity_4);
                    tv_tip.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }else {
            if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK){
                // Calls scanLeDevice directly, not through scanLeDeviceWithCheck.
                scanLeDevice(true);
            }
            // The superclass sees the result only when the screen is not finishing.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void initView() {
        // Every lookup goes through view, which initUI has already inflated.
        listView = (ListView) view.findViewById(R.id.device_list);
        tv_tip = (TextView) view.findViewById(R.id.tv_tips);
        tv_decive_name = (TextView) view.findViewById(R.id.tv_decive_name);
        iv_rsi = (ImageView) view.findViewById(R.id.iv_rsi);
        tv_adress = (TextView) view.findViewById(R.id.tv_adress);
        menu_left_btn = (ImageView) view.findViewById(R.id.menu_left_btn);
        menu_scan_btn = (Button) view.findViewById(R.id.menu_scan_btn);
        menu_progressbar = (ProgressBar) view.findViewById(R.id.menu_progressbar);
        btnConnent = (Button) view.findViewById(R.id.btn_connent);
        btnConnent.setText(R.string.btn_disconnection);

        btn_test = (Button) view.findViewById(R.id.btn_test);
        btn_test.setVisibility(View.VISIBLE);
        ll_connect = (LinearLayout) view.findViewById(R.id.ll_connect);
        ll_disconnect = (LinearLayout) view.findViewById(R.id.ll_disconnect);

        // Taken from the ComService singleton and possibly null; startScan checks for that before
        // scanning.
        mBluetoothLeService = ComService.getInstance().mBluetoothLeService;
    }

    public void registerListeners() {
        // Drops the link, clears the row mark and puts connectDevice back in the list. The later
        // DISCONNECTED broadcast then finds it listed and does not add it twice.
        btnConnent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
                ll_connect.setVisibility(View.GONE);
                leAdapter.type = -1;
                devices.add(connectDevice);
                leAdapter.notifyDataSetChanged();
                mConnected = false;
                showConnectView();
            }
        });

        menu_scan_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Chooses start or stop by comparing the button text with the idle label that
                // scanLeDevice sets when it stops.
                if (menu_scan_btn.getText().toString().trim().equals(getString(R.string.device_manage_activity_3))) {
                    // The list is cleared before a new scan, but rsiMap keeps its old entries.
                    devices.clear();
                    DeviceManageActivityPermissionsDispatcher.scanLeDeviceWithCheck(DeviceManageActivity.this,true);
                    menu_progressbar.setVisibility(View.VISIBLE);
                } else {
                    // Stop requests also go through the dispatcher, so they too wait for the
                    // permission.
                    DeviceManageActivityPermissionsDispatcher.scanLeDeviceWithCheck(DeviceManageActivity.this, false);
                }
            }
        });

        menu_left_btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The left menu button just closes this screen.
                DeviceManageActivity.this.finish();
            }
        });
        btn_test.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // sendTestLight's boolean picks which of the two toasts is shown.
                if (ComService.getInstance().sendTestLight()) {
                    showToastMsg(getString(R.string.device_manage_activity_6));
                }else {
                    showToastMsg(getString(R.string.device_manage_activity_7));
                }
            }
        });
    }

    public void fetchIntent() {
    }

    public void initData() {

        // Replaces the field's initial list. The adapter reads the devices field on every call, so
        // it always sees the current list.
        devices = new ArrayList<BluetoothDevice>();
        leAdapter = new LeDeviceListAdapter();
        listView.setAdapter(leAdapter);
        // The list was just created, so this branch runs. On first creation connectDevice is still
        // null, so the tip shows the _8 text.
        if (devices.size() == 0) {
            ll_disconnect.setVisibility(View.GONE);
            if (connectDevice == null) {
                tv_tip.setText(R.string.device_manage_activity_8);
                tv_tip.setVisibility(View.VISIBLE);
                ll_connect.setVisibility(View.GONE);
            } else {
                ll_connect.setVisibility(View.VISIBLE);
                tv_tip.setVisibility(View.GONE);
            }
        } else {
            ll_disconnect.setVisibility(View.VISIBLE);
            tv_tip.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any running scan.
        scanLeDevice(false);
        // Analytics pause and resume calls are made in pairs across onPause and onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Builds one row per entry in devices. The type field marks the row whose connect button was
     * pressed last.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * -1 means no row is marked; it is reset on disconnect, on services discovered and on the
         * disconnect button.
         */
        int type = -1;// 类型，用于记录当前选中的item

        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mInflator = DeviceManageActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cached in the row's tag so a recycled row skips its findViewById calls.
         */
        private class Holder {
            TextView tv_decive_name;
            TextView tv_adress;
            ImageView iv_rsi;
            Button btn_connent;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Final copy captured by the click listener below.
            final int currentPosition = position;

            Holder holder = null;
            // New rows are inflated and tagged; recycled rows reuse the holder from their tag.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.item_device, null);
                holder = new Holder();
                holder.tv_decive_name = (TextView) convertView.findViewById(R.id.tv_decive_name);
                holder.tv_adress = (TextView) convertView.findViewById(R.id.tv_adress);
                holder.iv_rsi = (ImageView) convertView.findViewById(R.id.iv_rsi);
                holder.btn_connent = (Button) convertView.findViewById(R.id.btn_connent);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (devices != null && devices.get(position) != null) {

                // 显示
                final BluetoothDevice device = devices.get(position);

                // Trims the name one character before its last underscore, so the separator's
                // preceding character is dropped too: "Torvalix_A_12" has its last '_' at index
                // 12, cut is 11, and the label shows "Torvalix_". A name with no underscore (cut
                // -2) or one starting with '_' (cut -1) is shown whole. getName() is not
                // null-checked here; devices that reach the list passed a non-null name check in
                // the scan callback or were added back from connectDevice.
                String longName = device.getName();
                int cut = longName.lastIndexOf("_") - 1;
                holder.tv_decive_name.setText(cut >= 0 ? longName.substring(0, cut) : longName);
                holder.tv_adress.setText(device.getAddress());
                try {
                    // A device added back from connectDevice may have no entry in rsiMap. The null
                    // then falls to getImgByRsi's null case, which gives signal1.
                    holder.iv_rsi.setImageResource(getImgByRsi(rsiMap.get(device.getAddress())));
                }catch (Exception ex){
                    Logger.e("显示rssi异常",ex);
                }

                // The marked row shows the _10 text and cannot be pressed again.
                if (type == position) {
                    holder.btn_connent.setText(R.string.device_manage_activity_10);
                    holder.btn_connent.setEnabled(false);
                } else {
                    holder.btn_connent.setText(R.string.device_manage_activity_11);
                    // 已连接 按钮置灰
                    if (mBluetoothLeService.getConnectState() == 2) {
                        holder.btn_connent.setEnabled(false);
                    } else {
                        holder.btn_connent.setEnabled(true);
                    }
                }

                // The listener is set again on every bind, so a recycled row acts on its current
                // position.
                holder.btn_connent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Saved before connecting so the GATT broadcasts can find the device
                            // later.
                            connectDevice = devices.get(currentPosition);
                            // Stops an active scan inline, just as scanLeDevice(false) does, but
                            // without refreshing the connected panel.
                            if (mScanning) {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                mScanning = false;
                                menu_progressbar.setVisibility(View.GONE);
                                menu_scan_btn.setText(R.string.device_manage_activity_3);
                            }
                            Logger.d("connectDevice.getAddress()="+connectDevice.getAddress());
                            // Only starts the connection; the outcome arrives later through the
                            // GATT broadcasts.
                            mBluetoothLeService.connect(connectDevice.getAddress());
                            type = currentPosition;
                            // Rebinding makes the chosen row show as marked and disabled.
                            notifyDataSetChanged();

                        } catch (Exception e) {
                            Logger.d("连接蓝牙异常.", e);
                            // Any failure while connecting is shown in a dialog that includes the
                            // exception message.
                            DialogUtil.showDialog(DeviceManageActivity.this, getString(R.string.res_error), getString(R.string.device_manage_activity_12) + e.getMessage(), true);
                        }
                    }
                });
            } else {
                // Reached only when the entry at this position is null; it logs the state and
                // returns the row unchanged.
                Logger.d("devices list="+devices+",devices.get(position)="+devices.get(position)+",positon="+position);
            }
            return convertView;
        }
    }

    /**
     * Registered in startScan and unregistered in onDestroy when view is set.
     */
    private final BroadcastReceiver mDeviceGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.d("onReceive action=" + action);
            // The CONNECTED action changes nothing; the screen treats the link as live only after
            // services are discovered.
            if ("com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnect, the link is marked down and any row mark is cleared.
                mConnected = false;
                leAdapter.type = -1;
                // The device is re-added only if it is not already listed and has a usable name,
                // which keeps the list free of duplicates and blank labels.
                if (!devices.contains(connectDevice) && connectDevice != null && connectDevice.getName() != null &&
                        !connectDevice.getName().equals("")) {
                    devices.add(connectDevice);
                }
                showConnectView();
                leAdapter.notifyDataSetChanged();
            } else if ("com.torvalix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The device moves from the list to the connected panel once services are
                // discovered.
                mConnected = true;
                devices.remove(connectDevice);
                leAdapter.type = -1;
                leAdapter.notifyDataSetChanged();
                showConnectView();

                // Compares the name against DEVICE_NAME only, so a device that advertises with a
                // suffix (for example "Torvalix_...") or as DEVICE_NAME2 never triggers the
                // automatic light test and close.
                if (connectDevice != null && connectDevice.getName() != null && (connectDevice.getName()).equals(DEVICE_NAME)) {
                    // After 1000 ms it rechecks mConnected, so a disconnect within that second
                    // skips the test light and the close.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            if (mConnected) {
                                ComService.getInstance().sendTestLight();
                                showToastMsg(getString(R.string.device_manage_activity_0));
                                finish();
                            }
                        } catch (Exception e) {
                        }
                        }
                    }, 1000);

                }
            }
        }
    };

    /**
     * Starts listening for GATT broadcasts, asks for Bluetooth if it is off, restores an existing
     * link and then starts a permission-checked scan.
     */
    private void startScan() {
        AppConstant.IS_BLUETOOTH_MANUAL = true;//手动进入蓝牙设置界面
        // Register the BroadcastReceiver
        registerReceiver(mDeviceGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Only prompts to enable Bluetooth; the code below runs at once without waiting for the
        // answer.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getConnectState() == 2) {
                // For state 2, connectDevice is rebuilt from the service's default address and
                // shown as connected.
                connectDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothLeService.getDefaultAddress());
                mConnected = true;
                showConnectView();
            } else if (mBluetoothLeService.getConnectState() == 1) {

            }
            // 清空搜索列表
            devices.clear();
            // Scans right away, even while the enable prompt may still be open.
            DeviceManageActivityPermissionsDispatcher.scanLeDeviceWithCheck(DeviceManageActivity.this,true);
        } else {
            // Without the service only an error dialog is shown, and its button does nothing
            // beyond closing it.
            DialogUtil.showDialog(DeviceManageActivity.this, getString(R.string.res_error), getString(R.string.device_manage_activity_9), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    /**
     * Closes the service's link only when its state is not 2.
     */
    private void disconnect() {
        if (mBluetoothLeService != null && mBluetoothLeService.getConnectState() != 2) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On leaving, the same rule applies: a link in state 2 is kept open.
        disconnect();
        // view is non-null exactly when startScan ran and registered the receiver.
        if (view != null) {
            unregisterReceiver(mDeviceGattUpdateReceiver);
        }
        AppConstant.IS_BLUETOOTH_MANUAL = false;
    }

    /**
     * Listens for the three GATT actions that mDeviceGattUpdateReceiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.torvalix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    /**
     * Maps an RSSI in dBm to one of six icons, with null treated as weak. For example, -70 is not
     * below -75 but is below -65, so it gives signal3; -101 gives signal0; -50 and -40 both give
     * signal5.
     */
    private int getImgByRsi(Integer rsi){
        int ret = R.drawable.signal1;
        if(rsi == null){
            ret = R.drawable.signal1;
        }else if(rsi < -100){
            ret = R.drawable.signal0;
        }else if(rsi < -85){
            ret = R.drawable.signal1;
        }else if(rsi < -75){
            ret = R.drawable.signal2;
        }else if(rsi < -65){
            ret = R.drawable.signal3;
        }else if(rsi < -55){
            ret = R.drawable.signal4;
        }else if(rsi <= -50){
            ret = R.drawable.signal5;
        }else {
            ret = R.drawable.signal5;
        }
        return ret;
    }
}
