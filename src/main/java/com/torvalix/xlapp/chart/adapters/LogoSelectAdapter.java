/*
 * Shows a list of selectable logos and returns the tapped one to the calling activity. When the
 * item at position 0 is bound with nothing yet selected, it is marked checked and kept as the
 * selection that getSelectedLogo exposes. logoType, set by the caller, chooses which image loader
 * fills each row. A click puts the row's LogoItem into a result Intent under LogoItem.KEY, sets
 * result code 0 and finishes the activity.
 */
package com.torvalix.xlapp.chart.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.models.LogoItem;
import com.torvalix.xlapp.utils.ImageUtils;

import java.util.List;

public class LogoSelectAdapter extends CommonListAdapter<LogoItem> {

	private Context context;
	private Activity actiivty;
	private int logoType;
	private LogoItem selectedLogo;

	/**
	 * The Activity is kept for the click handler, which sets its result and finishes it.
	 */
	public LogoSelectAdapter(Activity actiivty,List<LogoItem> datas) {
		this.actiivty = actiivty;
		this.context = actiivty;
		if (datas != null) {
			this.setDataList(datas);
		}
	}

	/**
	 * Only the context is set here, so the activity field stays null.
	 */
	public LogoSelectAdapter(Context context, List<LogoItem> datas) {
		this.context = context;
		if (datas != null) {
			this.setDataList(datas);
		}
	}

	public int getLogoType() {
		return logoType;
	}

	public void setLogoType(int logoType) {
		this.logoType = logoType;
	}

	@Override
	public View bingDataToListView(final LogoItem itemData, View convertView) {
		try {
			LogoHolder holder = null;
			if (convertView == null) { // 如果不存在视图，则初始化视图以及内部组件并设置标签Holder
				holder = new LogoHolder();
				convertView = View.inflate(context, R.layout.item_teamlogoselect_logos, null);
				holder.logolayoutId = (FrameLayout) convertView.findViewById(R.id.logolayoutId);
				holder.teamlogo = (ImageView) convertView.findViewById(R.id.teamlogo);
				holder.btn_radio = (RadioButton) convertView.findViewById(R.id.btn_radio);
				convertView.setTag(holder); // 将视图存放到标签中，方便下次滑动时重用
			} else { // 如果存在则直接加载视图标签
				holder = (LogoHolder) convertView.getTag();
			}

			if (itemData != null) {
				// The default is marked only once: after selectedLogo is set, later binds of
				// position 0 leave it alone.
				if(selectedLogo == null && getCurrentPosition()==0){
					itemData.setChecked(true);
					selectedLogo = itemData; 
				}
				// A fresh listener per bind captures this row's model, so recycled rows hand back
				// the logo they currently show.
				LogoSelectedOnCheckedListener onCheckedListener = new LogoSelectedOnCheckedListener(itemData);
				
				holder.logolayoutId.setOnClickListener(onCheckedListener);

				// A value of 1 loads the picture with displayTeamHeaderPic and 2 with
				// displayMemberHeaderPic. Any other value, including the unset default 0, leaves
				// the image as it was.
				if (getLogoType() == 1) {
					ImageUtils.getInstance(context).displayTeamHeaderPic(holder.teamlogo, itemData.getLogoFullName());
				} else if (getLogoType() == 2) {
					ImageUtils.getInstance(context).displayMemberHeaderPic(holder.teamlogo, itemData.getLogoFullName());
				}
			}
		} catch (Exception e) {
			Logger.e("选择队标列表数据出现异常.", e);
		}
		return convertView;
	}

	public LogoItem getSelectedLogo() {
		return selectedLogo;
	}

	private class LogoSelectedOnCheckedListener implements View.OnClickListener {

		private LogoItem teamLogoItem;

		public LogoSelectedOnCheckedListener(LogoItem item) {
			this.teamLogoItem = item;
		}

		@Override
		public void onClick(View v) {
			if (teamLogoItem != null) {
				Intent i = new Intent();
				i.putExtra(LogoItem.KEY, teamLogoItem);
				// The caller receives result code 0, with the chosen item in the Intent extras.
				actiivty.setResult(0, i);
				actiivty.finish();
			}
		}
	};

	public class LogoHolder {
		public ImageView teamlogo;
		public RadioButton btn_radio;
		public FrameLayout logolayoutId;
	}
}
