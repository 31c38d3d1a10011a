/*
 * Binds team rows for a list: each row shows a team's name, number, member count, logo and status,
 * plus one action button whose click goes to an AddTeamCallBack. The model's joined and can-join
 * flags decide three things: the status colour, whether the button is enabled, and whether a click
 * asks to quit or to add. The two colours are read from resources once at construction and reused
 * for every row. The callback is read only at click time, so setCallback may be called after rows
 * are bound.
 */
package com.torvalix.xlapp.chart.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.utils.ImageUtils;

import java.util.List;

public class AddTeamInfoListAdapter extends CommonListAdapter<TeamInfoModel> {
	private Context context;
	private int red;
	private int blue;
	private AddTeamCallBack callback;
	
	public void setCallback(AddTeamCallBack callback) {
		this.callback = callback;
	}

	public AddTeamInfoListAdapter(Context context) {
		this.context = context;
		// Resolved once here so that binding a row needs no resource lookup; both constructors do
		// the same.
		red = this.context.getResources().getColor(R.color.color_FF0303);
		blue = this.context.getResources().getColor(R.color.color_27B9E6);
	}

	public AddTeamInfoListAdapter(Context context, List<TeamInfoModel> datas) {
		this.context = context;
		red = this.context.getResources().getColor(R.color.color_FF0303);
		blue = this.context.getResources().getColor(R.color.color_27B9E6);
		if (datas != null) {
			this.setDataList(datas);
		}
	}
	
	@Override
	public View bingDataToListView(final TeamInfoModel itemData, View convertView) {
		try {
			TeamInfoListHolder holder = null;
			if (convertView == null) { // 如果不存在视图，则初始化视图以及内部组件并设置标签Holder
				holder = new TeamInfoListHolder();
				convertView = View.inflate(context, R.layout.item_addteam_teaminfo, null);
				holder.teamheaderpic = (ImageView) convertView.findViewById(R.id.teamheaderpic);
				holder.teamname = (TextView) convertView.findViewById(R.id.teamname);
				holder.teamno = (TextView) convertView.findViewById(R.id.teamno);
				holder.teamnum = (TextView) convertView.findViewById(R.id.teamnum);
				holder.teamstate = (TextView) convertView.findViewById(R.id.teamstate);
				holder.btn_dismiss = (TextView) convertView.findViewById(R.id.btn_dismiss);
				
				convertView.setTag(holder); // 将视图存放到标签中，方便下次滑动时重用
			} else { // 如果存在则直接加载视图标签
				holder = (TeamInfoListHolder) convertView.getTag();
			}

			// A null model skips every setter, so a recycled row keeps whatever it last showed.
			if (itemData != null) {
				holder.teamname.setText(itemData.getTeamName());
				holder.teamno.setText(itemData.getTeamNo());
				holder.teamnum.setText(itemData.getTeamPeopleNum());
				
				ImageUtils.getInstance(context).displayTeamHeaderPic(holder.teamheaderpic, itemData.getTeamLogoFullName());
				
				
				holder.teamstate.setText(itemData.getTeamStatusLable());
				holder.btn_dismiss.setText(itemData.getBtnLabel());
				// A joined team always gets an enabled button whose click asks to quit. Its status
				// is blue when isCanJoin is also true and red otherwise.
				if(itemData.isJoined()){
					holder.btn_dismiss.setEnabled(true);
					holder.btn_dismiss.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.quitTeamBtnClick(itemData);
							}
						}
					});
					if(itemData.isCanJoin()){
						holder.teamstate.setTextColor(blue);
					}else{
						holder.teamstate.setTextColor(red);
					}
				}else if(itemData.isCanJoin()){
					holder.teamstate.setTextColor(blue);
					holder.btn_dismiss.setEnabled(true);
					holder.btn_dismiss.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.addTeamBtnClick(itemData);
							}
						}
					});
				}else{
					// Neither joined nor joinable: the status is red and the button is disabled,
					// so it takes no clicks.
					holder.teamstate.setTextColor(red);
					holder.btn_dismiss.setEnabled(false);
				}
			}
		} catch (Exception e) {
			// Any failure while binding is logged and the row is returned as it stands, so one bad
			// model does not stop the list from drawing.
			Logger.e("聊天界面列表数据出现异常.", e);
		}
		return convertView;
	}

	public class TeamInfoListHolder {
		public TextView teamname;
		public TextView teamno;
		public TextView teamnum;
		public ImageView teamheaderpic;
		public TextView teamstate;
		public TextView btn_dismiss;
	}
	
	/**
	 * Implemented by the screen using this adapter. Each method receives the model of the row
	 * whose button was clicked.
	 */
	public interface AddTeamCallBack{
		void addTeamBtnClick(TeamInfoModel item);
		void quitTeamBtnClick(TeamInfoModel item);
	}
	
}
