/*
 * Logs a user in by phone and password, or as a local guest, then opens MainActivity. A login runs
 * as two chained AsyncTasks: LoginTask clears the old token, requests "user_login" and stores the
 * returned token, then GetUserInfoTask requests "user_info" and mirrors the profile into the local
 * member table through MemberInfoDBHelper before marking that member as current. The guest path
 * skips the network and creates a member whose phone starts with "100", which initData relies on
 * to avoid prefilling guest numbers. SpUtils keys TOKEN, USER_TEL and IS_YOUKE carry the outcome,
 * and onDestroy reads them to decide whether to stop GpsService.
 */
package com.torvalix.xlapp.user.activity;

import android.content.Context;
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
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.exception.ParserException;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.requrest.SimpleClient;
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.net.result.UserInfoResult;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.SystemUtil;
import com.torvalix.xlapp.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class LoginActivity extends AbstractActivity implements View.OnClickListener{

	View view;
	private EditText et_telephone;
	private ImageView cleanphone;
	private EditText set_pwd;
	private ImageView clean_pwd;
	private Button login;
	private TextView forget_pwd,user_register;
	private TextView youke;


	@Override
	public void onMyCreate(Bundle savedInstanceState) {

		// initUI must run first because it assigns the view field that initView searches, and
		// initView must precede registerListeners, which dereferences the widgets it sets.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = initUI(inflater,null);
		setContentView(v);
		initView();
		registerListeners();
		fetchIntent();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	public View initUI(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.activity_login, container, false);
		return view;
	}

	public void initView() {
		et_telephone = (EditText) view.findViewById(R.id.et_telephone);
		cleanphone = (ImageView) view.findViewById(R.id.cleanPhone);
		set_pwd = (EditText) view.findViewById(R.id.set_pwd);
		clean_pwd = (ImageView) view.findViewById(R.id.clean_pwd);
		login = (Button) view.findViewById(R.id.login);
		user_register = (TextView) view.findViewById(R.id.user_register);
		forget_pwd = (TextView) view.findViewById(R.id.forget_pwd);
		youke = (TextView) view.findViewById(R.id.youke);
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
		
		// Each watcher shows its clear icon only while the field holds at least one character.
		set_pwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (set_pwd.length() > 0) {
					clean_pwd.setVisibility(View.VISIBLE);
				} else {
					clean_pwd.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		
		et_telephone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (et_telephone.length() > 0) {
					cleanphone.setVisibility(View.VISIBLE);
				} else {
					cleanphone.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
	}

	/**
	 * Runs from onResume, so the phone field is refilled on every return; a stored number of five
	 * characters or fewer, or one starting with "100" (a guest number such as "10005201230"), is
	 * not shown.
	 */
	public void initData() {
		if (!StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.USER_TEL, ""))) {
			String tel = SpUtils.getKeyString(SpUtils.USER_TEL, "");
			if(tel.length()>5&&!"100".equals(tel.substring(0, 3))){
				et_telephone.setText(tel);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cleanPhone:
			et_telephone.setText("");
			break;
		case R.id.clean_pwd:
			set_pwd.setText("");
			break;
			
		// Checks run in order and stop at the first failure: empty phone, fewer than 11
		// characters, a first two digits outside 13 to 19, then empty password. For example
		// "12345678901" passes the length check but fails the prefix check; a number longer than
		// 11 digits is not rejected here.
		case R.id.login:
			if (TextUtils.isEmpty(et_telephone.getText().toString())) {
				Toast.makeText(getApplicationContext(), R.string.findpwd_acivity_2,
						Toast.LENGTH_SHORT).show();
				
			}else if (et_telephone.getText().length()<11) {
				Toast.makeText(getApplicationContext(), R.string.login_activity_6,
						Toast.LENGTH_SHORT).show();
				
			}else if(!et_telephone.getText().toString().startsWith("13")&&!et_telephone.getText().toString().startsWith("14")&&!et_telephone.getText().toString().startsWith("15")&&!et_telephone.getText().toString().startsWith("16")&&!et_telephone.getText().toString().startsWith("17")&&!et_telephone.getText().toString().startsWith("18")&&!et_telephone.getText().toString().startsWith("19")){
				Toast.makeText(getApplicationContext(), R.string.login_activity_6,
						Toast.LENGTH_SHORT).show();
			
			}else if (TextUtils.isEmpty(set_pwd.getText().toString())) {
				Toast.makeText(getApplicationContext(), R.string.login_activity_7,Toast.LENGTH_SHORT).show();
			} else {
				//登录操作
				LoginByTelPwd();
			}
			break;
		case R.id.forget_pwd:
			Intent pwd = new Intent(getApplicationContext(),FindPwdActivity.class);
			startActivity(pwd);
			break;
		case R.id.user_register://注册
			Intent register=new Intent();

			// Chinese-locale users get the phone registration screen, others the email one.
			if(SystemUtil.isZh(this)){
				register.setClass(LoginActivity.this, RegisterActivity.class);
			}else{
				register.setClass(LoginActivity.this, RegisterEmailActivity.class);
			}
			startActivity(register);
			break;
		case R.id.youke: //游客创建临时数据
			creartYoukeInfo();
			break;
		}

	}
	
	public void fetchIntent() {
		
	}
	/**
	 * 用户登录接口
	 */
	private void LoginByTelPwd() {
		showLoading(getString(R.string.login_activity_8));
		// Only a task that has not started yet is cancelled; one already running is left to finish
		// alongside the new one.
		if (loginTask != null && loginTask.getStatus() == AsyncTask.Status.PENDING) {
			loginTask.cancel(true);
		}
		loginTask = new LoginTask();
		loginTask.execute();
	}
	private LoginTask loginTask;

	class LoginTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			// Starts as the no-connection code, so a ParserException or any other Throwable
			// returns that code; only NoConnectException and IOException replace it.
			Object o = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				// 设置token为空
				SpUtils.putKeyString(SpUtils.TOKEN,"");
				SimpleClient.JSESSIONID = null;
				com.orhanobut.logger.Logger.t("JSESSIONID").d("NULL");
				NetEngine ne = new NetEngine(mContext);
				// Sends action "user_login" with the trimmed password and phone as query pairs.
				o = ne.getRequest(CommonResult.class, "a",
						"user_login","pwd", set_pwd.getText().toString().trim(),"tel" ,et_telephone.getText().toString().trim());
			} catch (NoConnectException e) {
				o = e.getMessage();
			} catch (IOException e) {
				o = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// 返回true表示请求失败；返回false表示请求成功
			if (handlerReqFilter(result)) {
				closeLoadingDialog();
				return;
			}
			// Token and phone are saved before the profile request, so they persist even if that
			// second request fails.
			SpUtils.putKeyBoolean(SpUtils.IS_YOUKE, false);//非游客登录
			CommonResult re = (CommonResult) result;
			SpUtils.putKeyString(SpUtils.TOKEN, re.getRetValue().getToken());
			SpUtils.putKeyString(SpUtils.USER_TEL, et_telephone.getText().toString().trim());
			getUserInfo();

		}

	}

	private void getUserInfo(){
		if(getUserInfoTask != null
				&& getUserInfoTask.getStatus() == AsyncTask.Status.PENDING){
			getUserInfoTask.cancel(true);
		}
		getUserInfoTask = new GetUserInfoTask();
		getUserInfoTask.execute();
	}

	private GetUserInfoTask getUserInfoTask;
	class GetUserInfoTask extends AsyncTask<Void,Void,Object> {

		@Override
		protected Object doInBackground(Void... params) {
			Object o = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine ne = new NetEngine(mContext);
				o = ne.getRequest(UserInfoResult.class, "a",
						"user_info", "tel", et_telephone.getText().toString().trim());

			}catch (NoConnectException e) {
				o = e.getMessage();
			} catch (IOException e) {
				o = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Closed before the failure check so the dialog disappears on both outcomes.
			closeLoadingDialog();
			// 返回true表示请求失败；返回false表示请求成功
			if (handlerReqFilter(result)) {
				return;
			}
			UserInfoResult userInfoResult = (UserInfoResult) result;
			SpUtils.putKeyString(SpUtils.USER_NET_UID,userInfoResult.getRetValue().getId()); //存入网络的user_id
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(mContext);
			try {
				String uid;
				String mobile = userInfoResult.getRetValue().getUser_tel();
				// USER_TEL is overwritten with the phone the server reports, replacing the typed
				// one stored by LoginTask.
				SpUtils.putKeyString(SpUtils.USER_TEL,mobile);
				String sex = getSex(userInfoResult.getRetValue().getSex());
				// Members are matched by mobile number: a new row is created when none exists,
				// otherwise the existing row is updated in place, and either way its uid becomes
				// the current user.
				if(!dbHelper.isExistInMembers(mobile)){//如果本地member表中不存在
					uid = dbHelper.createMember(userInfoResult.getRetValue().getUser_nicename(),userInfoResult.getRetValue().getAvatar()==null?null:
								userInfoResult.getRetValue().getAvatar(), sex,userInfoResult.getRetValue().getAge(),
								userInfoResult.getRetValue().getCity(),userInfoResult.getRetValue().getArea(),userInfoResult.getRetValue().getUser_tel(),
								userInfoResult.getRetValue().getUser_sos_tel()); //注册账号
				}else{ //本地数据库中已存在该用户，只更改
					MemberInfoModel model = dbHelper.getMemberInfoByMobile(mobile);
					model.setAge(userInfoResult.getRetValue().getAge());
					model.setArea(userInfoResult.getRetValue().getArea());
					model.setCity(userInfoResult.getRetValue().getCity());
					model.setGender(sex);
					model.setHeaderPic(userInfoResult.getRetValue().getAvatar()==null?null:userInfoResult.getRetValue().getAvatar());
					model.setMobile(userInfoResult.getRetValue().getUser_tel());
					model.setSosMobile(userInfoResult.getRetValue().getUser_sos_tel());
					model.setNickname(userInfoResult.getRetValue().getUser_nicename());
					dbHelper.updateMember(model);
					uid = model.getUid();
				}
				AppConstant.setCurrentUserId(uid); //存入当前登录用户Id
				dbHelper.setCurrentLoginUser(userInfoResult.getRetValue().getUser_tel());//存入当前登录的手机号码
			} catch (DbException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(LoginActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Maps the server's code to a label: "1" to common_nan, "2" to common_nv, and anything else,
	 * null included, to common_baomi.
	 */
	public String getSex (String sex){
		String str;
		if("1".equals(sex)){
			str = getString(R.string.common_nan);
		}else if("2".equals(sex)){
			str = getString(R.string.common_nv);
		}else{
			str = getString(R.string.common_baomi);
		}
		return str;
	}
	/**
	 * A guest gets a name of common_youke plus the time, and a phone of "100" followed by
	 * MMDDHHMM, with age "-1" and avatar "00"; IS_YOUKE true keeps onDestroy from stopping
	 * GpsService.
	 */
	private void creartYoukeInfo(){
		try {
			MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(mContext);
			String name = getString(R.string.common_youke)+ TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_HHMM);
			String tel = "100" + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_MMDDHHMM);
			String  uid = dbHelper.createMember(name,"00", getString(R.string.common_baomi), "-1", null,null,tel, null); //注册账号

			AppConstant.setCurrentUserId(uid); //存入当前登录用户Id
			SpUtils.putKeyString(SpUtils.USER_TEL,tel);//手机卡是100开头的代表游客登录
			dbHelper.setCurrentLoginUser(tel);//存入当前登录的手机号码
			SpUtils.putKeyBoolean(SpUtils.IS_YOUKE,true); //游客登录

			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// GpsService is stopped only for a non-guest with no stored token, which includes leaving
		// after a failed login attempt because LoginTask clears the token first.
		if (!SpUtils.getKeyBoolean(SpUtils.IS_YOUKE,false)
				&&StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.TOKEN,""))){
			Intent sintent = new Intent();
			sintent.setClass(this,GpsService.class);
			stopService(sintent);
			Logger.d("停止GpsService服务！！！！");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume here pairs with the pause in onPause.
		MobclickAgent.onResume(this);
		initData();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
