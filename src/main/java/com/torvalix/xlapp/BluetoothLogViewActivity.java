/*
 * Shows a Bluetooth traffic log in a text field and lets the user copy or clear it. Other code
 * adds lines through the static insertLog, which keeps a bounded history shared by every instance.
 * onCreate replays that history with a "*" prefix. While the activity lives, its receiver appends
 * each data broadcast, marked 收 for incoming or 发 for outgoing. Copy takes the whole field, and
 * clear empties both the history and the field.
 */
package com.torvalix.xlapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLogViewActivity extends Activity {

	public static final String ACTION_DATA_AVAILABLE_IN = "com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE_IN";
	public static final String ACTION_DATA_AVAILABLE_OUT = "com.torvalix.bluetooth.le.ACTION_DATA_AVAILABLE_OUT";

	/**
	 * Static, so the history outlives the activity and is shared across instances. Lines appended
	 * by the receiver go only to the text field and are never added here.
	 */
	private static List<String> logList = new ArrayList<String>();
	private static int lines = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_log_view);
		// The receiver is registered before the history is replayed, so new messages are appended
		// to the same text field. It is unregistered in onDestroy.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		editText1 = (EditText) findViewById(R.id.editText1);
		editText1.setSelection(editText1.getText().length(), editText1.getText().length());

		for (String msg : logList) {
			editText1.append("*" + msg + "\n");
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	private EditText editText1;

	/**
	 * Both actions read the same extra key, and only these two actions reach it through the filter
	 * built below.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_DATA_AVAILABLE_IN.equals(action)) {
				String msg = intent.getStringExtra("com.torvalix.bluetooth.le.EXTRA_DATA");
				editText1.append("*收" + msg + "\n");
			} else if (ACTION_DATA_AVAILABLE_OUT.equals(action)) {
				String msg = intent.getStringExtra("com.torvalix.bluetooth.le.EXTRA_DATA");
				editText1.append("*发" + msg + "\n");
			}
		}
	};

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_DATA_AVAILABLE_IN);
		intentFilter.addAction(ACTION_DATA_AVAILABLE_OUT);
		return intentFilter;
	}

	/**
	 * Drops the oldest entry only when more than lines entries are held, so the list peaks at
	 * 1001. With 1000 entries an insert just adds one; with 1001 it removes one and adds one.
	 */
	public static void insertLog(String log) {
		if (logList.size() > lines) {
			logList.remove(0);
		}
		logList.add(log);
	}

	public void onClickCopy(View v) {
		ClipboardManager mClipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies everything in the field, both the replayed history and the lines received since.
		ClipData clip = android.content.ClipData.newPlainText("simple text", editText1.getText());
		mClipboard.setPrimaryClip(clip);
		Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
	}

	public void onClickClear(View v) {
		// Clearing the shared list means a later onCreate has nothing to replay.
		logList.clear();
		editText1.setText("");
	}
}
