/*
 * Resets an account password through an emailed verification code. The address typed into
 * mTelephone (prefilled from the stored USER_TEL value) is sent by GetCodeTask, which also starts
 * a 60-second countdown on the send button; processLogin then checks the code and both password
 * fields and, if they pass, runs GetNewPwdTask. Both tasks hand their result to handlerReqFilter,
 * which shows any error toast and returns false only for retCode "1". The flag field blocks a
 * second code request until the first one has come back.
 */
package com.torvalix.xlapp.user.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.exception.ParserException;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class FindPwdEmailActivity extends AbstractActivity implements
		View.OnClickListener {
	private EditText mTelephone, mValidateCode, mNewPwd, mNewPwd2;
	private GetCodeTask getCodeTask;
	private ImageView clean_phone, clean_new_pwd, clean_new_pwd2;
	private Button send_code, use_new_pwd;
	View view;
	/**
	 * Read from the "form" intent extra; 1 switches the title and locks the email field against
	 * editing.
	 */
	int form = 0;
	/**
	 * Set to false while a code request is in flight and back to true when it completes, so repeat
	 * taps on the send button are ignored.
	 */
	boolean flag = true;
	/**
	 * Created anew on each code request; the tasks' result handler finishes and cancels it to
	 * re-enable the send button early.
	 */
	private CountDownTimer timer = null;

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_findpwd_email);

		initView();
		registerListeners();
		initData();
	}

	private TextView actionBarTitle;

	public void initView() {

		form = getIntent().getIntExtra("form", 0);
		mTelephone = (EditText) findViewById(R.id.et_telephone);
		mValidateCode = (EditText) findViewById(R.id.et_validate_code);
		mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		mNewPwd2 = (EditText) findViewById(R.id.et_new_pwd2);

		clean_phone = (ImageView) findViewById(R.id.clean_Phone);
		clean_new_pwd = (ImageView) findViewById(R.id.clean_new_pwd);
		clean_new_pwd2 = (ImageView) findViewById(R.id.clean_new_pwd2);

		send_code = (Button) findViewById(R.id.btn_send_code);
		use_new_pwd = (Button) findViewById(R.id.use_new_pwd);

		CustomNavBar titleBar = (CustomNavBar) findViewById(R.id.titleBar);
		actionBarTitle = titleBar.getTextView(CustomNavBar.ClickType_CENTER_TEXT);
		if (form == 1) {
			actionBarTitle.setText(getString(R.string.findpwd_acivity_0));
			// With form 1 the email comes only from the stored value in initData.
			mTelephone.setFocusable(false);
			mTelephone.setFocusableInTouchMode(false);
		} else {
			actionBarTitle.setText(getString(R.string.findpwd_acivity_1));
		}

	}

	public void registerListeners() {
		clean_phone.setOnClickListener(this);
		clean_new_pwd.setOnClickListener(this);
		clean_new_pwd2.setOnClickListener(this);
		send_code.setOnClickListener(this);
		use_new_pwd.setOnClickListener(this);

		mTelephone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each watcher shows its clear icon only while the field it belongs to holds text.
				if (mTelephone.length() > 0) {
					clean_phone.setVisibility(View.VISIBLE);
				} else {
					clean_phone.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mNewPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mNewPwd.length() > 0) {
					clean_new_pwd.setVisibility(View.VISIBLE);
				} else {
					clean_new_pwd.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mNewPwd2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mNewPwd2.length() > 0) {
					clean_new_pwd2.setVisibility(View.VISIBLE);
				} else {
					clean_new_pwd2.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void fetchIntent() {

	}

	public void initData() {
		if (!StringUtils
				.isEmpty(SpUtils.getKeyString(SpUtils.USER_TEL, ""))) {
			mTelephone.setText(SpUtils.getKeyString(SpUtils.USER_TEL, ""));
			// With form 1 the field can't be edited, so its clear icon is hidden even though text
			// was filled in.
			if (form == 1) {
				clean_phone.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clean_Phone:
			mTelephone.setText("");
			break;
		case R.id.btn_send_code:
			String telephonestr = mTelephone.getText().toString();
			if (StringUtils.isEmpty(telephonestr)) {
				showToastMsg(getString(R.string.email_not_null));
				return;
			}

			// The empty case already returned above, so in practice only flag decides whether a
			// request is sent.
			if (!StringUtils.isEmpty(telephonestr) && flag) {
				countDownTime();
				GetCodeByPhone();
				flag = false;
			}

			break;
		case R.id.clean_new_pwd:
			mNewPwd.setText("");
			break;
		case R.id.clean_new_pwd2:
			mNewPwd2.setText("");
			break;

		case R.id.use_new_pwd:
			processLogin();
			break;
		default:
			break;
		}

	}

	private void countDownTime() {
		try {
			// Ticks every second for 60 seconds; a tick with 59000 ms left shows 59 followed by
			// the findpwd_acivity_5 suffix. onFinish restores the label and makes the button
			// clickable again.
			timer = new CountDownTimer(60000, 1000) {
				public void onTick(long millisUntilFinished) {
					send_code.setClickable(false);
					send_code.setFocusable(false);
					send_code.setText(millisUntilFinished / 1000
							+ getString(R.string.findpwd_acivity_5));
				}

				public void onFinish() {
					send_code.setText(R.string.findpwd_acivity_4);
					send_code.setClickable(true);
					send_code.setFocusable(true);

				}
			};
			timer.start();
		} catch (Exception e) {

		}
	}

	private void processLogin() {

		String telephon = mTelephone.getText().toString().trim();
		String validatecode = mValidateCode.getText().toString();
		String newpwd = mNewPwd.getText().toString();
		String newpwd2 = mNewPwd2.getText().toString();
		// The pattern alone also enforces 6–16 characters. The separate length test earlier in the
		// chain only picks a different message: "abc12" fails on length (findpwd_acivity_7), while
		// "abc12!" passes length and then fails the pattern (findpwd_acivity_8).
		boolean passwordReg = newpwd.matches("^[0-9a-zA-Z]{6,16}$");

		// Checks run in a fixed order and only the first failure is shown: empty email, empty
		// code, email format, length, allowed characters, and finally whether the two entries
		// match.
		if (StringUtils.isEmpty(telephon)) {
			showToastMsg(getString(R.string.email_not_null));
		} else if (StringUtils.isEmpty(validatecode)) {
			showToastMsg(getString(R.string.findpwd_acivity_6));
		} else if (!StringUtils.isEmail(telephon)) {
			showToastMsg(getString(R.string.email_address_error));
		} else if (newpwd.length() < 6 || newpwd.length() > 16) {
			showToastMsg(getString(R.string.findpwd_acivity_7));
		} else if (!passwordReg) {
			showToastMsg(getString(R.string.findpwd_acivity_8));
		} else if (!newpwd.equals(newpwd2)) {
			showToastMsg(getString(R.string.findpwd_acivity_9));
		} else {
			GetNewPWD();
		}
	}

	private GetNewPwdTask getNewPwdTask;

	private void GetCodeByPhone() {
		// An earlier task is cancelled only if it has not started yet. A running or finished task
		// is left alone.
		if (getCodeTask != null
				&& getCodeTask.getStatus() == AsyncTask.Status.PENDING) {
			getCodeTask.cancel(true);
		}
		getCodeTask = new GetCodeTask();
		getCodeTask.execute();
	}

	private void GetNewPWD() {
		// The loading dialog opened here is closed in GetNewPwdTask.onPostExecute.
		showLoading(getString(R.string.findpwd_acivity_11));
		if (getNewPwdTask != null
				&& getNewPwdTask.getStatus() == AsyncTask.Status.PENDING) {
			getNewPwdTask.cancel(true);
		}
		getNewPwdTask = new GetNewPwdTask();
		getNewPwdTask.execute();
	}

	@Override
	public boolean handlerReqFilter(Object result) {
		if (result == null) {
			showToastMsg(getString(R.string.abstract_activity_1));
			return true;
		}
		if (result.getClass().equals(String.class)) {
			if (((String) result) == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
				showToastMsg(getString(R.string.abstract_activity_2));
			} else if (((String) result) == NetUtils.TIME_OUT) {
				showToastMsg(getString(R.string.abstract_activity_3));
			} else {
				showToastMsg((String) result);
			}

			return true;
		} else {

			BaseResult br = (BaseResult) result;
			if (br.getRetCode().equals("1")) {
				return false;
			} else if (br.getRetCode().equals("0")) {
				showToastMsg(getString(R.string.user_not_exist));
				return true;
			} else if (br.getRetCode().equals("2")) {
				showToastMsg(getString(R.string.email_code_error));
				return true;
			} else if (br.getRetCode().equals("3")) {
				showToastMsg(getString(R.string.change_failed));
				return true;
			} else {
				showToastMsg(StringUtils.isBlank(((BaseResult) result)
						.getRetDesc()) ? getString(R.string.abstract_activity_4)
						: ((BaseResult) result).getRetDesc());
				return true;
			}
		}
	}

	/**
	 * 获取验证码
	 */
	class GetCodeTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {

			Object response = null;
			// Preset so that a ParserException or any other Throwable, which leave response
			// untouched, reaches handlerReqFilter as the no-connection code.
			response = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine netRequest = new NetEngine(mContext);
				// Sends the action user_email_verif with the trimmed email text under user_email.
				response = netRequest
						.getRequest(
								CommonResult.class,
								"a",
								"user_email_verif",
								"user_email",
								mTelephone
										.getText()
										.toString()
										.trim()
				);

			} catch (NoConnectException e) {
				response = e.getMessage();
			} catch (IOException e) {
				response = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// On failure the timer is finished and cancelled at once, so the button can be used
			// again. On success the countdown keeps running and the button stays locked until it
			// ends.
			if (handlerReqFilter(result)) {
				flag = true;
				timer.onFinish();
				timer.cancel();
			} else {
				showToastMsg(getString(R.string.findpwd_acivity_10));
				flag = true;
			}
		}
	}

	/**
	 * 重置密码
	 */
	class GetNewPwdTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			Object response = null;
			// As in GetCodeTask, parse errors and other throwables leave this preset no-connection
			// code as the result.
			response = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
			try {
				NetEngine netRequest = new NetEngine(mContext);
				// Sends the code, the new password and the email, all trimmed. Trimming does not
				// change a password that already passed the alphanumeric pattern.
				response = netRequest
						.getRequest(
								CommonResult.class,
								"a",
								"user_email_pass_change",
								"verifcode",
								mValidateCode.getText().toString().trim(),
								"user_pass",
								mNewPwd.getText().toString().trim(),
								"user_email",
								mTelephone
										.getText()
										.toString()
										.trim()
				);

			} catch (NoConnectException e) {
				response = e.getMessage();
			} catch (IOException e) {
				response = NetUtils.TIME_OUT;
			} catch (ParserException e) {
			} catch (Throwable e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			closeLoadingDialog();

			// A successful reset leads to the email login screen, and this screen is finished so
			// Back doesn't return to it.
			if (!handlerReqFilter(result)) {
				showToastMsg(getString(R.string.findpwd_acivity_12));

				Intent intent = new Intent(FindPwdEmailActivity.this,
						LoginEmailActivity.class);
				startActivity(intent);
				finish();

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
