/*
 * Drives a device firmware update over ComService as a chain of asynchronous callbacks and Handler
 * messages. onResume picks which ROM file to use. A click on update resets the device and repeats
 * the boot-mode command until the boot callback confirms, then erases the device. After a 500 ms
 * pause an AsyncTask loads the file, wraps it in a new 256-byte header and splits it into 7-byte
 * packets. The task sends packet 0, each write acknowledgement sends the next packet, and a
 * 2-second watchdog resends the latest one; after the final packet, a finish command and a
 * backup-version check end the run. romListIndex, timeTick, rewriteCount and the static isrun flag
 * are shared by the callbacks, the handler and the task.
 */
package com.torvalix.xlapp.user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.filebrowser.FileBrowser;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.service.ComService.CallBack;
import com.torvalix.xlapp.service.ComService.StringCallBack;
import com.torvalix.xlapp.utils.ByteUtil;
import com.torvalix.xlapp.utils.CRC;
import com.torvalix.xlapp.utils.DialogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * 更新rom.<br/>
 */
public class UpdateRomActivity extends Activity {
	private static final String TAG = UpdateRomActivity.class.getSimpleName();

	/**
	 * Static, so it is shared beyond one instance; set true when an update starts and false in
	 * onDestroy, and the write callback stops sending packets while it is false.
	 */
	private static boolean isrun = true;
	
	/**
	 * When false, onCreate hides the button that opens the file browser.
	 */
	private static boolean IS_FILE = false;

	private Button btnFinish, btnUpdate, btnTest, btnFile;
	private ProgressBar progressBar1;
	private TextView textState, textPercent, txtRomFile, txtRomVer;
	private View layUpdate;
	// 是否已进入boot模式
	private boolean isBootMode = false, isUpdate = false;
	private String romFile = "", romFile2 = "", ver = "", old_ver = "";
	/**
	 * Packets of header plus image, 7 bytes each except possibly the last; entry 0 is sent by
	 * UpdateTask, so the acknowledgement loop resumes from index 1.
	 */
	private ArrayList<byte[]> romList = new ArrayList<byte[]>();
	/**
	 * Index of the next packet to send; after each send the packet awaiting acknowledgement is
	 * romListIndex - 1, which is what the watchdog and retry paths resend.
	 */
	private int romListIndex = 1;
	/**
	 * Counts handled boot-mode retry messages; it is reset only in onCreate, so repeated update
	 * attempts in one screen share the limit.
	 */
	private int stopBootCount = 0;
	/**
	 * Watchdog resends since the last acknowledged packet; cleared after each successful write.
	 */
	private int rewriteCount = 0;
	/**
	 * Clock time in ms of the latest packet send, compared against the current time by the
	 * watchdog.
	 */
	private long timeTick = 0;
	/**
	 * isstart turns true once erase succeeds and keeps the 10-second timeout from reporting a
	 * failure.
	 */
	private boolean isstart = false, isNew = false;

	ProgressDialog pd;

