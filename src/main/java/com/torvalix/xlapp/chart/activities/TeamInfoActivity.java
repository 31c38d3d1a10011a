/*
 * Shows one team's detail screen: a list header with logo, name, channel, time and a member count,
 * above the team's member list. onMyCreate builds the views in initTeamInfo, reads the team number
 * from the intent and calls loadTeamInfo, which fills everything from the local team and member
 * tables. Leaders get a dismiss button and kick controls; other users get a quit button, and a
 * team opened from a serialized TeamInfo gets a join button. Dismiss, quit and kick go out through
 * the request agent, and replies come back in UpdateTeamStatusCallBack, which reloads the team or
 * returns to MainActivity.
 */
package com.torvalix.xlapp.chart.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.TipsActivity;
import com.torvalix.xlapp.chart.adapters.MemberInfoListAdapter;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.chart.services.RequestMessageHandler;
import com.torvalix.xlapp.chart.services.ResponseMessage;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.map.MapConstants;
import com.torvalix.xlapp.net.GoTeleRequest;
import com.torvalix.xlapp.net.TeamInfo;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.view.CustomNavBar;
import com.torvalix.xlapp.view.DialogWidget;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 驴队详情界面
 */
public class TeamInfoActivity extends AbstractActivity {

	private TeamInfoDBHelper teamInfoDBHelper;
	private MemberInfoDBHelper memberInfoDBHelper;
	private List<MemberInfoModel> memberInfoList;
	private MemberInfoListAdapter memberAdapter;
	private ListView memberList;
	private TextView btn_dismiss;
	/**
	 * Set in loadTeamInfo from the local team table; it chooses the dismiss button over the quit
	 * button and turns on the adapter's kick controls.
	 */
	private boolean isLeader;
	private TextView teamState;
	
	private ImageView teamLogo;
	private TextView teamName;
	private TextView teamno;
	private TextView teamnum;
	
	/**
	 * Filled from the intent, then replaced by the stored team's number in loadTeamInfo; the QR
	 * click and the delayed reload in onActivityResult read it.
	 */
	private String mTeamNo;
	private KickMemberBtnClick kickMemberBtnClick;
	
	/**
	 * Request code checked in onActivityResult; the tips screen is started with 100, which falls
	 * to that switch's default branch.
	 */
	public final static int  INTENT_QR_REQUEST = 1;
	
