/*
 * Registers a user by mobile number, SMS verification code and password. A tap on the code button
 * checks the number, starts a 60-second countdown that locks the button, and launches GetCodeTask.
 * A tap on the register button checks every field and launches RegiseterTask behind a loading
 * dialog. Both tasks read the EditTexts and call NetEngine.getRequest on a worker thread, then
 * pass the result or an error marker to handlerReqFilter on the UI thread. The flag field and the
 * timer are shared by onClick and GetCodeTask so that only one code request runs at a time.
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
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/*
 *
 * 注册
 */

public class RegisterActivity extends AbstractActivity implements View.OnClickListener {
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
     * Set when a verification-code request starts and cleared in GetCodeTask.onPostExecute. While
     * it is true, taps on the code button start nothing, even if the countdown has already ended.
     */
    boolean flag = false;
    /**
     * Countdown that relabels and locks the code button. countDownTime creates a new one for each
     * request, and GetCodeTask reads it so it can end the countdown early.
     */
    private CountDownTimer timer = null;

    /**
     * The layout is inflated first, because the lookups in initView and the handlers attached in
     * registerListeners all need the views it creates.
     */
    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);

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
     * Clicks on the buttons, clear icons and terms text all go to onClick. The terms text and the
     * password field have no case there, so their clicks fall to the default branch.
     */
    public void registerListeners() {
        get_code.setOnClickListener(this);
        cleanPhone.setOnClickListener(this);
        pwd_cleanPhone.setOnClickListener(this);
        pwd_cleanPhone2.setOnClickListener(this);
        set_pwd.setOnClickListener(this);
        register.setOnClickListener(this);
        argument.setOnClickListener(this);
        // The clear icon for the number field is visible only while the field has text, and hidden
        // as soon as it is empty.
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
        // The first password field and its clear icon follow the same visibility rule.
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
     * Each call replaces the timer with a new 60 s countdown that ticks once a second. onTick
     * keeps the button unclickable and shows the whole seconds left; for example, 45300 ms left
     * shows 45 followed by the findpwd_acivity_5 text. onFinish restores the original label and
     * makes the button clickable again.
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
                // A number is accepted only if it is non-empty, exactly 11 characters long, all
                // digits, and starts with 13, 15, 17 or 18. For example, 13800001111 passes, while
                // 12800001111 or a number containing a space gets the same findpwd_acivity_3
                // message as a wrong length.
                String phonenumber = mUsername.getText().toString();

                if (TextUtils.isEmpty(phonenumber)) {
                    showToastMsg(getString(R.string.findpwd_acivity_2));
                    return;

                } else if (phonenumber.length() != 11) {
                    showToastMsg(getString(R.string.findpwd_acivity_3));
                    return;
                } else {

                    // The length check above ensures at least two characters here, so substring(0,
                    // 2) stays in range.
                    String s = mUsername.getText().toString().substring(0, 2);
                    Boolean isNum = mUsername.getText().toString().matches("[0-9]+");

                    //13  15 17 18
                    if (mUsername.getText().length() > 2 && (!"13".equals(s) && !"15".equals(s) && !"17".equals(s) && !"18".equals(s)) || !isNum) {
                        showToastMsg(getString(R.string.findpwd_acivity_3));
                        return;
                    } else {

                        // The countdown starts before the request so the button locks at once. The
                        // flag blocks a second request until the current one reports back.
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
            // The checks run in order: number, code and password must be present; the password
            // must be 6 to 16 characters, counted before trimming; and it must match the
            // confirmation after trimming. For example, "abc12" fails the length check, while
            // "abc123 " and "abc123" pass as a match.
            case R.id.register:
                if (StringUtils.isEmpty(mUsername.getText().toString())) {
                    showToastMsg(getString(R.string.register_activity_5));
                    return;
                } else if (StringUtils.isEmpty(setcode.getText().toString())) {
                    showToastMsg(getString(R.string.findpwd_acivity_6));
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
            // Starts as the no-connection code. It is also the value returned when parsing or any
            // other Throwable fails, since those catch blocks leave it unchanged.
            Object lr = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            try {
                NetEngine ne = new NetEngine(mContext);
                lr = ne.getRequest(CommonResult.class, "a", "verification_code",
                        "tel", mUsername.getText().toString().trim());


            } catch (NoConnectException e) {
                lr = e.getMessage();
            } catch (IOException e) {
                // IO errors are reported as NetUtils.TIME_OUT instead of the no-connection code.
                lr = NetUtils.TIME_OUT;
            } catch (ParserException e) {
            } catch (Throwable e) {
            }
            return lr;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // When handlerReqFilter returns true, onFinish is called to restore the button at
            // once, and the countdown is then cancelled. Otherwise the findpwd_acivity_10 message
            // is shown and the countdown keeps running. In both cases the flag is cleared, so the
            // button can request again once it is clickable.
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
     * A new GetCodeTask is made each time because an AsyncTask instance can execute only once. A
     * previous task is cancelled only while it is still pending, so one that is already running
     * carries on.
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
            // Errors map the same way as in GetCodeTask: the no-connection code by default, the
            // exception message for NoConnectException, and TIME_OUT for IO errors.
            Object lr = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            try {
                NetEngine ne = new NetEngine(mContext);
                lr = ne.getRequest(
                        CommonResult.class,
                        "a",
                        "user_register",
                        "smscode",
                        setcode.getText().toString().trim(),
                        "pwd",
                        set_pwd.getText().toString().trim(),
                        "tel",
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
            // The loading dialog is closed before the result is examined, on every outcome. A true
            // filter result leaves the screen open. Otherwise the trimmed number is saved under
            // SpUtils.USER_TEL, a success message is shown and the activity finishes.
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
        // The dialog shown here is closed only in RegiseterTask.onPostExecute.
        showLoading(getString(R.string.register_activity_6));
        if (regiseterTask != null
                && regiseterTask.getStatus() == AsyncTask.Status.PENDING) {
            regiseterTask.cancel(true);
        }
        regiseterTask = new RegiseterTask();
        regiseterTask.execute();

    }

    private RegiseterTask regiseterTask;
    private GetCodeTask getCodeTask;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics SDK can record this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