	/**
	 * Message codes: 0 progress in arg1, 1 load error, 2 boot-mode retry, 3 start erase, 4 write
	 * watchdog, 5 erase start timeout; they are handled on the main thread, so they may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressBar1.setProgress(msg.arg1);
				textPercent.setText(msg.arg1 + "%");
				// Once the last packet is sent the bar reaches 100 and a waiting dialog stays open
				// until checkVer, run or updateError dismisses it.
				if (msg.arg1 >= 100) {
					textState.setText(R.string.update_rom_activity_0);
					pd = ProgressDialog.show(UpdateRomActivity.this, null,
							getString(R.string.update_rom_activity_0), true,
							true);
				}
			} else if (msg.what == 1) {
				if (pd != null)
					pd.dismiss();
				updateError(getString(R.string.update_rom_activity_1));
			} else if (msg.what == 2) {
				// Handled for stopBootCount 0 through 5, so at most six boot commands go out 200
				// ms apart; the chain stops early once the boot callback sets isBootMode.
				if (stopBootCount <= 5) {
					if (!isBootMode) {
						ComService.getInstance().romSetBootMode();
						Logger.d("2.重复发送进入boot模式命令 ");
						mHandler.sendEmptyMessageDelayed(2, 200);
					}
					stopBootCount++;
				}
			} else if (msg.what == 3) {
				removeData();
			} else if (msg.what == 4) {
				// More than three resends without an acknowledgement ends the update.
				if (rewriteCount > 3) {
					mHandler.removeMessages(4);
					updateError(getString(R.string.update_rom_activity_2));
				} else {
					long now = new Date().getTime();
					// Resends only when more than 2000 ms passed since the last send; e.g. sent at
					// t=10000 and checked at t=12500, packet romListIndex - 1 goes out again.
					if (timeTick + 2000 < now && romList.size() > 0
							&& romListIndex > 0) {
						Logger.w("发送超时，重新发送前一包数据，romListIndex="
								+ (romListIndex - 1) + ", rewriteCount="
								+ rewriteCount);
						int index = romListIndex - 1;
						ComService.getInstance().romWrite(romList.get(index),
								(short) index);
						rewriteCount++;
					}
					// Reschedules itself every 2 s until writeFileFinish or updateError removes
					// message 4.
					mHandler.sendEmptyMessageDelayed(4, 2000);
				}
			} else if (msg.what == 5) {
				// Fires 10 s after the update click; if erase has not succeeded by then, the
				// update is reported as failed.
				if (!isstart)
					updateError(getString(R.string.update_rom_activity_3));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_rom);

		btnFinish = (Button) findViewById(R.id.btnFinish);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnTest = (Button) findViewById(R.id.btnTest);
		btnFile = (Button) findViewById(R.id.btnFile);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		textState = (TextView) findViewById(R.id.textState);
		textPercent = (TextView) findViewById(R.id.textPercent);
		txtRomFile = (TextView) findViewById(R.id.txtRomFile);
		txtRomVer = (TextView) findViewById(R.id.txtRomVer);
		layUpdate = findViewById(R.id.layUpdate);

		romFile = getIntent().getStringExtra("file");
		romFile2 = getIntent().getStringExtra("file2");
		ver = getIntent().getStringExtra("ver");
		old_ver = getIntent().getStringExtra("old_ver");
		txtRomVer.setText("Rom ver:" + old_ver + "->" + ver);
		isNew = getIntent().getBooleanExtra("isNew", false);
		// Dots are dropped, so createHeader stores e.g. 1.2.3 as the string 123.
		ver = ver.replace(".", "");

		Logger.d("romFile=" + romFile + ", romFile2=" + romFile2);
		if (IS_FILE) {
			btnFile.setVisibility(View.VISIBLE);
		} else {
			btnFile.setVisibility(View.GONE);
		}
		stopBootCount = 0;
		// The lock stays false until an update actually starts in onClickUpdate.
		ComService.UPDATE_ROM_LOCK = false;
		txtRomFile.setText("Rom file:" + romFile);
	}

	/**
	 * With isNew it always uses romFile2; otherwise the device reports its ROM type
	 * asynchronously, and any answer other than 4330-01 switches to romFile2. If the query cannot
	 * be sent, updating is disabled.
	 */
	private void checkRomFile() {
		if (isNew) {
			romFile = romFile2;
			txtRomFile.setText("Rom file:" + romFile);
			txtRomFile.setTextColor(0xff3fb4db);
		} else {
			boolean ret = ComService.getInstance().getRomFile(
					new StringCallBack() {
						@Override
						public void onResult(String result) {
							if (!result.equals("4330-01")) {
								romFile = romFile2;
							}
							txtRomFile.setText("Rom file:" + romFile);
							txtRomFile.setTextColor(0xff3fb4db);
						}
					});
			if (!ret) {
				btnUpdate.setEnabled(false);
			}
		}
	}

