/*
 * Shows a list of location fixes, one text row each, taken from the log list held by GpsService.
 * The adapter keeps that list by reference, so new entries show up when a MapLogEvent arrives and
 * calls notifyDataSetChanged. Each row is built from one LocLog: time, provider, coordinates,
 * speed, distance from the previous entry and accuracy.
 */
package com.torvalix.xlapp.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvalix.xlapp.BaseActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.events.MapLogEvent;
import com.torvalix.xlapp.service.GpsService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapLogActivity extends BaseActivity {

	private ListView lvLog;
	

	private LogAdapter mAdapter = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_log);

		findViewById(R.id.titleBar);
		lvLog = (ListView) findViewById(R.id.lvLog);

		
		// Passes the service's list object itself, so the adapter and the service work on the same
		// list.
		mAdapter=new LogAdapter(this, GpsService.gpsLogs);

		lvLog.setAdapter(mAdapter);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * EventBus delivers this on the main thread, which notifyDataSetChanged needs because it
	 * redraws the ListView.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MapLogEvent event) {
		mAdapter.notifyDataSetChanged();
		
	}
	
	
	public class LogAdapter extends BaseAdapter {

		private Context mContext = null;

		private List<LocLog> mData = null;
		private ViewHolder viewHolder;

		public LogAdapter(final Context context, final List<LocLog> list) {
			mContext = context;
			mData = list;
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public LocLog getItem(final int position) {
			// Returns null instead of throwing when the position is outside the list or no list
			// was given.
			return mData != null && position < mData.size() && position >= 0 ? mData
					.get(position) : null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LocLog locLog = getItem(position);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = this.inflateListItem(R.layout.log_item);

				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.text1);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

			}
			// Distance in metres from the previous row's fix. It stays 0 when either fix has no
			// location.
			float distance=0;
			if(position>1&&locLog.location!=null){
				LocLog lastLog=getItem(position-1);
				if(lastLog.location!=null){
				 distance=lastLog.location.distanceTo(locLog.location);
				}
			}
			
			
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss",Locale.ROOT);
			
			// Rows whose entry has no location show the literal text null.
			String log="null";
			
			if(locLog.location!=null){
				String timeStr=format.format(locLog.location.getTime());
			
				// Entries with used false get a marker character in front, and used ones get a
				// space. Speed and distance are shown to two decimals and accuracy to one.
				log=String.format(Locale.ROOT,"%s%s,%s:%f:%f 速:%.2f 距:%.2f 精:%.1f",(locLog.used?" ":"略"),timeStr,locLog.location.getProvider(),
						locLog.location.getLatitude(),locLog.location.getLongitude(),locLog.location.getSpeed(),distance,locLog.location.getAccuracy());
			}
			
			viewHolder.textView.setText(log);

			return convertView;
		}

		private View inflateListItem(int layoutResId) {
			return ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(layoutResId, null);
		}

		@Override
		public int getItemViewType(int position) {

			return 1;
		}

		public class ViewHolder {
			public TextView textView;
		}
	}

	/**
	 * One logged fix plus its used flag. location may be null, which getView shows as a
	 * placeholder row.
	 */
	public static class LocLog{
		public LocLog(Location loc,boolean  used){
			location=loc;
			this.used=used;
		}
		public boolean used;
		public Location location;
	}
	
}
