/*
 * Hosts the three bottom-tab screens and runs start-up work around the device's Bluetooth link. On
 * create it shows a first-run guide, starts a GPS download service, polls the shared ComService's
 * Bluetooth connection through mhandler, and registers a receiver whose broadcast also schedules a
 * firmware check. mhandler's message codes chain the work: 0 polls the connection, 1 starts the
 * service, 2 asks the device for its firmware version, and 3, sent only when that request was
 * accepted, asks for the boot type if no version came back. Tab switching adds each fragment once
 * and afterwards only hides and shows it.
 */
package com.torvalix.xlapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.chart.fragments.ConversationFragment;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.map.fragments.MapFragment;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.service.GpsDownService;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.update.VersionCheckTask;
import com.torvalix.xlapp.user.activity.BootHelpActivity;
import com.torvalix.xlapp.user.activity.DeviceManageActivity;
import com.torvalix.xlapp.user.activity.HelpCenterActivity;
import com.torvalix.xlapp.user.activity.UpdateRomActivity;
import com.torvalix.xlapp.user.fragments.MyFragment;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.utils.SpUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends AbstractActivity implements View.OnClickListener {
	/**
	 * When this boolean extra is true, onResume shows the INTENT_ALERT_DIALOG_CONTENT text in a
	 * tips dialog and then removes both extras, so the same alert is not shown again on a later
	 * resume.
	 */
	public static final String INTENT_ALERT_DIALOG = "INTENT_ALERT_DIALOG";
	public static final String INTENT_ALERT_DIALOG_CONTENT = "INTENT_ALERT_DIALOG_CONTENT";
	// Tab 功能模块
	private RelativeLayout layoutChat;
	private RelativeLayout layoutMap;
	private RelativeLayout layoutMy;

	// Fragments
	private ConversationFragment chatFragment;
	private MapFragment mapFragment;
	private MyFragment myFragment;

	private FragmentManager fManager;

	private int fontNormalColor;
	private int fontPressedColor;
	// 底部菜单 - 图片
	private ImageView iChat;
	private ImageView iMap;
	private ImageView iMy;
	// 底部菜单 - 文字
	private TextView tChat;
	private TextView tMap;
	private TextView tMy;

	/**
	 * Index of the selected tab (0 chat, 1 map, 2 my), public and static so it can be read without
	 * an instance; it starts at 1 because initViews selects the map tab by default.
	 */
	public static int NOW_FRM_INDEX = 1;

	/**
	 * Number of connection polls made while the Bluetooth service exists; once it passes 10, the
	 * next poll gives up on the connection.
	 */
	private int reconnectCount = 0;
	/**
	 * Firmware version text from the latest checkRomVer reply. checkRomVer resets it to empty
	 * before asking, so message 3 reads an empty value 2 s later as no reply.
	 */
	private String verResult = "";
	/**
	 * Created during construction on the main thread, so every message, the openDevice runnable
	 * and the dialogs they open run on the main looper.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {// 检查连接
				BluetoothLeService mBluetoothLeService = ComService
						.getInstance().mBluetoothLeService;
				if (mBluetoothLeService != null) {
					final int state = mBluetoothLeService.getConnectState();
					Logger.d("mhandler mBluetoothLeService.getConnectState()="
							+ state + "reconnectCount=" + reconnectCount);
					// Gives up once the count exceeds 10: pending polls are removed and the link
					// is disconnected and closed. Example: if the device stays in state 1, polls 1
					// to 11 raise the count from 0 to 11, and the twelfth poll, about 14 s after
					// create (3 s first delay plus 11 one-second retries), disconnects.
					if (reconnectCount > 10) {
						Logger.d("正在连接次数超过15秒，断开。。");
						mhandler.removeMessages(0);
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
					} else {
						reconnectCount++;
						// State 1 (connecting) re-polls in 1 s; state 0 (not connected) stops
						// polling; any other value counts as connected, schedules the firmware
						// check in 5 s and ends polling, because no new message 0 is sent.
						if (state == 1) {// 连接中
							mhandler.sendMessageDelayed(mhandler.obtainMessage(0), 1000);
						}else if (state == 0){//未连接
							mhandler.removeMessages(0);
						}else {// 已连接
							Logger.d("mhandler BluetoothLeService is STATE_CONNECTED.");
							Logger.d("蓝牙连接成功，检查固件版本.");
							mhandler.sendEmptyMessageDelayed(2, 5000); // 5秒后，检查固件版本
						}
					}
				} else {// 蓝牙并没有初始化
					Logger.d("mhandler BluetoothLeService is not init.");
					// The service is not available yet, so polling retries every second without
					// touching reconnectCount, which only grows once the service exists.
					mhandler.sendMessageDelayed(mhandler.obtainMessage(0), 1000);
				}
			} else if (msg.what == 1) {// 启动gps服务
				Intent service = new Intent();
				service.setClass(MainActivity.this, GpsDownService.class);
				startService(service);
			} else if (msg.what == 2) {// 检查固件版本
				checkRomVer();
			} else if (msg.what == 3) {// 检查旧版
				// Falls back to the boot-type query only when the version callback has not filled
				// verResult within the 2 s that checkRomVer waits.
				if (verResult.equals("")) {
					checkBootType();
				}
			}
		}
	};

	/**
	 * Registered in onMyCreate; each matching broadcast schedules message 2 after 2 s,
	 * independently of the firmware check the polling path schedules.
	 */
	private BroadcastReceiver buletoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvalix.service.GpsService_BROADCAST_Characteristic_OK"
					.equals(action)) {
				Logger.d("蓝牙连接成功，检查固件版本.");
				mhandler.sendEmptyMessageDelayed(2, 2000); // 延时2秒后，检查固件版本
			}
		}
	};

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		try {
			fManager = getSupportFragmentManager();

			fontPressedColor = getResources().getColor(R.color.color_27B9E6);
			fontNormalColor = getResources().getColor(R.color.color_717171);

			initViews();

			// P_IS_FIRST defaults to true, so the guide opens on first launch. The flag is written
			// false at once, so the guide does not reopen even if it is left without a result. Its
			// result, request 100, continues the first-run chain in onActivityResult.
			boolean isFirst = SpUtils.getKeyBoolean(MapConstants.P_IS_FIRST,
					true);
			if (isFirst) {
				Intent intent = new Intent();
				intent.setClass(this, BootHelpActivity.class);
				startActivityForResult(intent, 100);

				SpUtils.putKeyBoolean(MapConstants.P_IS_FIRST, false);
			}

			// The first connection poll waits 3 s, while the GPS download service start (message
			// 1) is queued immediately.
			mhandler.sendEmptyMessageDelayed(0, 3000);
			mhandler.sendEmptyMessage(1);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.torvalix.service.GpsService_BROADCAST_Characteristic_OK");
			registerReceiver(buletoothReceiver, intentFilter);

			// 检查更新
			UmengUpdateAgent.update(this);

			// 检查是否需要更新
			new VersionCheckTask(this, false).execute();
		} catch (Exception e) {
			// Any failure during setup is only logged, so the GPS provider check below still runs
			// even if views, messages or the receiver were not set up.
			Logger.e("主界面初始化出现异常.", e);
		}

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsFlag = lm
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
		// When the GPS provider is off, offers to open the system location settings. If starting
		// that screen throws, a toast is shown instead.
		if (!gpsFlag) {
			// GPS未开启，提示打开定位设置
			new AlertDialog.Builder(this)
					.setTitle(R.string.res_tips)
					.setMessage(R.string.main_activity_0)
					.setPositiveButton(R.string.res_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										Intent callGPSSettingIntent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(callGPSSettingIntent);
									} catch (Exception ex) {
										Toast.makeText(MainActivity.this,
												R.string.main_activity_1,
												Toast.LENGTH_LONG).show();
									}
								}
							}).setNegativeButton(R.string.res_cancel, null).show();
		}
	}

	/**
	 * super is not called, so nothing is put into the bundle; after recreation the fragment fields
	 * start null and setChioceItem adds fresh fragments.
	 */
	@Override
	protected void onSaveInstanceState(Bundle onSaveInstanceState) {
		// 不保存状态
	}

	// 初始化控件
	public void initViews() {
		// 底部菜单：图片
		iChat = (ImageView) findViewById(R.id.image_chat);
		iMap = (ImageView) findViewById(R.id.image_map);
		iMy = (ImageView) findViewById(R.id.image_my);
		// 底部菜单：文字
		tChat = (TextView) findViewById(R.id.tv_id_chat);
		tMap = (TextView) findViewById(R.id.tv_id_map);
		tMy = (TextView) findViewById(R.id.tv_id_my);
		// 底部菜单布局
		layoutChat = (RelativeLayout) findViewById(R.id.layout_chat);
		layoutMap = (RelativeLayout) findViewById(R.id.layout_map);
		layoutMy = (RelativeLayout) findViewById(R.id.layout_my);

		layoutChat.setOnClickListener(this);
		layoutMap.setOnClickListener(this);
		layoutMy.setOnClickListener(this);

		// 设置默认选项
		setChioceItem(1);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.layout_chat:
				setChioceItem(0);
				break;
			case R.id.layout_map:
				setChioceItem(1);
				break;
			case R.id.layout_my:
				setChioceItem(2);
				break;
			}
		} catch (Exception e) {
			Logger.e("点击导航出现异常.", e);
		}
	}

	/**
	 * Switches tabs in one transaction: every icon and label is reset and every existing fragment
	 * hidden, then the chosen tab is highlighted and its fragment is either added to R.id.content
	 * on first use or shown. An index outside 0-2 leaves all tabs cleared and hidden. fManager and
	 * the views must be set first, which onMyCreate does before initViews calls this.
	 */
	public void setChioceItem(int index) {
		NOW_FRM_INDEX = index;
		FragmentTransaction fTransaction = fManager.beginTransaction();
		clearChioce();
		hideFragments(fTransaction);
		switch (index) {
		case 0:
			iChat.setImageResource(R.drawable.home_button_pressed);
			tChat.setTextColor(fontPressedColor);
			if (chatFragment == null) {
				chatFragment = new ConversationFragment();
				fTransaction.add(R.id.content, chatFragment);
			} else {
				fTransaction.show(chatFragment);
			}
			break;
		case 1:
			iMap.setImageResource(R.drawable.map_button_pressed);
			tMap.setTextColor(fontPressedColor);
			if (mapFragment == null) {
				mapFragment = new MapFragment();
				fTransaction.add(R.id.content, mapFragment);
			} else {
				fTransaction.show(mapFragment);
				// Showing an existing map fragment reloads its trace from the ids it stores; a
				// newly added map fragment skips this call.
				mapFragment.loadTrace(mapFragment.loadTraceIds());
			}
			break;
		case 2:
			iMy.setImageResource(R.drawable.mine_button_pressed);
			tMy.setTextColor(fontPressedColor);
			if (myFragment == null) {
				myFragment = new MyFragment();
				fTransaction.add(R.id.content, myFragment);
			} else {
				fTransaction.show(myFragment);
			}
			break;
		}
		fTransaction.commit();
	}

	// Fragments显示、隐藏处理
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if (chatFragment != null) {
			fragmentTransaction.hide(chatFragment);
		}
		if (mapFragment != null) {
			fragmentTransaction.hide(mapFragment);
		}
		if (myFragment != null) {
			fragmentTransaction.hide(myFragment);
		}
	}

	// 恢复所有的图片、文字颜色
	public void clearChioce() {
		iChat.setImageResource(R.drawable.home_button_normal);
		tChat.setTextColor(fontNormalColor);
		iMap.setImageResource(R.drawable.map_button_normal);
		tMap.setTextColor(fontNormalColor);
		iMy.setImageResource(R.drawable.mine_button_normal);
		tMy.setTextColor(fontNormalColor);
	}

	@Override
	protected void onDestroy() {
		// Removes pending polls, version checks and the openDevice runnable so none of them runs
		// after the activity is destroyed.
		mhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		Logger.d("onDestroy...");
	}

	@Override
	public void onBackPressed() {
		String msg = getString(R.string.common_exit);
		// A queue count above 2 puts the "sending" text in front of the exit prompt; for example,
		// 3 queued messages show both strings, while 2 show only the exit text.
		if (ComService.getInstance().getMsgQueueCount() > 2) {// 有等待发送的消息
			String waitSend = getString(R.string.common_sending);
			msg = waitSend + msg;
		}

		// OK leaves the screen, stops polling and GpsService, and writes the log to a file; Cancel
		// keeps the activity; the neutral button only runs the default back handling and stops
		// nothing.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.common_tips)
				.setMessage(msg)
				.setPositiveButton(R.string.res_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.super.onBackPressed();
								// 停止gps服务
								mhandler.removeMessages(0);
								Intent sintent = new Intent();
								sintent.setClass(MainActivity.this,
										GpsService.class);
								stopService(sintent);

								// 提取日志
								XLApplication.getInstance()
										.extractLogToFile();
							}
						})
				.setNegativeButton(R.string.res_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setNeutralButton(R.string.common_backrun,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.super.onBackPressed();
							}
						}).create();
		dialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * After delay seconds, opens device management unless IS_BLUETOOTH_MANUAL is already true.
	 * Setting the flag before starting the screen means it is opened at most once while the flag
	 * stays true. Example: openDevice(5) posts the runnable 5000 ms later.
	 */
	private void openDevice(final int delay) {
		mhandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!AppConstant.IS_BLUETOOTH_MANUAL) {
					Logger.d("15秒无法连接，弹出设备管理。。。");
					AppConstant.IS_BLUETOOTH_MANUAL = true;
					startActivity(new Intent(mContext,
							DeviceManageActivity.class));
				}
			}
		}, delay * 1000);
	}

	/**
	 * Resets verResult, then asks ComService for the firmware version. The callback stores the
	 * reply and, when HelpCenterActivity.isNewVer reports an update, shows a non-cancelable dialog
	 * whose single button opens UpdateRomActivity with the two file names, the target version and
	 * the old version. When getVersion returns true, message 3 is scheduled 2 s later as the
	 * no-reply fallback.
	 */
	private void checkRomVer() {
		verResult = "";
		boolean ret = ComService.getInstance().getVersion(
				new ComService.StringCallBack() {
					@Override
					public void onResult(String result) {
						Logger.d("原固件版本:" + result);
						verResult = result;
						if (HelpCenterActivity.isNewVer(result, MainActivity.this)) {
							Dialog dialog = new AlertDialog.Builder(
									MainActivity.this)
									.setTitle(R.string.main_activity_2)
									.setMessage(R.string.desc)
									.setPositiveButton(
											R.string.button_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Intent intent = new Intent();
													intent.setClass(
															MainActivity.this,
															UpdateRomActivity.class);
													intent.putExtra(
															"file",
															getString(R.string.file));
													intent.putExtra(
															"file2",
															getString(R.string.file2));
													intent.putExtra("ver",
															getString(R.string.ver));
													intent.putExtra("old_ver",
															verResult);
													startActivity(intent);
												}
											}).create();
							dialog.setCancelable(false);
							dialog.show();
						}
					}
				});
		if (ret) {
			mhandler.sendEmptyMessageDelayed(3, 2000);
		}
	}

	/**
	 * Reached only when the version request brought no reply. The two non-cancelable dialogs are
	 * identical apart from the isNew extra, and a result other than 0 or 1 shows nothing.
	 */
	private void checkBootType() {
		ComService.getInstance().romGetBootType(new ComService.IntegerCallBack() {
			@Override
			public void onResult(int result) {
				// ComService reports 1 (new boot loader) or 0 (old one, status 0x13); it picks the
				// isNew extra passed to UpdateRomActivity.
				if (result == 1) {// 新版
					Dialog dialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.rom_update)
							.setMessage(R.string.desc)
							.setPositiveButton(
									R.string.help_center_activity_6,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setClass(
													MainActivity.this,
													UpdateRomActivity.class);
											intent.putExtra("file",
													getString(R.string.file));
											intent.putExtra("file2",
													getString(R.string.file2));
											intent.putExtra("ver",
													getString(R.string.ver));
											intent.putExtra("isNew", true);
											startActivity(intent);
										}
									}).create();
					dialog.setCancelable(false);
					dialog.show();
				} else if (result == 0) {// 旧版
					Dialog dialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.rom_update)
							.setMessage(R.string.desc)
							.setPositiveButton(
									R.string.help_center_activity_6,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setClass(
													MainActivity.this,
													UpdateRomActivity.class);
											intent.putExtra("file",
													getString(R.string.file));
											intent.putExtra("file2",
													getString(R.string.file2));
											intent.putExtra("ver",
													getString(R.string.ver));
											intent.putExtra("isNew", false);
											startActivity(intent);
										}
									}).create();
					dialog.setCancelable(false);
					dialog.show();
				}
			}
		});
	}

	/**
	 * Continues the first-run chain: an OK from the guide (100) opens the map tips screen (101),
	 * and an OK from that starts openDevice after 5 s. Any other result code ends the chain.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {// 快速入门返回
				Intent intent = new Intent();
				intent.setClass(this, TipsActivity.class);
				intent.putExtra("type", "map");
				startActivityForResult(intent, 101);
			} else if (requestCode == 101) {// 启动连接设备
				openDevice(5);
			} else if (requestCode == 104) {// 切换地图：地图页的地图片段由本Activity发起
				// mapFragment is set once initViews has selected the default map tab.
				mapFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计时长

		// Reads the intent stored by onNewIntent, so alerts delivered to a running instance are
		// shown as well as those in the launch intent.
		Intent intent = getIntent();
		Logger.d("intent.getBooleanExtra(INTENT_ALERT_DIALOG, false)="
				+ intent.getBooleanExtra(INTENT_ALERT_DIALOG, false));
		Logger.d("intent.getStringExtra(INTENT_ALERT_DIALOG_CONTENT)"
				+ intent.getStringExtra(INTENT_ALERT_DIALOG_CONTENT));
		if (intent != null
				&& intent.getBooleanExtra(INTENT_ALERT_DIALOG, false)) {
			String content = intent.getStringExtra(INTENT_ALERT_DIALOG_CONTENT);
			DialogUtil.showDialog(this, getString(R.string.common_tips),
					content, false);
			intent.removeExtra(INTENT_ALERT_DIALOG);
			intent.removeExtra(INTENT_ALERT_DIALOG_CONTENT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the session time covers only the period the screen
		// is in the foreground.
		MobclickAgent.onPause(this);
	}

}