	/**
	 * Progress dialog used only by the join request in JoinTeamBtnClick.
	 */
	private ProgressDialog dialog ;
	
	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_teaminfo);
		
		dialog = new ProgressDialog(TeamInfoActivity.this);
		
		// 初始化数据库对象
		teamInfoDBHelper = new TeamInfoDBHelper(getApplication());
		memberInfoDBHelper = new MemberInfoDBHelper(getApplication());
		// Registered before any request is sent, so dismiss, quit, kick and reload replies reach
		// UpdateTeamStatusCallBack.
		getRespMsgAgent().setCallback(new UpdateTeamStatusCallBack());
		
		// Must run before loadTeamInfo, which writes to the adapter and header views created here.
		initTeamInfo();

		Intent intent = getIntent();
		if (intent != null) {
			// A "teamNo" extra wins; only without it is a serialized TeamInfo read, and that path
			// makes the title button a join button.
			if(intent.hasExtra("teamNo")){
				mTeamNo = intent.getStringExtra("teamNo");
			}else if (intent.hasExtra("xl_teaminfo")) {
				TeamInfo teamInfo = (TeamInfo) intent.getSerializableExtra("xl_teaminfo");
				TeamInfoModel model = teamInfo.getModel();
				mTeamNo = model.getTeamNo();
				showMenuBtn(model, model.getTeamNo(),R.string.btn_jointeam,new JoinTeamBtnClick(mTeamNo));

				boolean isfirst = SpUtils.getKeyBoolean("P_IS_FIRST_team_tips", true);
				// isLeader is only computed later, in loadTeamInfo, which repeats this tips check
				// itself.
				if(isLeader && isfirst)
				{
					//启动第一次进领队信息详情的提示页面...
					startActivityForResult(new Intent(TeamInfoActivity.this,TipsActivity.class), 100);
					SpUtils.putKeyBoolean("P_IS_FIRST_team_tips", false);
				}

			}
			
			try {
				// Failures are printed and not shown, so the screen keeps only the empty views
				// built by initTeamInfo.
				loadTeamInfo(mTeamNo);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 加载队伍信息
	 * 
	 * @param teamNo
	 *            传入的队伍编号
	 */
	public void loadTeamInfo(String teamNo) throws DbException {
		TeamInfoModel teamInfoModel = teamInfoDBHelper.geTeamInfoByUidAndTeamNo(AppConstant.getCurrentUserId(), teamNo);
		// Leader status comes from the same local table, for the same uid and team number as the
		// team lookup.
		isLeader = teamInfoDBHelper.isLeaderByUid(AppConstant.getCurrentUserId(), teamNo);
		memberAdapter.setLeader(isLeader);
		// Each load makes a new kick callback bound to the team number passed in, replacing the
		// null callback given to the adapter in initTeamInfo.
		kickMemberBtnClick = new KickMemberBtnClick(teamNo);
		memberAdapter.setCallback(kickMemberBtnClick);
		if (teamInfoModel != null) {
			mTeamNo = teamInfoModel.getTeamNo();
			memberAdapter.setTeamNo(mTeamNo);
			memberInfoList = teamInfoModel.getApplyedMembers();
			
			//仅显示编号小于等于P_TEAM_MEMBER_COUNT的成员
			int teamCount = SpUtils.getKeyInt("P_TEAM_MEMBER_COUNT", 0);
			if(teamCount > 0){
				List<MemberInfoModel> tifs = new ArrayList<MemberInfoModel>();
				for (MemberInfoModel ftif : memberInfoList) {
					int imemno = 0;
					try {
						imemno = Integer.parseInt(ftif.getMemberNo());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(imemno <= teamCount)
						tifs.add(ftif);
				}
				memberInfoList.clear();
				memberInfoList = tifs;
			}
			
			//当前用户放在列表首位
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(this);
			try {
				MemberInfoModel memberInfo = dbHelper.getMemberInfoByUid(SpUtils.getKeyString(SpUtils.USER_UID, ""));
				if(memberInfo != null)
					memberInfoList.add(0, memberInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			memberAdapter.setDataList(memberInfoList);
			
			//统计头像状态不为-1、-2的成员数
			int count = 0;
			for (MemberInfoModel mim : memberInfoList) {
				if( !mim.getHeaderPic().equals("-1") && !mim.getHeaderPic().equals("-2") ){
					count += 1;
				}
			}
			teamState.setText(getString(R.string.teaminfo_activity_1)+ count );
			
			ImageUtils.getInstance(getApplication()).displayTeamHeaderPic(teamLogo, teamInfoModel.getTeamLogoFullName());
			teamName.setText(teamInfoModel.getTeamName());
			// The channel goes into the teamno view and the team time into the teamnum view.
			teamno.setText(teamInfoModel.getTeamChannel());
			teamnum.setText(teamInfoModel.getTeamTime());
			showUpdateBtn(teamInfoModel);
		}
		// Leaders lose the title-bar button and get the dismiss button; non-leaders get a quit
		// button bound to the team number passed in.
		if (isLeader) {
			hiddenMenuBtn();// 如果是领队则不显示退出队伍按钮
			showDismissBtn(teamInfoModel);
		} else {
			showMenuBtn(teamInfoModel, teamInfoModel.getTeamNo(),R.string.btn_quitteam,new QuitTeamBtnClick(teamNo));
		}
		
		boolean isfirst = SpUtils.getKeyBoolean("P_IS_FIRST_team_tips", true);
		// The flag is cleared right after starting the tips screen, so across both checks the
		// screen opens at most once until the preference is reset.
		if(isLeader && isfirst)
		{
			//启动第一次进领队信息详情的提示页面...
			Intent intent = new Intent();
			intent.setClass(TeamInfoActivity.this,TipsActivity.class);
			startActivityForResult(intent, 100);
			SpUtils.putKeyBoolean("P_IS_FIRST_team_tips", false);
		}
	}

	/**
	 * 初始化界面
	 */
	public void initTeamInfo() {
		memberList = (ListView) findViewById(R.id.addedmembers);
		// mTeamNo and kickMemberBtnClick are usually still null here; loadTeamInfo later sets both
		// on the adapter through its setters.
		memberAdapter = new MemberInfoListAdapter(this, mTeamNo, isLeader,kickMemberBtnClick);
		
		View header = getLayoutInflater().inflate(R.layout.header_teaminfo, null);
		LinearLayout llRemote = (LinearLayout) header.findViewById(R.id.llRemote);
		llRemote.setVisibility(View.GONE);
		btn_dismiss = (TextView)header.findViewById(R.id.btn_dismiss);
		// Header fields are found inside the inflated header, not the activity layout, so they
		// only exist after this inflation.
		memberList.addHeaderView(header);
		teamState = (TextView) header.findViewById(R.id.teamstate);
		
		memberList.setAdapter(memberAdapter);
		
		teamLogo = (ImageView) header.findViewById(R.id.teamLogo);
		teamName = (TextView) header.findViewById(R.id.teamName);
		teamno = (TextView) header.findViewById(R.id.teamno);
		teamnum = (TextView)header.findViewById(R.id.teamnum);
		
		header.findViewById(R.id.showQRImageLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The QR screen opens only once a non-empty team number is known.
				if(mTeamNo != null && !"".equals(mTeamNo)){
					Intent i = new Intent();
					i.setClass(TeamInfoActivity.this, TeamQRActivity.class);
					i.putExtra("teamNo", mTeamNo);
					// TeamQRActivity draws the QR only with a "memberNo": the current invite number.
					i.putExtra("memberNo", String.valueOf(TeamQRActivity.getNowTimeId()));
					startActivity(i);
				}
			}
		});
	}

	/**
	 * 显示解散队伍按钮
	 */
	public void showDismissBtn(TeamInfoModel teamInfoModel) {
		// The listener is attached only for a non-empty team number, so the button can show with
		// no click handler.
		if (btn_dismiss != null) {
			btn_dismiss.setVisibility(View.VISIBLE);
			String teamNo = teamInfoModel.getTeamNo();
			if (!StringUtils.isEmpty(teamNo)) {
				btn_dismiss.setOnClickListener(new DismissTeamBtnClick(teamNo));
			}
		}
	}

	public void showUpdateBtn(TeamInfoModel teamInfoModel) {
		// Looked up in the activity layout, unlike the header views; when the layout has no such
		// view nothing happens.
		TextView btn_update = (TextView) findViewById(R.id.btn_update);
		if (btn_update != null) {
			btn_update.setVisibility(View.VISIBLE);
			String teamNo = teamInfoModel.getTeamNo();
			if (!StringUtils.isEmpty(teamNo)) {
				btn_update.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// The current member number comes from the local member table; empty
							// means no login, so a relogin toast is shown instead of a request.
							String memberNo = memberInfoDBHelper.getCurrentMemberNo();
							if(StringUtils.isEmpty(memberNo)){
								showToastMsg(getString(R.string.relogin));
							}else{
								MemberInfoModel mModel = memberInfoDBHelper.getMemberByMemberNo(memberNo);
								if(mModel != null){
									String sex = mModel.getGender();
									int age = mModel.getAgeInt();
									String nick = mModel.getNickname();
									int imgflag = mModel.getHeaderPicInt();
									String mobile = mModel.getMobile();
									
									// Sends the stored profile of the current member; the member
									// number must parse as an int, and if it doesn't the catch
									// below shows the refresh error toast.
									if(ComService.getInstance().updateUserData(Integer.parseInt(memberNo), sex, age, nick, imgflag, mobile)){
										showLoading(getString(R.string.teaminfo_ref));
										showToastMsg(getString(R.string.teaminfo_ref));
									}else{
										showToastMsg(getString(R.string.teaminfo_ref_err));
									}
								}
						}
					} catch (Exception ex) {
						Logger.e("刷新资料失败！",ex);
						showToastMsg(getString(R.string.teaminfo_ref_err));
					}
				}
			});
		}
	}
}

	/**
	 * 隐藏解散队伍按钮
	 */
	public void hiddenDismissBtn() {
		// Hides the whole range layout from the activity layout, not the header's dismiss button.
		LinearLayout btnDismissRange = (LinearLayout) findViewById(R.id.btn_dismissRange);
		if (btnDismissRange != null) {
			btnDismissRange.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示菜单按钮
	 */
	public void showMenuBtn(TeamInfoModel teamInfoModel, String teamNo,int resid,View.OnClickListener click) {
		// The title bar's right text is reused as the single action button, with a label and
		// listener chosen by the caller.
		if (!StringUtils.isEmpty(titleBar)) {
			TextView quitTeam = titleBar.getTextView(CustomNavBar.ClickType_RIGHT_TEXT);
			if (quitTeam != null) {
				quitTeam.setVisibility(View.VISIBLE);
				quitTeam.setText(resid);
			}
			if (!StringUtils.isEmpty(teamNo)) {
				titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_TEXT,click);
			}
		}
	}

	/**
	 * 隐藏菜单按钮
	 */
	public void hiddenMenuBtn() {
		if (!StringUtils.isEmpty(titleBar)) {
			TextView quitTeam = titleBar.getTextView(CustomNavBar.ClickType_RIGHT_TEXT);
			if (quitTeam != null) {
				quitTeam.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Persists every member still at "-2" as "-1", so a pending join does not stay in the waiting
	 * state after the screen closes.
	 */
	private void resetState(){
		if(memberInfoList != null){
			for (MemberInfoModel mim : memberInfoList) {
				if(mim.getHeaderPic().equals("-2")){
					mim.setHeaderPic("-1");
					try {
						memberInfoDBHelper.updateMember(mim);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with INTENT_QR_REQUEST does anything; the tips screen's request 100 and
		// all cancels fall through.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case INTENT_QR_REQUEST:
				if(data != null && data.getSerializableExtra("mim") != null){
					final Serializable mim = data.getSerializableExtra("mim");
					//加入队伍后40秒仍是等待头像状态，重置为正常
					Logger.d("开始计时，等待取消头像等待...");
					// After 40000 ms (40 seconds), a member whose header picture is still "-2" is
					// saved as "-1" and the team is reloaded; a member who has joined meanwhile is
					// left alone.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								MemberInfoModel modelt = (MemberInfoModel)mim;
								MemberInfoModel model = memberInfoDBHelper.getMemberInfoByUid(modelt.getUid());
								if(model.getHeaderPic().equals("-2")){
									model.setHeaderPic("-1");
									memberInfoDBHelper.updateMember(model);
									loadTeamInfo(mTeamNo);
									Logger.d("定时更新头像状态.uid="+model.getUid());
								}else{
									Logger.d("队员已加入无需更新头像状态.uid="+model.getUid());
								}
							} catch (Exception e) {
								Logger.e("更新状态异常.",e);
							}
						}
					}, 40000);
				}
				try {
					// Reloads at once as well, so the new member shows before the 40-second check.
					loadTeamInfo(mTeamNo);
				} catch (DbException e) {
					Logger.e("onActivityResult更新队伍信息时出现异常.",e);
				}
				break;
			default:
				break;
			}
			break;
		case RESULT_CANCELED:
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy so the helper is still usable for the updates.
		resetState();
		super.onDestroy();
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
	
	/**
	 * 解散队伍按钮单击事件
	 */
	public class DismissTeamBtnClick implements View.OnClickListener {
		private String teamNo;

		/**
		 * The private constructor lets only this activity create the listener, in showDismissBtn.
		 */
		private DismissTeamBtnClick(String teamNo) {
			this.teamNo = teamNo;
		}

		@Override
		public void onClick(View v) {
			try {
				DialogUtil.showTwoBtn(TeamInfoActivity.this,
						getString(R.string.teaminfo_dimss_team),
						getString(R.string.res_cancel),
						getString(R.string.res_ok),
						new DialogWidget.OnDialogClickListener() {
							@Override
							public void onClick(View v) {
								if (v.getId() == R.id.btn_right) {// 确认
									showLoading(getString(R.string.teaminfo_dimssing));
									try {
										// With no stored member number, "1" is sent as the member
										// number of the dismissing leader.
										String memberNo = memberInfoDBHelper.getCurrentMemberNo();
										if(StringUtils.isEmpty(memberNo))
											memberNo = "1";
										getReqMsgAgent().dismissTeam(memberNo, teamNo);
									} catch (DbException e) {
										// A local read failure shows an error dialog; the loading
										// dialog shown above is not closed here.
										e.printStackTrace();
										DialogUtil.showDialog(
												TeamInfoActivity.this, getString(R.string.res_error),
												getString(R.string.teaminfo_dimss_error), false);
									}
								}
							}
						}, false);
			} catch (Exception e) {
				Logger.e("解散队伍时出现异常.",e);
			}

		}
	}

	/**
	 * 成员退出队伍按钮单击事件
	 */
	public class QuitTeamBtnClick implements View.OnClickListener {
		
		private String teamNo;
		
		private QuitTeamBtnClick(String teamNo) {
			this.teamNo = teamNo;
		}

		@Override
		public void onClick(View v) {
			try {
				// Read before the dialog opens, so an empty number gives a relogin toast and no
				// dialog at all.
				final String memberNo = memberInfoDBHelper.getCurrentMemberNo();
				if(StringUtils.isEmpty(memberNo))
				{
					showToastMsg(getString(R.string.relogin));
				}
				else
				{
					DialogUtil.showTwoBtn(TeamInfoActivity.this,
							getString(R.string.btn_quitteam)+"？",//退出
							getString(R.string.res_cancel),
							getString(R.string.res_ok),
							new DialogWidget.OnDialogClickListener() {
								@Override
								public void onClick(View v) {
									if (v.getId() == R.id.btn_right) {// 确认
										showLoading(getString(R.string.teaminfo_exit_team));
										getReqMsgAgent().quitTeam(memberNo, teamNo);
										//退出队伍要清除缓存的轨迹点
										TraceDBHelper db = new TraceDBHelper(TeamInfoActivity.this);
										db.deletePointByMainId(MapConstants.LEADER_TRACE_ID);
										db.close();
									}
								}
							}, false);
				}
			} catch (Exception e) {
				Logger.e("成员退出队伍出现异常.",e);
			}
		}
	}

	/**
	 * 踢出成员按钮单击事件
	 */
	public class KickMemberBtnClick implements MemberInfoListAdapter.ButtonCallBack {
		private String teamNo;

		private KickMemberBtnClick(String teamNo) {
			this.teamNo = teamNo;
		}

		@Override
		public void kickBtnClick(MemberInfoModel model) {
			if (model != null) {
				try {
					String uid = model.getUid();
					// Members are kicked by their team-to-member record; a uid with no record
					// opens no dialog.
					final TeamToMemberModel ttmm = memberInfoDBHelper
							.getTeamToMemberByUid(uid);
					if (ttmm != null) {
						DialogUtil.showTwoBtn(TeamInfoActivity.this,
								getString(R.string.teaminfo_kill_team),
								getString(R.string.res_cancel),
								getString(R.string.res_ok),
								new DialogWidget.OnDialogClickListener() {
									@Override
									public void onClick(View v) {
										if (v.getId() == R.id.btn_right) {// 确认
											showLoading(getString(R.string.teaminfo_killing));
											String memberNo = ttmm.getMemberNo();
											// The kick request is sent only when that record holds
											// a non-empty member number.
											if(!StringUtils.isEmpty(memberNo))
												getReqMsgAgent().kickTeam(memberNo,
														teamNo);
										}
									}
								}, false);
					}
				} catch (Exception e) {
					Logger.e("踢出成员出现异常.",e);
				}
			}
		}
	}

	public class JoinTeamBtnClick implements View.OnClickListener {

		private String teamNo;

		private JoinTeamBtnClick(String teamNo) {
			this.teamNo = teamNo;
		}

		@Override
		public void onClick(View v) {
			// Retrofit delivers these callbacks on the main thread on Android, so the dialog and
			// toasts can be touched directly.
			Call<TeamInfo> call = GoTeleRequest.getService().joinTeam(teamNo);
			
			dialog.setMessage(getResources().getString(R.string.btn_jointeam));
			dialog.show();
			
			call.enqueue(new Callback<TeamInfo>() {
				@Override
				public void onResponse(Call<TeamInfo> call,
						Response<TeamInfo> response) {
					dialog.dismiss();

					TeamInfo teamInfo = response.body();
					// A body means the join was accepted and the screen closes; an empty body
					// shows the same toast but keeps the screen open.
					if(teamInfo != null)
					{
						Toast.makeText(TeamInfoActivity.this, R.string.join_applied, Toast.LENGTH_SHORT).show();
						TeamInfoActivity.this.finish();
					}
					else {
						Toast.makeText(TeamInfoActivity.this, R.string.join_applied, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Call<TeamInfo> call, Throwable t) {
					dialog.dismiss();
					Toast.makeText(TeamInfoActivity.this, R.string.join_apply_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public class UpdateTeamStatusCallBack implements MessageResponseAgent.MessageResponseCallBack {

		@Override
		public void callback(int msgType, HashMap<String, Object> params) {
			// Replies without parameters are ignored, including ones that would close the loading
			// dialog.
			if (params != null) {
				switch (msgType) {
				case ResponseMessage.RESPONSE_MSG_RESULT_CREATETEAM_SUCCESS:
				case ResponseMessage.RESPONSE_MSG_RESULT_RELOAD_TEAMINFO:// 队伍信息有更新，重新加载
					closeLoadingDialog();
					Object obj = params.get("teamNo");
					if (obj != null) {
						// The team number is taken from the reply, not from mTeamNo, so the reload
						// follows the team the reply names.
						String teamNo = String.valueOf(obj);
						try {
							loadTeamInfo(teamNo);
						} catch (Exception e) {
							Logger.e("更新队伍信息时出现异常.",e);
						}
					}
					break;
				case 5:// 操作成功后返回主界面
					closeLoadingDialog();
					obj = params.get(ResponseMessage.RESPONSE_INVOKE_RESULT_MSG);
					if (obj != null) {
						// Boolean.valueOf is true only for the text "true" in any case; any other
						// value counts as failure and leaves the user here.
						Boolean isSuccess = Boolean.valueOf(String.valueOf(obj));
						if (isSuccess) {
							// Drops any pending message 0, so the forced dismissal in mHandler
							// does not run after a confirmed success.
							mHandler.removeMessages(0);
							Intent intent = new Intent();
							// CLEAR_TOP finishes activities above an existing MainActivity,
							// including this one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(TeamInfoActivity.this, MainActivity.class);
							startActivity(intent);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Message 0 forces the dismissal through RequestMessageHandler's dismiss callback with
			// a success result; a successful reply in UpdateTeamStatusCallBack removes it first.
			if(msg.what == 0){
				try {
					RequestMessageHandler rh = new RequestMessageHandler(TeamInfoActivity.this);
					rh.new DismissTeamDataCallBack().onResult(true);
					Logger.d("强制解散队伍！");
				} catch (Exception ex) {
					Logger.d("",ex);
				}
			}
		}
	};
}
