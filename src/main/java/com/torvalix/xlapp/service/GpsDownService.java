/*
 * Keeps an offline GPS assistance file on external storage current and uploads it to a device
 * through ComService. Each start command, and each Characteristic_OK broadcast, runs a DownTask
 * that downloads the file when it is missing or when the server time stored under AGPS_TIME is
 * more than 20 hours old. On success the device is asked for its own file time. If that time lags
 * the stored one, the file is cut into 10-byte chunks in romList and written one chunk per
 * acknowledgement through the callback set in regWriteFile. After the last chunk, writeFileFinish
 * sends the stored time and stops the service.
 */
package com.torvalix.xlapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.utils.HttpDownloader;
import com.torvalix.xlapp.utils.SpUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GpsDownService extends Service {
	private static final String GPS_URL = "http://alp.u-blox.com";
	private static final String GPS_1D = "current_1d.alp";
	private static final String AGPS_TIME = "AGPS_TIME";
	
	/**
	 * Index of the next chunk to send; it starts at 1 because TimeCallBack sends chunk 0 itself.
	 */
	private int romListIndex = 1;
	/**
	 * Chunks of the file being uploaded, replaced on every upload.
	 */
	private ArrayList<byte[]> romList = new ArrayList<byte[]>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torvalix.service.GpsService_BROADCAST_Characteristic_OK");
		// Registered here and unregistered in onDestroy, so broadcasts are heard for the whole
		// life of the service.
		registerReceiver(buletoothReceiver, intentFilter);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.d("启动GPS辅助定位下载服务....");
		// Reset on every run so an upload always starts from the second chunk after chunk 0.
		romListIndex = 1;
		(new DownTask()).execute();
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * The result decides whether the device is queried next; it is true both when a fresh file is
	 * kept and when a new one is downloaded.
	 */
	class DownTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = true;
			String path = ((Environment.getExternalStorageDirectory()+"/torvalix/.gps/") + GPS_1D);
			Logger.d("AGPS 本地文件path=" + path);
			File file = new File(path);
			if(!file.exists()){
				Logger.d("AGPS文件不存在，直接下载.");
				ret = download();
			} else{
				long nowTime = new Date().getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Logger.d("当前手机时间=" + sdf.format(new Date()));
				// AGPS_TIME holds the server time of the last download, and a missing value
				// defaults to 0, which always looks expired. Example: stored time 10:00, phone
				// clock 07:00 the next day gives 21 hours, so the file is fetched again.
				long fileTime = SpUtils.getKeyLong(AGPS_TIME, 0);
				Logger.d("AGPS本地时间=" + sdf.format(new Date(fileTime)));
				boolean isTimeOut =  (nowTime - fileTime) > 72000000L;//20 hours
				if(isTimeOut){
					Logger.d("AGPS超时.开始下载新文件.");
					file.delete();
					ret = download();
				}else{
					Logger.d("AGPS未超时.跳过下载");
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				Logger.d("AGPS查询信标中离线文件时间.");
				ComService.getInstance().gpsGetFileTime(new TimeCallBack());
			}else{
				Logger.d("停止gps辅助定位服务.result=" + result);
				// Only a failed download ends here.
				stopSelf();
			}
		}
		
	}


	private BroadcastReceiver buletoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvalix.service.GpsService_BROADCAST_Characteristic_OK".equals(action)) {
				Logger.d("蓝牙连接成功，启动文件检查.");
				romListIndex = 1;
				(new DownTask()).execute();
			}
		}
	};
	
	
	class TimeCallBack implements ComService.LongCallBack{
		@Override
		public void onResult(long result) {
			try {
				Date dt = new Date(result);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Logger.d("AGPS信标时间=" + sdf.format(dt));
				// Here nowTime is the stored server time, not the phone clock, so the device is
				// stale when it lags the downloaded file by more than 20 hours.
				long nowTime = SpUtils.getKeyLong(AGPS_TIME, 0);
				Logger.d("AGPS本地时间=" + sdf.format(new Date(nowTime)));
				
				long fileTime = result;
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.YEAR, 1);
				// A device time more than a year ahead of the phone clock becomes 0, so it counts
				// as stale and gets a new file.
				if(fileTime > cal.getTime().getTime()){
					fileTime = 0; //如果时间大于当前时间加一年
				}
				
				boolean isTimeOut =  (nowTime - fileTime) > 72000000L;//20 hours
				if(isTimeOut){
					Logger.d("信标AGPS超时.开始上传新文件到信标.");
					String dpath = Environment.getExternalStorageDirectory()+"/torvalix/.gps";
					dpath = dpath +"/"+GPS_1D;
					InputStream in = new FileInputStream(dpath);
					BufferedInputStream bufin = new BufferedInputStream(in);
					ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
					byte[] temp = new byte[1024];
					int size = 0;
					while ((size = bufin.read(temp)) != -1) {
						out.write(temp, 0, size);
					}
					bufin.close();
					byte[] tcontent = out.toByteArray();
					romList.clear();
					romList = splitContent(tcontent);
					
					// The callback is set before the first write so that the acknowledgement of
					// chunk 0 drives the rest.
					regWriteFile();
					ComService.getInstance().gpsWrite(romList.get(0), (short)0);
				}else{
					Logger.d("信标AGPS未超时.取消上传");
				}
			} catch (Exception e) {
				Logger.e("上传Agps文件异常.", e);
			}
            
		}
	}
	
	private void regWriteFile(){
		ComService.getInstance().gpsRegWriteCallback(new ComService.CallBack() {
			@Override
			public void onResult(boolean result) {
				if(result){
					// Each successful acknowledgement sends the chunk at romListIndex and then
					// advances it, while a false one sends nothing further. Example: 3 chunks; the
					// acks of chunks 0 and 1 send chunks 1 and 2, and the ack of chunk 2 finds
					// index 3 equal to the size and finishes.
					if(romListIndex >= romList.size()){
						writeFileFinish();
					}else{
						ComService.getInstance().gpsWrite(romList.get(romListIndex), (short)romListIndex);
						Logger.d("写入agps文件数据 index=" + romListIndex);
						romListIndex ++;
					}
				}
			}
		});
	}
	
	private void writeFileFinish(){
		long time = SpUtils.getKeyLong(AGPS_TIME, 0);
		ComService.getInstance().gpsWriteFinish(new ComService.CallBack() {
			@Override
			public void onResult(boolean result) {
				Logger.d("收到写入完成指令回复 result="+result);
				if(result){
					Logger.d("写入完成成功.");
				}else{
					Logger.d("写入完成失败.");
				}
				Logger.d("停止Agps下载服务。");
				// The service stops whichever answer comes back.
				stopSelf();
				
			}
		}, time);
		
		Logger.d("发送写入完成指令");
	}
	
	private boolean download(){
		boolean ret = false;
		long time = getFileTime();
		// A time of 0 means the lookup failed, so neither the time nor the file is updated.
		if(time == 0){
			Logger.d("查询AGPS时间失败.");
		}else{ //下载文件
			SpUtils.putKeyLong(AGPS_TIME, time);
			HttpDownloader hd = new HttpDownloader();
			String dpath = Environment.getExternalStorageDirectory()+"/torvalix/.gps";
			int result = hd.downFile(GPS_URL+'/'+GPS_1D, dpath, GPS_1D);
			// Only -1 from downFile counts as failure.
			if(result!=-1){
				Logger.d("AGPS离线文件下载成功.");
				ret = true;
			}else{
				Logger.d("AGPS离线文件下载失败.");
			}
		}
		return ret;
	}
	
	private long getFileTime(){
		long lt = 0;
		try{
			HttpDownloader hd = new HttpDownloader();
			String content = hd.download(GPS_URL);
			// Takes the 10 characters starting five past the first "time" as seconds, and
			// appending "000" makes them milliseconds: "1234567890" gives 1234567890000. Any
			// exception leaves 0.
			int i0 = content.indexOf("time");
			String stime = content.substring(i0+5, i0+15);
			lt = Long.parseLong(stime + "000");
			Date dt = new Date();
			dt.setTime(lt);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Logger.d("AGPS最新文件时间=" + sdf.format(dt));
		}catch(Exception e){
			Logger.e("检测A-GPS时间错误.", e);
		}
		
		return lt;
	}
	
	private ArrayList<byte[]> splitContent(byte[] sendmsg) {
		ArrayList<byte[]> romList = new ArrayList<byte[]>();

		// Example: 25 bytes give mod 5 and count 3, that is chunks of 10, 10 and 5 bytes, while 20
		// bytes give two full chunks.
		int mod = sendmsg.length % 10;
		int count = sendmsg.length / 10;
		if (mod > 0)
			count++;

		for (int i = 0; i < count; i++) {
			int len = 10;
			if (mod > 0 && i == count - 1)
				len = mod;
			byte[] sb = new byte[len];
			System.arraycopy(sendmsg, i * 10, sb, 0, len);
			romList.add(sb);
		}
		return romList;
	}
	

	
	@Override
	public void onDestroy() {
		unregisterReceiver(buletoothReceiver);
		Logger.d("onDestroy() 卸载蓝牙监听");
		super.onDestroy();
	}

}
