/*
 * Email login screen. It checks the email and password fields, then runs LoginTask on a background
 * thread to get a token. On success it runs GetUserInfoTask to fetch the profile, saves the
 * profile into the local member database and opens MainActivity. A guest button skips the server
 * and creates a local member whose stored number starts with "100". Both flows share state through
 * SpUtils keys (USER_TEL, TOKEN, IS_YOUKE). The login must write USER_TEL before the user-info
 * result is handled, because that handler reads it.
 */
package com.torvalix.xlapp.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.exception.ParserException;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.net.result.UserInfoResult;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 *
 * @Description: 登陆
 */
public class LoginEmailActivity extends AbstractActivity implements View.OnClickListener {
	/** UI **/
	private EditText et_telephone;
	private ImageView cleanphone;
	private EditText set_pwd;
	private ImageView clean_pwd;
	private Button login;
	private TextView user_register;
	private TextView youke;
	private TextView forget_pwd;
	View view;

	/**
	 * These fields are kept so that a task which has not started yet can be cancelled before a new
	 * one replaces it.
	 */
	private LoginTask loginTask;
	private GetUserInfoTask getUserInfoTask;

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		// The order matters: initUI sets the view field, initView finds the widgets through that
		// field, and registerListeners needs those widgets to be non-null.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = initUI(inflater, null);
		this.setContentView(v);
		initView();
		registerListeners();
		fetchIntent();

	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	public View initUI(LayoutInflater inflater, ViewGroup container) {
		// The container is null and attachToRoot is false, so the inflated tree is returned
		// unattached and then set as the content view.
		view = inflater.inflate(R.layout.activity_login_email, container, false);// 关联布局
		return view;
	}

	public void initView() {
		/** UI start **/
		et_telephone = (EditText) view.findViewById(R.id.et_telephone);
		cleanphone = (ImageView)view.findViewById(R.id.cleanPhone);
		set_pwd = (EditText) view.findViewById(R.id.set_pwd);
		clean_pwd =(ImageView) view.findViewById(R.id.clean_pwd);
		login = (Button) view.findViewById(R.id.login);
		user_register = (TextView) view.findViewById(R.id.user_register);
		forget_pwd = (TextView) view.findViewById(R.id.forget_pwd);
		youke = (TextView)view.findViewById(R.id.youke);
		/** UI end **/
	}

