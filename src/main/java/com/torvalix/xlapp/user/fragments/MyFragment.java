/*
 * Builds the user's profile page: it inflates the layout, looks up its views, wires their clicks,
 * and shows the battery level kept by ComService, redrawing it whenever the battery broadcast
 * arrives. On each resume it reloads the member record for the stored user id from the local
 * database and fills in the profile fields. Row clicks open other screens. Logout checks the
 * network and any current team, asks for confirmation, then LogOutTask clears the stored session
 * and opens a login screen. An avatar picked in LogoSelectActivity comes back through
 * onActivityResult into changeIcon. For a guest the local record is updated directly; otherwise
 * ChangeIconTask first sends the choice to the server. memberInfo, teamHeaderPicStr and flag are
 * the state these paths share.
 */
package com.torvalix.xlapp.user.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.LogoSelectActivity;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.db.TeamInfoDBHelper;
import com.torvalix.xlapp.chart.models.LogoItem;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.common.fragments.AbstractFragment;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.exception.ParserException;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.requrest.SimpleClient;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.service.ComService;
import com.torvalix.xlapp.user.activity.DeviceManageActivity;
import com.torvalix.xlapp.user.activity.FaqActivity;
import com.torvalix.xlapp.user.activity.FootPrintActivity;
import com.torvalix.xlapp.user.activity.HelpCenterActivity;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.user.activity.LoginEmailActivity;
import com.torvalix.xlapp.user.activity.SettingActivity;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.utils.ImageUtils;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.SystemUtil;
import com.torvalix.xlapp.view.DialogWidget;

import java.io.IOException;

public class MyFragment extends AbstractFragment implements View.OnClickListener{


	/**
	 * Created in LogOut and dismissed in LogOutTask.onPostExecute.
	 */
	public ProgressDialog pd;
	private View view;
	private RelativeLayout rl_person_info, rl_device_control, rl_footprint, rl_help, rl_faq, rl_logout;
	private Button btnLog;
	private TextView tvBattery;
	private ProgressBar progressBarBattery;

	private ImageView im_touxiang;
	private TextView tv_name, tv_sex, tv_age, tv_city, tv_adress;
	private RelativeLayout rl_menu_right;
	/**
	 * Set by initdata from the local database. It stays null until a record is found for the
	 * stored uid, and onClick and changeIcon read it.
	 */
	private MemberInfoModel memberInfo;

	/**
	 * Stays true until the missing-nickname prompt has fired once for this fragment instance.
	 */
	public boolean flag = true;

