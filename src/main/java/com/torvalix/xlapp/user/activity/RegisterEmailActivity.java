/*
 * Registers a user by email address and password. The register button requires a present,
 * well-formed email and a 6 to 16 character password that matches the confirmation, then sends
 * only the email and trimmed password in RegiseterTask behind a loading dialog. The code button
 * keeps the phone-number checks and the 60-second countdown, and its GetCodeTask sends the field
 * text under the tel key. Results from both tasks pass through the handlerReqFilter override in
 * this class, which turns error markers and server return codes into messages and a true or false
 * answer.
 */
package com.torvalix.xlapp.user.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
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
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class RegisterEmailActivity extends AbstractActivity implements View.OnClickListener {
    /**
     * 用户名
     */
    private EditText mUsername;

    /**
     * 验证码
     */
    private EditText setcode;

    /**
     * 获取验证码
     */
    private Button get_code;

    /**
     * 设置密码
     */
    private EditText set_pwd;

    /**
     * 再次确认密码
     */
    private EditText set_pwd2;

    /**
     * 注册按钮
     */
    private Button register;

    /**
     * 条款信息
     */
    private TextView argument;

    /**
     * 清除手机号码
     */
    private ImageView cleanPhone;
    /**
     * 清除密码
     */
    private ImageView pwd_cleanPhone;
    /**
     * 清除再次输入密码
     */
    private ImageView pwd_cleanPhone2;
    View view;

    /**
     * Raised before a code request starts and lowered in GetCodeTask.onPostExecute. While it is
     * raised, code-button taps are ignored whatever the countdown shows.
     */
    boolean flag = false;
    /**
     * Replaced by countDownTime on every code request. GetCodeTask stops it early when the filter
     * returns true.
     */
    private CountDownTimer timer = null;

    /**
     * The layout must be set before initView looks up its views and registerListeners wires them.
     */
    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_email);

        initView();
        registerListeners();
    }

    public void initView() {

        mUsername = (EditText) findViewById(R.id.et_telephone);
        setcode = (EditText) findViewById(R.id.validate_telephone);
        get_code = (Button) findViewById(R.id.get_code);
        set_pwd = (EditText) findViewById(R.id.et_pwd);
        set_pwd2 = (EditText) findViewById(R.id.et_pwd2);
        register = (Button) findViewById(R.id.register);
        argument = (TextView) findViewById(R.id.xieyi);
        cleanPhone = (ImageView) findViewById(R.id.et_cleanPhone);
        pwd_cleanPhone = (ImageView) findViewById(R.id.et_cleanpwd);
        pwd_cleanPhone2 = (ImageView) findViewById(R.id.et_cleanpwd2);
    }

    /**
     * The terms text and the password field are registered here but have no case in onClick, so
     * their clicks reach the default branch and do nothing.
     */
    public void registerListeners() {
        get_code.setOnClickListener(this);
        cleanPhone.setOnClickListener(this);
        pwd_cleanPhone.setOnClickListener(this);
        pwd_cleanPhone2.setOnClickListener(this);
        set_pwd.setOnClickListener(this);
        register.setOnClickListener(this);
        argument.setOnClickListener(this);
        // The clear icon beside the address field is visible only while that field holds text.
        mUsername.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (mUsername.length() > 0) {
                    cleanPhone.setVisibility(View.VISIBLE);
                } else {
                    cleanPhone.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // The first password field shows its clear icon under the same rule.
        set_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                if (set_pwd.length() > 0) {
                    pwd_cleanPhone.setVisibility(View.VISIBLE);
                } else {
                    pwd_cleanPhone.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }
    /**
     * Ticks are one second apart over 60 seconds. Each tick locks the button and shows the whole
     * seconds remaining; for example, 12800 ms shows 12 followed by the findpwd_acivity_5 text.
     * onFinish restores the findpwd_acivity_4 label and makes the button clickable again.
     */
    private void countDownTime() {
        try {
            timer = new CountDownTimer(60 * 1000, 1 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    get_code.setClickable(false);
                    get_code.setFocusable(false);
                    get_code.setText(millisUntilFinished / 1000
                            + getString(R.string.findpwd_acivity_5));
                }

                @Override
                public void onFinish() {
                    get_code.setText(R.string.findpwd_acivity_4);
                    get_code.setClickable(true);
                    get_code.setFocusable(true);
                }
            };
            timer.start();

        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_cleanPhone://清除手机号码
                mUsername.setText("");
                break;
            case R.id.get_code://获取验证码
                String phonenumber = mUsername.getText().toString();

                if (TextUtils.isEmpty(phonenumber)) {
                    showToastMsg(getString(R.string.findpwd_acivity_2));
                    return;

                } else if (phonenumber.length() != 11) {
                    showToastMsg(getString(R.string.findpwd_acivity_3));
                    return;
                } else {

                    // The preceding length check ensures the text has 11 characters, so taking the
                    // first two cannot fail.
                    String s = mUsername.getText().toString().substring(0, 2);
                    Boolean isNum = mUsername.getText().toString().matches("[0-9]+");

                    //13  15 17 18
                    if (mUsername.getText().length() > 2 && (!"13".equals(s) && !"15".equals(s) && !"17".equals(s) && !"18".equals(s)) || !isNum) {
                        showToastMsg(getString(R.string.findpwd_acivity_3));
                        return;
                    } else {

                        // The countdown locks the button before the request is sent, and the flag
                        // stops repeated taps from queuing more requests.
                        if (!flag){
                            flag = true;
                            countDownTime();
                            GetCodeByPhone();
                        }

                    }

                }

                break;
            case R.id.et_cleanpwd://清除密码
                set_pwd.setText("");
                break;
            case R.id.et_cleanpwd2://清除密码

                set_pwd2.setText("");
                break;
            // Unlike the phone screen, this path does not check the verification code field, and
            // RegiseterTask does not send it. The email must pass StringUtils.isEmail before the
            // password rules apply. Passwords are 6 to 16 characters counted untrimmed, then
            // compared trimmed; for example, "secret1" and " secret1" match.
            case R.id.register:
                if (StringUtils.isEmpty(mUsername.getText().toString())) {
                    showToastMsg(getString(R.string.email_not_null));
                    return;
                } else if (!StringUtils.isEmail(mUsername.getText().toString())) {
                    showToastMsg(getString(R.string.email_address_error));
                    return;
                } else if (StringUtils.isEmpty(set_pwd.getText().toString())) {
                    showToastMsg(getString(R.string.login_activity_1));
                    return;
                } else if (set_pwd.getText().toString().length() >= 6 && set_pwd.getText().toString().length() <= 16) {
                    if (!set_pwd.getText().toString().trim()
                            .equals(set_pwd2.getText().toString().trim())) {
                        showToastMsg(getString(R.string.findpwd_acivity_9));
                        return;
                    } else {
                        RegiseterByTelPwd();
                    }
                } else {
                    showToastMsg(getString(R.string.findpwd_acivity_7));
                    return;
                }

                break;
            default:
                break;
        }
    }

    public void fetchIntent() {

    }

    class GetCodeTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            // The no-connection code is the default result and stays in place when parsing fails
            // or any other Throwable is caught.
            Object lr = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            try {
                NetEngine ne = new NetEngine(mContext);
                lr = ne.getRequest(CommonResult.class, "a", "verification_code",
                        "tel", mUsername.getText().toString().trim());


            } catch (NoConnectException e) {
                lr = e.getMessage();
            } catch (IOException e) {
                lr = NetUtils.TIME_OUT;
            } catch (ParserException e) {
            } catch (Throwable e) {
            }
            return lr;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A true result from the override below covers null, any String, and return codes 2
            // and 3. In that case the countdown ends at once through onFinish and is cancelled. A
            // false result shows findpwd_acivity_10 and lets the countdown run on.
            if (handlerReqFilter(result)) {
                flag = false;
                timer.onFinish();
                timer.cancel();
            } else {
                showToastMsg(getString(R.string.findpwd_acivity_10));
                flag = false;
            }
        }
    }

    /**
     * A new task object is needed on each call because an AsyncTask executes only once. Only a
     * task still pending is cancelled; one already running continues.
     */
    private void GetCodeByPhone() {
        if (getCodeTask != null
                && getCodeTask.getStatus() == AsyncTask.Status.PENDING) {
            getCodeTask.cancel(true);
        }
        getCodeTask = new GetCodeTask();
        getCodeTask.execute();

    }

    class RegiseterTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            // Sends the trimmed password and trimmed email. The error mapping matches GetCodeTask.
            Object lr = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            try {
                NetEngine ne = new NetEngine(mContext);
                lr = ne.getRequest(
                        CommonResult.class,
                        "a",
                        "user_email_register",
                        "user_pass",
                        set_pwd.getText().toString().trim(),
                        "user_email",
                        mUsername.getText().toString().trim());


            } catch (NoConnectException e) {
                lr = e.getMessage();
            } catch (IOException e) {
                lr = NetUtils.TIME_OUT;
            } catch (ParserException e) {
            } catch (Throwable e) {
            }
            return lr;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The dialog is closed on every outcome. When the filter returns false, the trimmed
            // email is stored under the SpUtils.USER_TEL key, a success message is shown and the
            // screen finishes.
            closeLoadingDialog();
            if (handlerReqFilter(result)) {

            } else {
                SpUtils.putKeyString(SpUtils.USER_TEL, mUsername.getText().toString().trim());
                showToastMsg(getString(R.string.register_activity_7));
                finish();
            }
        }
    }

    private void RegiseterByTelPwd() {
        // The loading dialog stays up until RegiseterTask.onPostExecute closes it.
        showLoading(getString(R.string.register_activity_6));
        if (regiseterTask != null
                && regiseterTask.getStatus() == AsyncTask.Status.PENDING) {
            regiseterTask.cancel(true);
        }
        regiseterTask = new RegiseterTask();
        regiseterTask.execute();
    }

    /**
     * Shows one message and returns true for null, for any String, or for a BaseResult whose
     * retCode is "2" or "3". Any other result returns false with nothing shown. RegiseterTask
     * treats false as success, and GetCodeTask answers it with the findpwd_acivity_10 message.
     */
    @Override
    public boolean handlerReqFilter(Object obj) {
        boolean re = false;
        if (obj == null) {
            re = true;
            showToastMsg(getString(R.string.abstract_activity_1));
        } else if (obj.getClass().equals(String.class)) {
            re = true;
            // Strings are compared by reference with ==. The default value and NetUtils.TIME_OUT
            // placed by the tasks are those same constants, so they get the fixed no-connection
            // and timeout messages. Any other string, such as an exception message, is shown as it
            // is.
            if ((String) obj == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
                showToastMsg(getString(R.string.abstract_activity_2));
            } else if ((String) obj == NetUtils.TIME_OUT) {
                showToastMsg(getString(R.string.abstract_activity_3));
            } else {
                showToastMsg((String) obj);
            }
        } else {
            // Every other non-null result is cast to BaseResult. For example, retCode "2" shows
            // email_exist. retCode "3" shows its retDesc, or abstract_activity_4 when that
            // description is blank.
            BaseResult br = (BaseResult) obj;
            if (br.getRetCode().equals("2")) {
                re = true;
                showToastMsg(getResources().getString(R.string.email_exist));
            } else if (br.getRetCode().equals("3")) {
                re = true;
                showToastMsg(StringUtils.isBlank(((BaseResult) obj).getRetDesc()) ? getString(R.string.abstract_activity_4) : ((BaseResult) obj).getRetDesc());
            }
        }
        return re;
    }

    private RegiseterTask regiseterTask;
    private GetCodeTask getCodeTask;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics SDK can time this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
