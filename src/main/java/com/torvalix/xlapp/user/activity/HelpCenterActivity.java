/*
 * Shows the installed app version and queries the device ROM version through ComService, offering
 * an update when the version bundled in string resources is newer. onResume starts checkRomVer,
 * whose callback stores the reported version in nowVer, fills the label and shows or hides the
 * update button via isNewVer. onClickUpdate passes nowVer to UpdateRomActivity as "old_ver", so
 * before the callback arrives it sends an empty string.
 */
package com.torvalix.xlapp.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.service.ComService;
import com.umeng.analytics.MobclickAgent;

/**
 * 帮助中心
 */
public class HelpCenterActivity extends AbstractActivity {
	private TextView txtVersion,txtVersionApp;
	private Button btnUpdate;
	private ProgressBar progressBar;
	View view;

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_help_center);
		initView();
	}

	public void initView() {
		txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersionApp = (TextView) findViewById(R.id.txtVersionApp);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		try {
			//获取当前app版本
			String ver = getString(R.string.help_center_activity_0)+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			txtVersionApp.setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("获取版本号异常.", e);
		}

	}

	public void onClickSubmit(View v){
	}

	/**
	 * Counts taps on the hidden update trigger; it is not reset in this class, so taps 1 to 4
	 * (upCount 0 to 3) do nothing and the fifth and every later tap opens the update screen.
	 */
	private int upCount = 0;
	public void onClickOpenUpdate(View v){
		if (upCount>3) {
			onClickUpdate(null);
		}
		upCount++;
	}

	private void checkRomVer(){
		// A false return means no callback will come, so the spinner is hidden and the failure
		// text is shown at once.
		boolean ret  = ComService.getInstance().getVersion(new ComService.StringCallBack() {
			@Override
			public void onResult(String result) {
				nowVer = result;
				progressBar.setVisibility(View.GONE);
				txtVersion.setText(getString(R.string.help_center_activity_1) + result);
				if (isNewVer(result, HelpCenterActivity.this)) {
					btnUpdate.setVisibility(View.VISIBLE);
				}else{
					btnUpdate.setVisibility(View.GONE);
				}
			}});
		if (!ret) {
			progressBar.setVisibility(View.GONE);
			txtVersion.setText(R.string.help_center_activity_2);
			btnUpdate.setVisibility(View.GONE);
		}
	}

	/**
	 * 跳转到升级页面
	 */
	public void onClickUpdate(View v){
		Intent intent = new Intent();
		intent.setClass(HelpCenterActivity.this, UpdateRomActivity.class);
		intent.putExtra("file", getString(R.string.file));
		intent.putExtra("file2", getString(R.string.file2));
		intent.putExtra("ver", getString(R.string.ver));
		intent.putExtra("old_ver", nowVer); //当前版本

		startActivity(intent);
	}

	private String nowVer ="";
	/**
	 * Returns true only when the bundled version R.string.ver compares greater than sver, and sets
	 * ComService.romVer as a side effect; any parse failure is logged and yields false.
	 */
	public static boolean isNewVer(String sver,Context ctx) {
		boolean ret = false;
		try {
			// The dot-stripped integer parse runs before compareVer, so a version with a
			// non-numeric part throws here and the method returns false.
			String s = sver.trim().replace(".","");
			Logger.d("old ver="+s);
			int ioldVer = Integer.parseInt(s);
			ComService.romVer = ioldVer;
			String sNowVer = ctx.getString(R.string.ver);
			sNowVer = sNowVer.trim().replace(".","");
			Logger.d("prop.ver="+ctx.getString(R.string.ver));
			Logger.d("prop.file="+ctx.getString(R.string.file));
			int inowVer = Integer.parseInt(sNowVer);
			Logger.d("ioldVer="+ioldVer+", inowVer="+inowVer);
			if (compareVer(ctx.getString(R.string.ver), sver) > 0) {
				ret = true;
			}
		} catch (Exception ex) {
			Logger.e("解析版本异常.", ex);
		}
		return ret;
	}

	/**
	 * Compares dot-separated integer parts left to right, padding the shorter one with 0: "1.2.10"
	 * vs "1.2.9" gives 1 because 10 > 9, and "1.2" vs "1.2.0" gives 0.
	 */
	private static int compareVer(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
	@Override
	public void onResume() {
		// The ROM version is re-queried on every resume, not only at creation.
		super.onResume();
		MobclickAgent.onResume(this);
		// 查看rom 版本
		checkRomVer();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
