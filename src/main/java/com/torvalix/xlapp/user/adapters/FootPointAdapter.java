/*
 * Binds a list of TraceMain track records to list rows showing memo, start time, length, elapsed
 * time, average speed, backup state and a route-type icon. The caller passes the list and
 * fragmentType to the constructor, may swap the list through setDate, and switches row mode
 * through setType; getView reads these settings on each bind. Rows are recycled through a Holder
 * kept as the view's tag, so each field is set again on every bind.
 */
package com.torvalix.xlapp.user.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.db.TraceMain;
import com.torvalix.xlapp.utils.StringTools;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.Date;
import java.util.List;

public class FootPointAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<TraceMain> data;
	/**
	 * When 1, rows show a check box instead of the right arrow; any other value gives arrow rows.
	 */
	private int type = 0;
	/**
	 * When 1, each row shows either the backed-up or the not-backed-up label; any other value
	 * hides both.
	 */
	private int fragmentType = 0;

	public FootPointAdapter(Context context, List<TraceMain> data,int fragmentType) {
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.fragmentType=fragmentType;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	/**
	 * Replaces the list reference and asks the list view to rebind its rows.
	 */
	public void setDate(List<TraceMain> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the TraceMain, so callers must read the record from
		// their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_foot_print, null);
			holder=new Holder();
			holder.txtTitle=(TextView)convertView.findViewById(R.id.txtTitle);
			holder.txtSaveTime=(TextView)convertView.findViewById(R.id.txtSaveTime);
			holder.txtContent=(TextView)convertView.findViewById(R.id.txtContent);
			holder.txtTime=(TextView)convertView.findViewById(R.id.txtTime);
			holder.txtSpeed=(TextView)convertView.findViewById(R.id.txtSpeed);
			holder.tv_xianlu=(TextView)convertView.findViewById(R.id.tv_xianlu);
			holder.tv_beifen=(TextView)convertView.findViewById(R.id.tv_beifen);
			holder.img_line_type=(ImageView)convertView.findViewById(R.id.img_line_type);
			holder.arraw_right=(ImageView)convertView.findViewById(R.id.arraw_right);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		//绑定数据-->
		TraceMain traceMain = data.get(position);
		holder.txtTitle.setText(traceMain.memo);
		holder.txtSaveTime.setText(traceMain.beginTime);
		double dmi=0;
		// Cleared first because a recycled row may still show the previous record's length.
		holder.txtContent.setText("");
		if(!StringUtils.isEmpty(traceMain.mi)) {
			try{
				// mi holds metres, e.g. "2500" gives 2500 / 1000 = 2.5 km, rounded to two places;
				// a non-numeric value falls to the catch, shows as entered with a metre unit and
				// leaves dmi at 0.
				dmi = Double.parseDouble(traceMain.mi.trim());
				holder.txtContent.setText(" 长度:"+StringTools.nround((dmi/1000),2)+" KM");
			}catch (Exception ex){
				holder.txtContent.setText(" 长度:" + traceMain.mi+"米");
			}
		}
		// Any parse failure only logs. The time and speed views then stay blank.
		holder.txtTime.setText("");
		holder.txtSpeed.setText("");
		try{
			if(!StringUtils.isEmpty(traceMain.beginTime)&&!StringUtils.isEmpty(traceMain.endTime)) {
				Date bt = StringTools.sdf_full.parse(traceMain.beginTime);
				long s = StringTools.sdf_full.parse(traceMain.endTime).getTime() - bt.getTime();
				// Milliseconds become whole seconds, then days, hours, minutes and seconds; e.g. s
				// = 90061 gives 1, 1, 1, 1 and the text " 1d 1: 1′ 1″ ".
				s = s / 1000;
				long day = s / (24 * 60 * 60);                                        //天
				long hour = (s % (24 * 60 * 60)) / (60 * 60);        //小时
				long minu = (s % (60 * 60)) / 60;                    //分钟
				long sec = (s % 60);                                        //秒
				String sday = "";
				String shour = "";
				// Day and hour parts appear only when nonzero, while minutes and seconds always
				// show, so 45 seconds reads " 0′ 45″ ".
				if (day != 0) sday = day + "d ";
				if (hour != 0) shour = hour + ": ";
				String sminu = minu + "′ ";                    //分钟
				String ssec = sec + "″ ";                                        //秒
				holder.txtTime.setText(" " + sday + shour + sminu + ssec);
				// Speed needs a parsed length and uses the whole-second duration, e.g. 2500 m over
				// 1800 s gives 2.5 / 0.5 = 5 km/h.
				if(dmi!=0){
					double hh = ((double)s / 60 / 60);
					double dspeed = (dmi / 1000) / hh;
					holder.txtSpeed.setText("均速："+StringTools.nround(dspeed, 2) + " km/h");
				}
			}
		}catch (Exception ex){
			Logger.d("footPrintAdapter","开始结束日期格式错误.");
		}

		if(fragmentType==1) {
			if (traceMain.isbackups == 1) {
				holder.tv_beifen.setText("已备份");
				holder.tv_xianlu.setVisibility(View.GONE);
				holder.tv_beifen.setVisibility(View.VISIBLE);
			} else {
				holder.tv_xianlu.setVisibility(View.VISIBLE);
				holder.tv_beifen.setVisibility(View.GONE);
				holder.tv_xianlu.setText("未备份");
			}
		}else{
			holder.tv_xianlu.setVisibility(View.GONE);
			holder.tv_beifen.setVisibility(View.GONE);
		}
		switch (traceMain.getLineType()){
			case 0:
				holder.img_line_type.setImageResource(R.drawable.ic_linetype_0);
				break;
			case 1:
				holder.img_line_type.setImageResource(R.drawable.ic_linetype_1);
				break;
			case 2:
				holder.img_line_type.setImageResource(R.drawable.ic_linetype_2);
				break;
			case 3:
				holder.img_line_type.setImageResource(R.drawable.ic_linetype_3);
				break;
			case 4:
				holder.img_line_type.setImageResource(R.drawable.ic_linetype_4);
				break;
			case 5:
				holder.img_line_type.setImageResource(R.drawable.ic_linetype_5);
				break;
		}
		// <--
		if (type == 1) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.arraw_right.setVisibility(View.GONE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			holder.arraw_right.setVisibility(View.VISIBLE);
			data.get(position).setChecked(false);
		}
		// Set after the possible clear above, so the box matches the record's flag.
		holder.checkBox.setChecked(data.get(position).isChecked);

			return convertView;
	}
	/**
	 * Holds the row's child views so findViewById runs only once per inflated row.
	 */
	class Holder{
		TextView txtTitle; //标题
		TextView tv_xianlu; //未备份标记
		TextView tv_beifen; //已备份标记
		TextView txtContent; //长度内容
		TextView txtTime;//用时
		TextView txtSpeed; //速度
		TextView txtSaveTime;//开始时间
		ImageView img_line_type;//路线类型图标
		ImageView arraw_right;
		CheckBox checkBox;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