	@Override
	public View onMyCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(getActivity(), R.layout.fragment_my, null);
		try {

			initView();
			// Shows the last cached level at once. The receiver is registered before queryBattery
			// is called, so an update broadcast sent in answer can reach batteryReceiver.
			updateBattery(ComService.getBatteryVal());
			getActivity().registerReceiver(batteryReceiver,
					new IntentFilter("com.torvalix.ComService.ACTION_BATTERY_CHANGE"));
			ComService.getInstance().queryBattery();
		} catch (Exception e) {
			// Any failure is only logged, and the view is still returned, possibly with some
			// lookups or listeners not set.
			Logger.e("初始化主界面-聊天出现异常.", e);
		}
		return view;
	}

	/**
	 * Must run after view is inflated, because every lookup goes through it; listeners are
	 * attached only once all views are found.
	 */
	private void initView() {
		rl_menu_right = (RelativeLayout) view.findViewById(R.id.rl_menu_right);

		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_sex = (TextView) view.findViewById(R.id.tv_sex);
		tv_age = (TextView) view.findViewById(R.id.tv_age);
		tv_city = (TextView) view.findViewById(R.id.tv_city);
		tv_adress = (TextView) view.findViewById(R.id.tv_address);
		tvBattery = (TextView) view.findViewById(R.id.tvBattery);
		im_touxiang = (ImageView) view.findViewById(R.id.my_touxiang);
		rl_device_control = (RelativeLayout) view.findViewById(R.id.rl_device_control);

		rl_person_info = (RelativeLayout) view.findViewById(R.id.rl_personal_information);
		rl_footprint = (RelativeLayout) view.findViewById(R.id.rl_footprint);
		rl_help = (RelativeLayout) view.findViewById(R.id.rl_help);
		rl_faq = (RelativeLayout) view.findViewById(R.id.rl_faq);
		rl_logout = (RelativeLayout) view.findViewById(R.id.rl_logout);
		btnLog = (Button) view.findViewById(R.id.btnLog);

		progressBarBattery = (ProgressBar) view.findViewById(R.id.progressBarBattery);

		registerListeners();
	}

	private void initdata() {
		// Looks up the views again if they are not set yet, so the text views written below are
		// available.
		if (rl_menu_right == null) {
			initView();
		}
		//判断用户是否登录，登录了再显示个人信息
		if (!StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.USER_UID, ""))) {

			// Runs only when a user uid is stored; with no uid the profile fields keep whatever
			// they last showed.
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(
					getActivity());
			try {
				memberInfo = dbHelper.getMemberInfoByUid(SpUtils.getKeyString(SpUtils.USER_UID,""));
				if (memberInfo != null) {
					// With no nickname the mobile number is shown in its place.
					if (StringUtils.isEmpty(memberInfo.getNickname())) {
						tv_name.setText(memberInfo.getMobile());
					} else {
						tv_name.setText(memberInfo.getNickname());
					}

					if (!StringUtils.isEmpty(memberInfo.getAge())) {
						// An age of "-1", or one equal to the memberinfo_activity_2 text, shows
						// the age label followed by that text; an age such as "25" shows the label
						// followed by "25". An empty age leaves the field as it was.
						if (memberInfo.getAge().equals("-1") || memberInfo.getAge().equals(getString(R.string.memberinfo_activity_2))) {
							tv_age.setText(getString(R.string.age) + getString(R.string.memberinfo_activity_2));
						} else {
							tv_age.setText(getString(R.string.age) + memberInfo.getAge());
						}

					}

					String gender = memberInfo.getGender();
					// A record with no gender leaves gender null, and the comparison below allows
					// for that.
					if (getString(R.string.common_baomi).equals(gender)) {
						gender = getString(R.string.gender) + getString(R.string.common_baomi);
					}
					tv_sex.setText(gender);
					tv_city.setText(memberInfo.getCity());
					tv_adress.setText(memberInfo.getArea());
					// The stored header picture id, with ".png" added, is the file name passed to
					// ImageUtils.
					ImageUtils.getInstance(getActivity()).displayMemberHeaderPic(im_touxiang, memberInfo.getHeaderPic().concat(".png"));

				}

				// Also fires when the member record is missing. It opens the personal-info screen
				// through the same click path a tap would use, once, so coming back from it stays
				// on this page.
				if (flag && !(memberInfo!=null&&!StringUtils.isEmpty(memberInfo.getNickname()))){
					//没有昵称时提示用户去“个人信息”完善昵称
					flag = false;
					onClick(rl_menu_right);
					Toast.makeText(getActivity(), R.string.my_frag_0, Toast.LENGTH_LONG).show();
				}

			} catch (DbException e) {
				// On a database error the assignment above never happens, so memberInfo keeps its
				// earlier value.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes edits made in SettingActivity show up when the user
		// returns here.
		initdata();
	}

	private void registerListeners() {
		rl_person_info.setOnClickListener(this);
		rl_device_control.setOnClickListener(this);
		rl_footprint.setOnClickListener(this);
		rl_help.setOnClickListener(this);
		rl_faq.setOnClickListener(this);
		rl_logout.setOnClickListener(this);
		// Guests get no click listener on the right menu. A direct onClick(rl_menu_right) call
		// from initdata still reaches the guest check in onClick.
		if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)) {
			rl_menu_right.setOnClickListener(this);
		}
		im_touxiang.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Stays null for the avatar, logout, a guest rejection, an unknown id or a missing
		// memberInfo, and then no activity is started at the end.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.my_touxiang: {
				// 游客登录的情况，不允许设置头像
				if (SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)) {

					Toast.makeText(getActivity(), R.string.my_youke_notset, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent();
				i.setClass(getActivity(), LogoSelectActivity.class);

				i.putExtra(LogoSelectActivity.NAV_TITLE, getString(R.string.my_frag_1));
				i.putExtra(LogoSelectActivity.SELECT_LOGO_TYPE, LogoSelectActivity.SELECT_MEMBER_LOGO);
				// The picked logo comes back in onActivityResult under
				// AppConstant.REQUEST_SELECT_LOGO.
				startActivityForResult(i, AppConstant.REQUEST_SELECT_LOGO);
				break;
			}
			case R.id.rl_menu_right:
			case R.id.rl_personal_information:
				if (SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)) {
					Toast.makeText(getActivity(), R.string.my_youke_notset, Toast.LENGTH_SHORT).show();
					return;
				}
				// Each extra is added only when its value is non-empty, so SettingActivity gets
				// just the fields the record has, under the keys nickname, city, area, age, sex
				// and sostel.
				if (memberInfo != null) {
					intent = new Intent(getActivity(), SettingActivity.class);
					if (!StringUtils.isEmpty(memberInfo.getNickname())) {
						intent.putExtra("nickname", memberInfo.getNickname());
					}

					if (!StringUtils.isEmpty(memberInfo.getCity())) {
						intent.putExtra("city", memberInfo.getCity());
					}

					if (!StringUtils.isEmpty(memberInfo.getArea())) {
						intent.putExtra("area", memberInfo.getArea());
					}

					if (!StringUtils.isEmpty(memberInfo.getAge())) {
						intent.putExtra("age", memberInfo.getAge());
					}

					if (!StringUtils.isEmpty(memberInfo.getGender())) {
						intent.putExtra("sex", memberInfo.getGender());

					}

					if (!StringUtils.isEmpty(memberInfo.getSosMobile())) {
						intent.putExtra("sostel", memberInfo.getSosMobile());
					}
				}

				break;
			case R.id.rl_device_control:
				intent = new Intent(getActivity(), DeviceManageActivity.class);
				break;
			case R.id.rl_footprint:
				intent = new Intent(getActivity(), FootPrintActivity.class);

				break;
			case R.id.rl_faq:
				intent = new Intent(getActivity(), FaqActivity.class);
				break;
			case R.id.rl_help:
				intent = new Intent(getActivity(), HelpCenterActivity.class);
				break;
			case R.id.rl_logout:

				showDialog();
				break;
			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}

	}

	private void showDialog() {
		// Without a network connection only a toast is shown, and neither the team check nor the
		// dialog runs.
		if (!isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(), R.string.my_frag_11,Toast.LENGTH_SHORT).show();
		} else {

			try {
				// 首先判断该用户是否已有当前群组，如果有，则告诉用户，不能退出。
				TeamInfoDBHelper teamInfoDbHelper = new TeamInfoDBHelper(getActivity());
				TeamInfoModel currentTeamInfoModel = teamInfoDbHelper.getCurrentTeamInfo(AppConstant.getCurrentUserId());
				// 如果该用户在该手机上已有当前群组，则不允许用户退出登录
				if (currentTeamInfoModel != null) {
					Toast.makeText(getActivity(), R.string.my_frag_10,Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				// If the team lookup fails, the error is printed and the confirmation dialog is
				// still shown.
				e.printStackTrace();
			}

			DialogUtil.showTwoBtn(getActivity(), getString(R.string.my_frag_2), getString(R.string.res_cancel),
					getString(R.string.res_ok),
					new DialogWidget.OnDialogClickListener() {
						@Override
						public void onClick(View v) {

							// Only the right button, labelled res_ok, logs out; the cancel button
							// does nothing here.
							if (v.getId() == R.id.btn_right) {
								LogOut();
							}
						}
					},false);
		}

	}

	/**
	 * 判断网络是否可用
	 * @param context
	 */
	public  boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network; otherwise it
		// returns that network's isAvailable().
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the result code must match, and the data must carry a
		// LogoItem.KEY extra. The logo id is stored in teamHeaderPicStr before changeIcon reads
		// it.
		if (requestCode == AppConstant.REQUEST_SELECT_LOGO && resultCode == AppConstant.RESULTCODE_SELECT_LOGO) {
			if (data != null && data.hasExtra(LogoItem.KEY)) {
				LogoItem selectedTeamLogo = (LogoItem) data.getSerializableExtra(LogoItem.KEY);
				teamHeaderPicStr = selectedTeamLogo.getLogo();
				changeIcon();
			}
		}
	}

	/**
	 * Each task field keeps its last task, so a later call can cancel one that has not started
	 * yet.
	 */
	private LogOutTask logOutTask;
	private ChangeIconTask changeIconTask;
	/**
	 * Logo id picked in LogoSelectActivity. ChangeIconTask and the guest branch of changeIcon both
	 * read it.
	 */
	private String teamHeaderPicStr;

	private void LogOut() {
		// Indeterminate and not cancelable (the last two arguments), so the user waits until
		// LogOutTask finishes.
		pd = ProgressDialog.show(getActivity(), null, getString(R.string.my_frag_3), true,false);
		// Only a task still PENDING is cancelled; one that is running or finished is left alone,
		// and a fresh task is started either way.
		if (logOutTask != null && logOutTask.getStatus() == AsyncTask.Status.PENDING) {
			logOutTask.cancel(true);
		}
		logOutTask = new LogOutTask();
		logOutTask.execute();
	}

	private void changeIcon() {
		if (changeIconTask != null && changeIconTask.getStatus() == AsyncTask.Status.PENDING) {
			changeIconTask.cancel(true);
		}
		//游客登录的情况，只修改本地的成员信息表
		if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false)) {
			changeIconTask = new ChangeIconTask();
			changeIconTask.execute();
		}else{
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(getActivity());
			memberInfo.setHeaderPic(teamHeaderPicStr);
			try {
				dbHelper.updateMember(memberInfo);
			} catch (DbException e) {
				e.printStackTrace();
			}
			ImageUtils.getInstance(getActivity()).displayMemberHeaderPic(im_touxiang, teamHeaderPicStr.concat(".png"));
		}
	}

	// 更换头像任务
	class ChangeIconTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			// Starts as the no-connection code. After a ParserException o keeps this value, so the
			// user sees the no-connection toast. A NoConnectException returns its message, an
			// IOException returns my_frag_4 and any other Throwable returns my_frag_5.
			Object o = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine ne = new NetEngine(getActivity());
				o = ne.getRequest(BaseResult.class, "a", "user_avatar",
						"avatar_id", teamHeaderPicStr, "tel", SpUtils.getKeyString(SpUtils.USER_TEL,""));
			} catch (NoConnectException e) {
				o = e.getMessage();
			} catch (IOException e) {
				o = getString(R.string.my_frag_4);
			} catch (ParserException e) {
			} catch (Throwable e) {
				o = getString(R.string.my_frag_5);
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result gives a generic toast. A String result is compared by identity (==)
			// with the two constants, so the untouched initial code in doInBackground matches the
			// first branch, and any other string is shown as it stands.
			if (result == null) {
				Toast.makeText(getActivity(), R.string.abstract_activity_1,Toast.LENGTH_SHORT).show();
			} else if (result.getClass().equals(String.class)) {
				if ((String) result == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
					Toast.makeText(getActivity(), R.string.abstract_activity_2,Toast.LENGTH_SHORT).show();
				} else if ((String) result == NetUtils.TIME_OUT) {
					Toast.makeText(getActivity(), R.string.abstract_activity_3,Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), (String) result,Toast.LENGTH_SHORT).show();
					Logger.i("错误",(String) result);
				}
			} else {
				// A retCode of "1" counts as success. Any other code shows retDesc, or the generic
				// message when retDesc is blank.
				if (!((BaseResult) result).getRetCode().equals("1")) {
					Toast.makeText(
							getActivity(),
							StringUtils.isBlank(((BaseResult) result).getRetDesc()) ? getString(R.string.abstract_activity_1) : ((BaseResult) result).getRetDesc(),
							Toast.LENGTH_SHORT).show();
				} else {

					MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(
							getActivity());
					// The local row is updated only after the server accepts the change, and only
					// when a member record is loaded.
					if (memberInfo != null) {
						memberInfo.setHeaderPic(teamHeaderPicStr);
					}
					ImageUtils.getInstance(getActivity()).displayMemberHeaderPic(im_touxiang, teamHeaderPicStr.concat(".png"));
					try {
						if (memberInfo != null) {
							dbHelper.updateMember(memberInfo);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	// 退出任务
	class LogOutTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			// Clears the token, the session id, both stored uids and the guest flag. Afterwards
			// initdata finds no uid and shows no member data. The returned true is not read in
			// onPostExecute.
			SpUtils.putKeyString(SpUtils.TOKEN,"");
			SimpleClient.JSESSIONID = null;
			SpUtils.putKeyString(SpUtils.USER_NET_UID,"");
			SpUtils.putKeyString(SpUtils.USER_UID,"");
			SpUtils.putKeyBoolean(SpUtils.IS_YOUKE,false);
			return true;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Dismisses the dialog that LogOut opened before this task ran.
			pd.dismiss();

			Intent intent = new Intent();
			// A Chinese-language system opens LoginActivity; any other language opens
			// LoginEmailActivity.
			if (SystemUtil.isZh(getActivity())) {
				intent.setClass(getActivity(), LoginActivity.class);
			}else{
				intent.setClass(getActivity(), LoginEmailActivity.class);
			}
			startActivity(intent);
		}
	}

	// 显示电量
	private void updateBattery(int percent) {

		try {
			// A negative value, meaning unknown, switches the bar to indeterminate and blanks the
			// text.
			if (percent < 0) {
				progressBarBattery.setIndeterminate(true);
				tvBattery.setText("");
			} else {

				progressBarBattery.setIndeterminate(false);
				tvBattery.setText("" + percent);
				// Levels 0–10 are drawn as secondary progress and higher levels as primary
				// progress. For example, 8 gives progress 0 and secondary 8, while 55 gives
				// progress 55 and secondary 0.
				if (percent <= 10) {
					progressBarBattery.setProgress(0);
					progressBarBattery.setSecondaryProgress(percent);
				} else {
					progressBarBattery.setProgress(percent);
					progressBarBattery.setSecondaryProgress(0);
				}
			}
		}catch(Exception ex){
			// Errors are only logged, for example when the views have not been looked up yet.
			Logger.e("更新电量出错.",ex);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.d("MyFragment onDestroy");
		try {
			// Matches the registration in onMyCreateView. If that registration never happened,
			// unregistering throws, and the error is caught and logged.
			getActivity().unregisterReceiver(this.batteryReceiver);
		}catch(Exception e){
			Logger.e("MyFragment onDestroy error.", e);
		}
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// The broadcast intent's extras are ignored; the level is always read again from
			// ComService.getBatteryVal.
			Logger.d("batteryReceiver onReceive battery=" + ComService.getBatteryVal());
			updateBattery(ComService.getBatteryVal());
		}
	};

}