	public void registerListeners() {
		et_telephone.setOnClickListener(this);
		cleanphone.setOnClickListener(this);
		set_pwd.setOnClickListener(this);
		clean_pwd.setOnClickListener(this);
		login.setOnClickListener(this);
		user_register.setOnClickListener(this);
		forget_pwd.setOnClickListener(this);
		youke.setOnClickListener(this);
		// The clear icon is visible only while the field has text: typing the first character
		// shows it, and deleting the last character hides it.
		set_pwd.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(set_pwd.length()>0){
						clean_pwd.setVisibility(View.VISIBLE);
					} else {
						clean_pwd.setVisibility(View.GONE);
					}
				}

				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after){

				}

				@Override
				public void afterTextChanged (Editable s){

				}
			});
		et_telephone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(et_telephone.length()>0){
					cleanphone.setVisibility(View.VISIBLE);
				} else {
					cleanphone.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after){

			}

			@Override
			public void afterTextChanged (Editable s){

			}
		});
	}

	public void initData() {
		// This pre-fills the email field from the stored USER_TEL. It runs from onResume, so the
		// field is refreshed each time the screen returns.
		if(!StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.USER_TEL, ""))){
			String tel = SpUtils.getKeyString(SpUtils.USER_TEL, "");
			//判断是该用户不是游客登录状态
			if(tel.length()>5 && !"100".equals(tel.substring(0,3))){
				et_telephone.setText(tel);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.cleanPhone:
				et_telephone.setText("");
				break;
			case R.id.clean_pwd:
				set_pwd.setText("");
				break;
			case R.id.login:
				// The checks run in order: empty email, then email format, then empty password.
				// LoginByTelPwd starts only when all three pass.
				if(TextUtils.isEmpty(et_telephone.getText().toString())){
					Toast.makeText(getApplicationContext(), R.string.email_not_null, Toast.LENGTH_SHORT).show();
				} else if (!StringUtils.isEmail(et_telephone.getText().toString())) {
					showToastMsg(getString(R.string.email_address_error));
				} else if (TextUtils.isEmpty(set_pwd.getText().toString())) {
					Toast.makeText(getApplicationContext(), R.string.login_activity_7, Toast.LENGTH_SHORT).show();
				} else {
					LoginByTelPwd();
				}
				break;
			case R.id.user_register:
				Intent intent = new Intent();
				intent.setClass(this, RegisterEmailActivity.class);
				startActivity(intent);
				break;
			case R.id.forget_pwd:
				Intent intentpwd = new Intent(getApplicationContext(), FindPwdEmailActivity.class);
				startActivity(intentpwd);
				break;
			case R.id.youke:
				creartYoukeInfo();
				break;
		}
	}

	public void fetchIntent() {
	}

	private void LoginByTelPwd() {
		showLoading(getString(R.string.login_activity_8));
		// Only a task that has not started is cancelled. A running or finished task is left to
		// complete.
		if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.PENDING) {
			loginTask.cancel(true);
		}
		loginTask = new LoginTask();
		loginTask.execute();
	}

	private void getUserInfo() {
		if (getUserInfoTask != null && getUserInfoTask.getStatus() == AsyncTask.Status.PENDING) {
			getUserInfoTask.cancel(true);
		}
		getUserInfoTask = new GetUserInfoTask();
		getUserInfoTask.execute();
	}

	/**
	 * @param result
	 * @return true 表示有错误
	 */
	@Override
	public boolean handlerReqFilter(Object result) {
		// Returns true for any error after showing a toast. It returns false only for a BaseResult
		// whose retCode is "1". The strings are compared with ==, so they match only the exact
		// constant instances the tasks return. Any other string, such as an exception message, is
		// shown as it is.
		if (result == null) {
			showToastMsg(getString(R.string.abstract_activity_1));
			return true;
		} else if (result.getClass().equals(String.class)) {
			if ((String) result == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
				showToastMsg(getString(R.string.abstract_activity_2));
			} else if ((String) result == NetUtils.TIME_OUT) {
				showToastMsg(getString(R.string.abstract_activity_3));
			} else {
				showToastMsg((String) result);
			}
			return true;
		} else {
			BaseResult baseResult = (BaseResult) result;
			// Codes "2" to "5" each map to a fixed message. Any other code shows retDesc, or the
			// generic abstract_activity_4 text when retDesc is blank.
			if (baseResult.getRetCode().equals("1")) {
				return false;
			} else if (baseResult.getRetCode().equals("2")) {
				showToastMsg(getString(R.string.login_try_again));
				return true;
			} else if (baseResult.getRetCode().equals("3")) {
				showToastMsg(getString(R.string.login_incorrect));
				return true;
			} else if (baseResult.getRetCode().equals("4")) {
				showToastMsg(getString(R.string.login_not_exist));
				return true;
			} else if (baseResult.getRetCode().equals("5")) {
				showToastMsg(getString(R.string.login_disabled));
				return true;
			} else {
				showToastMsg(StringUtils.isBlank(((BaseResult) result).getRetDesc()) ? getString(R.string.abstract_activity_4) :
						((BaseResult) result).getRetDesc());
				return true;
			}
		}
	}

	public String getSex(String sex) {
		// "1" gives common_nan and "2" gives common_nv. Anything else, null included, gives
		// common_baomi.
		return "1".equals(sex) ? getString(R.string.common_nan) : "2".equals(sex) ? getString(R.string.common_nv) :
				getString(R.string.common_baomi);
	}

	/**
	 * 创建游客信息
	 */
	private void creartYoukeInfo() {
		// Makes a purely local guest: no server call is made and no token is stored. The new uid
		// becomes the current user, USER_TEL and the current login user are set to the generated
		// number, and IS_YOUKE is set true before MainActivity opens. If DbException is thrown,
		// the stack trace is printed and the screen stays open.
		try {
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(mContext);
			String nickname = getString(R.string.common_youke) + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_HHMM);
			// The "100" prefix is how initData later tells a guest number apart from a real login.
			String mobile = "100" + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_MMDDHHMM);
			String uid = dbHelper.createMember(nickname,
					"00", getString(R.string.common_baomi),
					"-1", null,
					null, mobile,
					null);

			AppConstant.setCurrentUserId(uid);
			SpUtils.putKeyString(SpUtils.USER_TEL, mobile);
			dbHelper.setCurrentLoginUser(mobile);
			SpUtils.putKeyBoolean(SpUtils.IS_YOUKE, true);
			Intent i = new Intent(LoginEmailActivity.this, MainActivity.class);
			startActivity(i);
			finish();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		//既非游客也未登录时，退出关闭定位服务
		if(!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE, false) && StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.TOKEN, ""))){
			Intent sintent = new Intent();
			sintent.setClass(this, GpsService.class);
			stopService(sintent);
			LogUtils.d("停止GpsService服务！！！！");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		initData();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class GetUserInfoTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			// The default is the no-connection constant. A ParserException or other Throwable from
			// getRequest leaves obj unchanged, so handlerReqFilter reports it as no connection.
			Object obj = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine engine = new NetEngine(mContext);
				obj = engine.getRequest(UserInfoResult.class,
						"a", "user_info",
						"tel", et_telephone.getText().toString().trim());
			} catch (NoConnectException e) {
				obj = e.getMessage();
			} catch (IOException e) {
				obj = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// This closes the loading dialog that LoginByTelPwd opened. LoginTask leaves the
			// dialog open on success so that it covers both requests.
			closeLoadingDialog();
			if (!handlerReqFilter(result)) {
				UserInfoResult userInfoResult = (UserInfoResult) result;
				// The server-side user id is stored separately from the local uid.
				SpUtils.putKeyString(SpUtils.USER_NET_UID, userInfoResult.getRetValue().getId());
				MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(mContext);
				try {
					// USER_TEL was written by LoginTask just before this task started, so it holds
					// the trimmed login email. That value overwrites user_tel in the response, so
					// the local record is keyed by the login email and not by the server's value.
					String mobile = SpUtils.getKeyString(SpUtils.USER_TEL, "");
					userInfoResult.getRetValue().setUser_tel(mobile);
					String sex = getSex(userInfoResult.getRetValue().getSex());
					String uid = "";
					// A member is created when none exists for this key. Otherwise the existing
					// record is updated in place and keeps its uid. Either way, uid ends up as the
					// current user id.
					if (!dbHelper.isExistInMembers(mobile)) {
						uid = dbHelper.createMember(userInfoResult.getRetValue().getUser_nicename(),
								userInfoResult.getRetValue().getAvatar() == null ? null :
										userInfoResult.getRetValue().getAvatar(),
								sex,
								userInfoResult.getRetValue().getAge(),
								userInfoResult.getRetValue().getCity(),
								userInfoResult.getRetValue().getArea(),
								userInfoResult.getRetValue().getUser_tel(),
								userInfoResult.getRetValue().getUser_sos_tel());
					} else {
						MemberInfoModel model = dbHelper.getMemberInfoByMobile(mobile);
						model.setAge(userInfoResult.getRetValue().getAge());
						model.setArea(userInfoResult.getRetValue().getArea());
						model.setCity(userInfoResult.getRetValue().getCity());
						model.setGender(sex);
						model.setHeaderPic(userInfoResult.getRetValue().getAvatar() == null ? null :
								userInfoResult.getRetValue().getAvatar());
						model.setMobile(userInfoResult.getRetValue().getUser_tel());
						model.setSosMobile(userInfoResult.getRetValue().getUser_sos_tel());
						model.setNickname(userInfoResult.getRetValue().getUser_nicename());
						dbHelper.updateMember(model);
						uid = model.getUid();
					}
					AppConstant.setCurrentUserId(uid);
					dbHelper.setCurrentLoginUser(userInfoResult.getRetValue().getUser_tel());
				} catch (DbException e) {
					e.printStackTrace();
				}
				// MainActivity is opened even when a DbException was caught above, so the local
				// member record may not have been saved.
				Intent i = new Intent(LoginEmailActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

	/**
	 * 登陆获取token
	 */
	class LoginTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			// Same default and exception handling as GetUserInfoTask, so handlerReqFilter treats
			// both results the same way.
			Object obj = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine engine = new NetEngine(mContext);
				obj = engine.getRequest(CommonResult.class,
						"a", "user_email_login",
						"user_pass", set_pwd.getText().toString().trim(),
						"user_email",et_telephone.getText().toString().trim());
			} catch (NoConnectException e) {
				obj = e.getMessage();
			} catch (IOException e) {
				obj = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return obj;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// On error the dialog is closed and the user can retry. On success it stays up while
			// the profile loads.
			if (handlerReqFilter(result)) {
				closeLoadingDialog();
			} else {
				// Guest mode is cleared and the token and trimmed email are saved before
				// getUserInfo runs. GetUserInfoTask.onPostExecute reads USER_TEL, and onDestroy
				// checks TOKEN and IS_YOUKE.
				SpUtils.putKeyBoolean(SpUtils.IS_YOUKE, false);
				SpUtils.putKeyString(SpUtils.TOKEN, ((CommonResult) result).getRetValue().getToken());
				SpUtils.putKeyString(SpUtils.USER_TEL, et_telephone.getText().toString().trim());
				LogUtils.d("tel=" + SpUtils.getKeyString(SpUtils.USER_TEL, ""));
				getUserInfo();
			}
		}
	}
}
