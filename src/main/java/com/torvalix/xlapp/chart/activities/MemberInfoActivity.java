/*
 * Shows a chat member's profile from the local member database and lets the current user start a
 * one-to-one chat with them. onMyCreate reads the "uid" extra and uses MemberInfoDBHelper to load
 * three records: the target's team mapping, the current user's team mapping, and the target's
 * profile. initMemberInfo fills the views from the profile and wires the send button. The button
 * builds a SingleChatModel from both mappings and opens SingleChatActivity with it. Without a
 * "uid" extra all three stay null, so the views keep their layout defaults and the button gets no
 * listener.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.ChatModel;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.SingleChatModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.ImageUtils;
import com.umeng.analytics.MobclickAgent;

public class MemberInfoActivity extends AbstractActivity {

	private MemberInfoDBHelper memberInfoDBHelper;
	private TeamToMemberModel toTeamToMemberModel;
	private TeamToMemberModel fromTeamToMemberModel;
	private MemberInfoModel memberInfoModel;
	
	@Override
	public void onMyCreate(Bundle savedInstanceState) 
	{
		try{
			setContentView(R.layout.activity_memberinfo);
			memberInfoDBHelper = new MemberInfoDBHelper(getApplicationContext());
			
			Intent intent = getIntent();
			if (intent != null){
				if (intent.hasExtra("uid")){
					String uid = intent.getStringExtra("uid");	
					
					//发送消息的目标成员
					toTeamToMemberModel = memberInfoDBHelper.getTeamToMemberByUid(uid);
					
					//当前成员（传递消息）
					fromTeamToMemberModel = memberInfoDBHelper.getTeamToMemberByUid(AppConstant.getCurrentUserId());
					
					memberInfoModel = memberInfoDBHelper.getMemberInfoByUid(uid);
				}
			}
			
			// Called even when the lookups were skipped. A null profile makes initMemberInfo do
			// nothing at all.
			initMemberInfo(memberInfoModel);
			
		} catch (Exception e) {
			Logger.e("成员信息界面初始化出现异常.", e);
		}
		
	}
	
	public void initMemberInfo(MemberInfoModel memberInfoModel){
		if (memberInfoModel != null){
		
			ImageView memberLogo = (ImageView)this.findViewById(R.id.memberLogo);
			ImageUtils.getInstance(getApplication()).displayMemberHeaderPic(memberLogo, memberInfoModel.getMemberLogoFullName());
			
			TextView nickname = (TextView)this.findViewById(R.id.nickname);
			nickname.setText(memberInfoModel.getNickname());
			
			TextView gender = (TextView)this.findViewById(R.id.gender);
			gender.setText(memberInfoModel.getGender());
			
			TextView age = (TextView)this.findViewById(R.id.age);
			String sage = getString(R.string.age)+memberInfoModel.getAge();
			
			// An empty age or "-1" counts as unknown. For example, "25" shows the age label
			// followed by "25", while "-1" shows the label followed by the memberinfo_activity_2
			// string.
			if (memberInfoModel.getAge().equals("") || memberInfoModel.getAge().equals("-1") ){
				sage = getString(R.string.age) + getString(R.string.memberinfo_activity_2);
			}
			
			age.setText(sage);
			
			TextView city = (TextView)this.findViewById(R.id.city);
			city.setText(memberInfoModel.getCity());
			
			TextView area = (TextView)this.findViewById(R.id.area);
			area.setText(memberInfoModel.getArea());
			
			Button button = (Button)this.findViewById(R.id.btn_sendMsg);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					try {
						// Both mappings are needed to address the message. If either lookup found
						// nothing, the click has no effect.
						if (toTeamToMemberModel != null && fromTeamToMemberModel != null) 
						{
							String fromUid = fromTeamToMemberModel.getUid();
							String fromMemberNo = fromTeamToMemberModel.getMemberNo();
							
							String toUid = toTeamToMemberModel.getUid();
							String toMemberNo = toTeamToMemberModel.getMemberNo();
							
							// The team number comes from the target's mapping only.
							String teamNo = toTeamToMemberModel.getTeamNo();

							//跳到单个成员聊天界面
							Intent i = new Intent();
							i.setClass(MemberInfoActivity.this, SingleChatActivity.class);
							
							SingleChatModel scm = new SingleChatModel();
							scm.setTeamNo(teamNo);
							scm.setFromMemberNo(fromMemberNo);
							scm.setFromUid(fromUid);
							scm.setToMemberNo(toMemberNo);
							scm.setToUid(toUid);
							
							// SingleChatActivity gets the sender and target under
							// ChatModel.CLASS_KEY as a SingleChatModel.
							i.putExtra(ChatModel.CLASS_KEY,scm);
							startActivity(i);
							
						}
					}
					catch(Exception e) {
						Logger.e("点击个人信息进行发送消息时,出现异常.", e);
					}
				}
			});
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
