/*
 * Binds member rows for an audit list: each row shows a member's nickname, gender, age and avatar,
 * plus an authorize button that hands the row's model to a ButtonCallBack. Views are inflated once
 * and cached in a holder kept in the view tag. Recycled rows then only get new text, a new image
 * and a new click listener.
 */
package com.torvalix.xlapp.chart.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.utils.ImageUtils;

import java.util.List;

public class AuditMemberListAdapter extends CommonListAdapter<MemberInfoModel> {
	private Context context;
	private ButtonCallBack callback;

	public void setCallback(ButtonCallBack callback) {
		this.callback = callback;
	}

	public AuditMemberListAdapter(Context context) {
		this.context = context;
	}

	public AuditMemberListAdapter(Context context, List<MemberInfoModel> datas) {
		this.context = context;
		if (datas != null) {
			this.setDataList(datas);
		}
		
	}

	@Override
	public View bingDataToListView(final MemberInfoModel itemData, View convertView) {
		try {
			MemberInfoListHolder holder = null;
			if (convertView == null) { // 如果不存在视图，则初始化视图以及内部组件并设置标签Holder
				holder = new MemberInfoListHolder();
				convertView = View.inflate(context, R.layout.item_teaminfo_audit_member, null);
				holder.memberheaderpic = (ImageView) convertView.findViewById(R.id.memberheaderpic);
				holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
				holder.gender = (TextView) convertView.findViewById(R.id.gender);
				holder.age = (TextView) convertView.findViewById(R.id.age);
				holder.btn_authorize = (TextView) convertView.findViewById(R.id.btn_authorize);
				convertView.setTag(holder); // 将视图存放到标签中，方便下次滑动时重用
			} else { // 如果存在则直接加载视图标签
				holder = (MemberInfoListHolder) convertView.getTag();
			}

			// A null model skips binding entirely, so a recycled row keeps its previous content
			// and listener.
			if (itemData != null) {
				holder.nickname.setText(itemData.getNickname());
				holder.gender.setText(itemData.getGender());
				holder.age.setText(itemData.getAge() );
				
				ImageUtils.getInstance(context).displayMemberHeaderPic(holder.memberheaderpic, itemData.getMemberLogoFullName());
				// The listener is replaced on every bind so that a recycled row reports its
				// current model, not the one it showed before.
				holder.btn_authorize.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked at click time, so a click before setCallback is ignored rather
						// than failing.
						if (callback != null) {
							callback.authorizeBtnClick(itemData);
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.e("审核队员列表初始化出现异常.", e);
		}
		return convertView;
	}

	public class MemberInfoListHolder {
		public TextView nickname;
		public TextView gender;
		public TextView age;
		public ImageView memberheaderpic;
		public TextView btn_authorize;
	}
	
	/**
	 * Single hook for the authorize button; it receives the model bound to the clicked row.
	 */
	public interface ButtonCallBack{
		void authorizeBtnClick(MemberInfoModel item);
	}
}