	/**
	 * 点击更新.<br/>
	 * 
	 * @param v
	 */
	public void onClickUpdate(View v) {
		// Packet 0 is sent by UpdateTask, so the acknowledgement-driven loop starts at index 1.
		romListIndex = 1;
		isstart = false;
		layUpdate.setVisibility(View.VISIBLE);
		btnUpdate.setEnabled(false);
		textState.setText(R.string.update_rom_activity_4);
		// 重置信标
		if (!ComService.getInstance().resetDevice()) {
				updateError(getString(R.string.update_rom_activity_5));
		} else {
			Logger.d("1.重置信标 ");
			// Held while the device is being updated and cleared again by checkVer, run,
			// updateError, a failed UpdateTask and onDestroy.
			ComService.UPDATE_ROM_LOCK = true;
			isUpdate = true;
			isrun = true;
			// 设置信标为boot模式
			ComService.getInstance().romRegSetBootModeCallback(
					new CallBack() {
						@Override
						public void onResult(boolean result) {
							// Pending boot retries are cancelled; isBootMode keeps a duplicate
							// confirmation from starting the erase twice.
							if (result) {
								mHandler.removeMessages(2);
								if (!isBootMode) {
									Logger.d("3.收到进入boot模式成功指令");
									isBootMode = true;
									textState
											.setText(R.string.update_rom_activity_6);
									mHandler.sendEmptyMessageDelayed(3, 10);
								}
							} else {
								Logger.d("3.未进入boot模式..");
							}
						}
					});
			// First retry after 200 ms; message 5 sets a 10 s deadline for the erase to begin.
			mHandler.sendEmptyMessageDelayed(2, 200);
			mHandler.sendEmptyMessageDelayed(5, 10000);
		}
	}

