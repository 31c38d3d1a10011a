/*
 * Checks in the background whether a newer build is offered. On the UI thread it then either
 * prompts the user to download it through UpdateService or, when istips is set, shows a short
 * toast. doInBackground stores the fetched ImageAndText in iat so that onPostExecute can read its
 * info text and URL.
 */
package com.torvalix.xlapp.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.torvalix.xlapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 异步任务
 */	
public class VersionCheckTask extends AsyncTask<String, Integer, Boolean> {
	private static final String TAG = "VersionCheckTask";
	private Context ctx;
	private boolean istips;
	private ImageAndText iat;
	
	public VersionCheckTask(Context ctx,boolean istips) {
		super();
		this.ctx = ctx;
		this.istips = istips;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean res = false;
		try{
			// 检查更新
			iat = RemoteRequest.checkVersion(ctx);	
			// An empty id means checkVersion found nothing, so the result stays false.
			if(iat != null && iat.getId() != null && !iat.getId().equals("")){

				// 获取版本号
				PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				int nowVersion = info.versionCode;
				Log.d(TAG, "nowVersion="+nowVersion+", newVersion="+iat.getId());
				// The id element is the offered versionCode, so id 12 against an installed 11
				// qualifies. The date element works as an expiry: the offer counts only before
				// local midnight at the start of that day.
				int newVersion = Integer.parseInt(iat.getId().trim());

				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				Date newDate = sdf.parse(iat.getDate());
				if(newVersion > nowVersion && new Date().getTime() < newDate.getTime() ){
					res = true;
				}
			}
		}catch(Exception e){
			// Any lookup or parse error is logged and reported as false.
			Log.e(TAG, "检查版本出错.",e);
		}
		return res;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if(result){
			AlertDialog.Builder build = new AlertDialog.Builder(ctx)
			.setTitle(R.string.txt_tips_fxxbb)
			.setMessage(rep(iat.getInfo()))
			.setPositiveButton(R.string.txt_tips_msgx,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The download address is the trimmed pic value of the descriptor.
					String url = iat.getImageUrl().trim();
					Intent intent = new Intent();
					intent.setClass(ctx, UpdateService.class);
					intent.putExtra("url", url);
					ctx.startService(intent);
				}
			})
			.setNegativeButton(R.string.txt_tips_next, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			build.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			build.show();
		}else{
			// Reached both when no update is offered and when the check failed.
			if(istips){
				Toast.makeText(ctx, R.string.txt_tips_dqyszxbb, Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 * Breaks the info text into lines at ASCII or full-width semicolons and ideographic full
	 * stops, then removes every space and tab. For example, "Fix A; Fix B。" becomes FixA; and
	 * FixB; on two lines after the final trim.
	 */
	private String rep(String source){	
		String r = null;
		r = source.replace(";", ";\n");
		r = r.replace("；", ";\n");
		r = r.replace("。", ";\n");
		r = r.replace(" ", "");
		r = r.replace("\t", "");
		return r.trim();
	}
}