	/**
	 * 执行擦除.<br/>
	 */
	private void removeData() {
		// On success the erase timeout is cancelled and writing starts after 500 ms; on failure
		// the update ends with an error.
		ComService.getInstance().romRemove(new CallBack() {
			@Override
			public void onResult(boolean result) {
				Logger.d("4.执行擦除结果！ result=" + result);
				if (result) {
					isstart = true;
					mHandler.removeMessages(5);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							writeFile();
						}
					}, 500);
				} else {
					updateError(getString(R.string.update_rom_activity_7));
				}
			}
		});
		textState.setText(R.string.update_rom_activity_8);
		Logger.d("4.执行擦除");
	}

	/**
	 * 写入升级文件.<br/>
	 */
	private void writeFile() {
		// 设置回调
		ComService.getInstance().romRegWriteCallBack(new CallBack() {
			// Retry counter for negative acknowledgements, reset after each successful send, so
			// each packet gets up to three retries.
			int count = 0;
			@Override
			public void onResult(boolean result) {
				if (result) {
					if (!isrun) {
						Logger.w("用户已取消升级！");
					} else if(romListIndex >= romList.size()){
						writeFileFinish();
					} else {
						count = 0;
						ComService.getInstance().romWrite(
								romList.get(romListIndex),
								(short) (romListIndex));
						// Percentage of packets sent; e.g. 201 packets at index 50 gives 50 / 200
						// * 100 = 25.
						int progress = (int) ((double) romListIndex
								/ (romList.size() - 1) * 100);
						mHandler.sendMessage(mHandler.obtainMessage(0,
								progress, 0));
						Logger.d("写入rom数据 index=" + romListIndex);
						// Advanced after sending, so romListIndex - 1 again names the packet
						// awaiting acknowledgement.
						romListIndex++;
						rewriteCount = 0;
						timeTick = new Date().getTime();
					}
				} else {
					// A failed write resends the same packet up to three times, then aborts.
					if (count < 3) {
						int index = romListIndex - 1;
						ComService.getInstance().romWrite(romList.get(index),
								(short) index);
						Logger.w("5.写入失败，重试！romListIndex=" + index);
						count++;
					} else {
						updateError(getString(R.string.update_rom_activity_9));
					}
				}
			}
		});
		// 执行更新rom文件操作
		new UpdateTask().execute(romFile);
		Logger.d("5.开始写入升级文件");
	}

	private void writeFileFinish() {
		// Stops the watchdog so it does not resend a packet once the final one was acknowledged.
		mHandler.removeMessages(4);
		ComService.getInstance().romWriteFinish(new CallBack() {
			@Override
			public void onResult(boolean result) {
				Logger.d("6.收到写入完成指令回复 result=" + result);
				if (result) {
					checkVer();
					Logger.d("6.写入成功.");
				} else {
					updateError(getString(R.string.update_rom_activity_10));
				}
			}
		});
		Logger.d("6.发送写入完成指令");
	}

	/**
	 * 检查备区版本是否有效.<br/>
	 */
	private void checkVer() {
		// On a valid backup version it sends command 0xa1 and shows the finish button; the waiting
		// dialog and lock are released either way.
		ComService.getInstance().romCheckBackupVer(new CallBack() {
			@Override
			public void onResult(boolean result) {
				Logger.d("7.收到查备区版本是否有效回复 result=" + result);
				if (pd != null)
					pd.dismiss();
				ComService.UPDATE_ROM_LOCK = false;
				if (result) {
					ComService.getInstance().romCmd((byte) 0xa1);
					btnFinish.setVisibility(View.VISIBLE);
					textState.setText(R.string.update_rom_activity_11);
					btnFinish.setEnabled(true);
					isUpdate = false;
				} else {
					updateError(getString(R.string.update_rom_activity_12));
				}
			}
		});
		Logger.d("7.检查备区版本是否有效");
	}

	private void run() {
		// Same ending as checkVer on success, but without the 0xa1 command.
		ComService.getInstance().romRun(new CallBack() {
			@Override
			public void onResult(boolean result) {
				Logger.d("8.收到运行指令回复 result=" + result);
				if (pd != null)
					pd.dismiss();
				ComService.UPDATE_ROM_LOCK = false;
				if (result) {
					btnFinish.setVisibility(View.VISIBLE);
					textState.setText(R.string.update_rom_activity_13);
					btnFinish.setEnabled(true);
					isUpdate = false;
				} else {
					updateError(getString(R.string.update_rom_activity_14));
				}
			}
		});
		Logger.d("8.发送运行指令");
	}

	private void updateError(String msg) {
		// Common end of failed steps: stops the watchdog, releases the lock and relabels the
		// finish button with the exit text, which onClickFinish checks to decide whether to close.
		mHandler.removeMessages(4);
		if (pd != null)
			pd.dismiss();
		ComService.UPDATE_ROM_LOCK = false;
		btnFinish.setVisibility(View.VISIBLE);
		textState.setText(getString(R.string.update_rom_activity_15) + msg);
		textState.setTextColor(Color.RED);
		btnFinish.setText(R.string.res_exit);
		btnFinish.setEnabled(true);
		isUpdate = false;
		DialogUtil.showDialog(UpdateRomActivity.this,
				getString(R.string.res_error), getString(R.string.update_rom_activity_15)
						+ msg, true);
	}

	/**
	 * 点击文件按钮.<br/>
	 * 
	 * @param v
	 */
	public void onClickFile(View v) {
		Intent intent = new Intent();
		intent.setClass(this, FileBrowser.class);
		// Browser starts in the export folder on external storage and lists .bin files; the choice
		// comes back as request 201.
		intent.putExtra("path", Environment.getExternalStorageDirectory()
				.getPath() + "/torvalix/export");
		intent.putExtra("ext", "bin");
		startActivityForResult(intent, 201);
	}

	/**
	 * 点击完成按钮.<br/>
	 * 
	 * @param v
	 */
	public void onClickFinish(View v) {
		// Only updateError sets the exit text; after a successful update the button keeps its
		// label and shows a tip instead of closing.
		if (btnFinish.getText().toString().equals(getString(R.string.res_exit))) {
			finish();
		} else {
			DialogUtil.showDialog(UpdateRomActivity.this,
					getString(R.string.res_tips), getString(R.string.update_rom_activity_17), true);
		}
	}

	/**
	 * 生成header.<br/>
	 * 
	 * @return
	 */
	private byte[] createHeader(byte[] file) {
		// Zero-filled 256-byte header with four fields: the ASCII tag main at offset 0, the
		// dotless version at 16, the image length at 32 and its CRC at 48, the last two written as
		// 4 bytes by ByteUtil.putInt.
		byte[] header = new byte[256];
		byte[] bmain = "main".getBytes();
		System.arraycopy(bmain, 0, header, 0, bmain.length);
		byte[] bver = ver.getBytes();
		System.arraycopy(bver, 0, header, 16, bver.length);
		byte[] blen = new byte[4];
		ByteUtil.putInt(blen, file.length, 0);
		System.arraycopy(blen, 0, header, 32, blen.length);
		int crc = CRC.getCrc(file);
		byte[] bcrc = new byte[4];
		ByteUtil.putInt(bcrc, crc, 0);
		System.arraycopy(bcrc, 0, header, 48, bcrc.length);
		Logger.d(ByteUtil.bytetoHex(header));
		return header;
	}

	/**
	 * 分包.<br/>
	 * 
	 * @param sendmsg
	 * @return
	 */
	private ArrayList<byte[]> splitContent(byte[] sendmsg) {
		ArrayList<byte[]> romList = new ArrayList<byte[]>();
		// 判断数据包长度
		int mod = sendmsg.length % 7;
		int count = sendmsg.length / 7;
		if (mod > 0) {
			count++;
		}
		for (int i = 0; i < count; i++) {
			int len = 7;
			if (mod > 0 && (i == count - 1)) {
				len = mod;
			}
			byte[] sb = new byte[len];
			System.arraycopy(sendmsg, i * 7, sb, 0, len);
			romList.add(sb);
		}
		return romList;
	}

	/**
	 * 读取inputstream
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBytes3(InputStream in) throws IOException {
		// Reads the stream to its end in 1024-byte chunks and closes it; an empty stream gives an
		// empty array.
		BufferedInputStream bufin = new BufferedInputStream(in);
		int buffSize = 1024;
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffSize);

		byte[] temp = new byte[buffSize];
		int size = 0;
		while ((size = bufin.read(temp)) != -1) {
			out.write(temp, 0, size);
		}
		bufin.close();
		byte[] content = out.toByteArray();
		return content;
	}

	/**
	 * 点击关闭按钮.<br/>
	 * 
	 * @param v
	 */
	public void onClickClose(View v) {
		// During an update closing needs confirmation; otherwise the screen closes at once.
		if (isUpdate) {
			DialogUtil.showDialogOkCancel(UpdateRomActivity.this,
					getString(R.string.res_tips), getString(R.string.update_rom_activity_20),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else
			finish();
	}

	public void onClickTest(View v) {
		// Debug menu: each item sends one raw command byte, except item 7, which writes the bytes
		// 0 to 6 as packet 8721, and item 11, which repeats the reset and boot-mode steps of
		// onClickUpdate without erasing.
		new AlertDialog.Builder(UpdateRomActivity.this)
				.setTitle("选择命令")
				.setItems(
						new String[] { "0x01:获取boot版本", "0x02:获取main主版本",
								"0x03:获取main备版本", "0x04:直接运行", "0x05:获取main主版本是否有效",
								"0x06:获取main备版本是否有效", "0x07:擦除", "0x08:写(注：前2个字节是包序号)",
								"0x09:完成", "0x50:停在boot下命令", "0x10:复位boot", "从App进入boot" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									ComService.getInstance().romCmd((byte) 0x01);
									break;
								case 1:
									ComService.getInstance().romCmd((byte) 0x02);
									break;
								case 2:
									ComService.getInstance().romCmd((byte) 0x03);
									break;
								case 3:
									ComService.getInstance().romCmd((byte) 0x04);
									break;
								case 4:
									ComService.getInstance().romCmd((byte) 0x05);
									break;
								case 5:
									ComService.getInstance().romCmd((byte) 0x06);
									break;
								case 6:
									ComService.getInstance().romCmd((byte) 0x07);
									break;
								case 7:
									byte[] bf = new byte[7];
									for (int i = 0; i < bf.length; i++) {
										bf[i] = (byte) i;
									}
									ComService.getInstance().romWrite(bf,
											(short) 8721);
									break;
								case 8:
									ComService.getInstance().romCmd((byte) 0x09);
									break;
								case 9:
									ComService.getInstance().romCmd((byte) 0x50);
									break;
								case 10:
									ComService.getInstance().romCmd((byte) 0xa1);
									break;
								case 11:
									ComService.getInstance().resetDevice();
									// 设置信标为boot模式
									ComService.getInstance().romRegSetBootModeCallback(
											new CallBack() {
												@Override
												public void onResult(
														boolean result) {
													if (result) {
														Toast.makeText(UpdateRomActivity.this, "停入boot成功",
																Toast.LENGTH_SHORT).show();
													} else {
														Toast.makeText(UpdateRomActivity.this, "失败！",
																Toast.LENGTH_SHORT).show();
														Logger.d("3.未进入boot模式..");
													}
												}
											});
									mHandler.sendEmptyMessageDelayed(2, 200);
									break;
								}
							}
						}).setNegativeButton("确定", null).show();
	}

	int devClickCount = 0;
	/**
	 * 点击版本.<br/>
	 * @param v
	 */
	public void onClickDev(View v) {
		devClickCount ++;
		// The test button appears from the fourth click on.
		if (devClickCount > 3) {
			btnTest.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while an update runs.
		if (isUpdate) {
			Toast.makeText(this, R.string.update_rom_activity_21, Toast.LENGTH_SHORT)
					.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("onActivityResult requestCode=" + requestCode
				+ ", resultCode=" + resultCode);
		if (resultCode == RESULT_OK && requestCode == 201) {
			String files = data.getStringExtra("files");
			// Commas are stripped from the selection; the extra argument 1 makes UpdateTask open
			// the path as a file instead of an asset.
			files = files.replace(",", "");
			isUpdate = true;
			// 执行更新rom文件操作
			new UpdateTask().execute(files, "1");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on each resume, so the ROM choice is evaluated again after returning from the file
		// browser.
		checkRomFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ComService.UPDATE_ROM_LOCK = false;
		// Static flag, so the write callback stops sending even if acknowledgements keep arriving.
		isrun = false;
		// The watchdog and all other pending messages are stopped so nothing keeps resending or
		// reporting after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Loads the image off the main thread, rebuilds its header, fills romList and sends packet 0;
	 * its own progress updates cover only the file reading.
	 */
	class UpdateTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			layUpdate.setVisibility(View.VISIBLE);
			btnUpdate.setEnabled(false);
			textState.setText(R.string.update_rom_activity_18);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = true;
			try {
				InputStream in = null;
				// More than one parameter means a file path from the browser; a single parameter
				// names an asset.
				if (params.length > 1) {
					File file = new File(params[0]);
					in = new FileInputStream(file);
				} else {
					in = getAssets().open(params[0]);
				}
				// available() gives the expected total for the reading percentage; e.g. 4096 of
				// 8192 bytes read shows 50.
				int totalLen = in.available();
				publishProgress(5);

				BufferedInputStream bufin = new BufferedInputStream(in);
				int buffSize = 1024;
				ByteArrayOutputStream out = new ByteArrayOutputStream(buffSize);

				byte[] temp = new byte[buffSize];
				int size = 0, nowSize = 0;
				while ((size = bufin.read(temp)) != -1) {
					out.write(temp, 0, size);
					nowSize += size;
					int p = (int) ((double) nowSize / totalLen * 100);
					publishProgress(p);
				}
				bufin.close();
				byte[] tcontent = out.toByteArray();

				publishProgress(100);

				Logger.d("dataBytes.length=" + tcontent.length
						+ ", available=" + totalLen);

				// The file's own first 256 bytes are dropped and replaced by createHeader's
				// header; a file shorter than 256 bytes throws here and ends in the catch, failing
				// the update.
				byte[] content = new byte[tcontent.length - 256];
				System.arraycopy(tcontent, 256, content, 0, content.length);

				byte[] b16 = new byte[16];
				System.arraycopy(content, 0, b16, 0, b16.length);
				Logger.d("前16字节=" + ByteUtil.bytetoHex(b16));
				romList.clear();
				byte[] bheader = createHeader(content);

				byte[] bAll = new byte[bheader.length + content.length];
				System.arraycopy(bheader, 0, bAll, 0, bheader.length);
				System.arraycopy(content, 0, bAll, bheader.length,
						content.length);

				romList = splitContent(bAll);
				// Packet 0 goes out here; its acknowledgement drives the rest, and message 4
				// starts the watchdog with timeTick as reference.
				ComService.getInstance().romWrite(romList.get(0), (short) 0);
				timeTick = new Date().getTime();
				mHandler.sendEmptyMessage(4);
			} catch (Exception e) {
				Logger.e("升级错误.", e);
				ret = false;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Any exception while loading releases the lock and shows the load error.
			if (!result) {
				ComService.UPDATE_ROM_LOCK = false;
				updateError(getString(R.string.update_rom_activity_1));
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressBar1.setProgress(values[0]);
			if (values[0] >= 100) {
				textState.setText(R.string.update_rom_activity_19);
			}
		}
	}
}
