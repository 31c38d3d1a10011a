/*
 * Screen for setting a new password with an SMS code, in one of two modes chosen by the intent
 * extra form. The phone field is prefilled from stored preferences. Tapping send validates the
 * number, starts a 60-second countdown on the button and fetches a code in GetCodeTask. Tapping
 * confirm runs processLogin to check phone, code and both password fields, then GetNewPwdTask
 * submits them; when handlerReqFilter returns false it shows a toast and moves to LoginActivity.
 * The flag field and the timer are shared between the click handler and GetCodeTask, so only one
 * code request is sent per countdown.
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
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class FindPwdActivity extends  AbstractActivity implements View.OnClickListener{

    private EditText mTelephone;

    private EditText mValidateCode;

    private EditText mNewPwd;
    private EditText mNewPwd2;

    private ImageView clean_phone;
    private ImageView clean_new_pwd;
    private ImageView clean_new_pwd2;
    private Button send_code;
    private Button use_new_pwd;
    private TextView actionBarTitle;

    View view;
    /**
     * Read from the "form" extra in initView; it also selects the server action and the code
     * parameter name in GetNewPwdTask.
     */
    int form=0;//0登陆  1 修改密码


    /**
     * True while a code may be requested; set false when a request is sent and back to true when
     * GetCodeTask finishes, on either outcome.
     */
    boolean flag=true;

    /**
     * Created on each accepted send tap before GetCodeByPhone runs, because the true branch of
     * GetCodeTask.onPostExecute calls methods on it.
     */
    private CountDownTimer timer = null;


    /**
     * Kept so that an earlier task that has not started yet can be cancelled before a new one is
     * launched.
     */
    private GetCodeTask getCodeTask;
    private GetNewPwdTask getNewPwdTask;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        // The layout must be set before initView binds views, and views must be bound before
        // registerListeners and initData use them.
        setContentView(R.layout.activity_findpwd);
        initView();
        registerListeners();
        initData();
    }

    public void initView() {

        form=getIntent().getIntExtra("form", 0);
        mTelephone = (EditText) findViewById(R.id.et_telephone);
        mValidateCode = (EditText) findViewById(R.id.et_validate_code);
        mNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        mNewPwd2 = (EditText) findViewById(R.id.et_new_pwd2);
        clean_phone = (ImageView) findViewById(R.id.clean_Phone);
        clean_new_pwd = (ImageView) findViewById(R.id.clean_new_pwd);
        clean_new_pwd2 = (ImageView) findViewById(R.id.clean_new_pwd2);
        send_code = (Button) findViewById(R.id.btn_send_code);
        use_new_pwd = (Button) findViewById(R.id.use_new_pwd);


        actionBarTitle = ((CustomNavBar)findViewById(R.id.titleBar)).getTextView(CustomNavBar.ClickType_CENTER_TEXT);
        // In form 1 the number is fixed: the field cannot take focus, so the prefilled phone
        // cannot be edited.
        if (form==1){
            actionBarTitle.setText(getString(R.string.findpwd_acivity_0));
            mTelephone.setFocusable(false);
            mTelephone.setFocusableInTouchMode(false);

        }else {
            actionBarTitle.setText(getString(R.string.findpwd_acivity_1));
        }

    }

    public void registerListeners() {


        clean_phone.setOnClickListener(this);
        clean_new_pwd.setOnClickListener(this);
        clean_new_pwd2.setOnClickListener(this);
        send_code.setOnClickListener(this);
        use_new_pwd.setOnClickListener(this);

        // Each watcher shows its clear icon only while its field has text.
        mTelephone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(mTelephone.length() > 0){
                    clean_phone.setVisibility(View.VISIBLE);
                }else {
                    clean_phone.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mNewPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(mNewPwd.length() > 0){
                    clean_new_pwd.setVisibility(View.VISIBLE);
                }else {
                    clean_new_pwd.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mNewPwd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(mNewPwd2.length() > 0){
                    clean_new_pwd2.setVisibility(View.VISIBLE);
                }else {
                    clean_new_pwd2.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void fetchIntent() {

    }

    public void initData() {
        // A stored phone number prefills the field. In form 1 the clear icon is then hidden again,
        // because setText fired the watcher and made it visible on a field that cannot be edited.
        if (StringUtils.isEmpty(SpUtils.getKeyString(SpUtils.USER_TEL,""))){

        }else {

            mTelephone.setText(SpUtils.getKeyString(SpUtils.USER_TEL,""));
            if (form==1){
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
            //获取短信验证码
            case R.id.btn_send_code:
                String telephone = mTelephone.getText().toString();
                if (StringUtils.isEmpty(telephone)) {
                    showToastMsg(getString(R.string.findpwd_acivity_2));
                } else {
                    // Checks run in order: empty, not exactly 11 characters, then prefix and
                    // digits. For example, 12345678901 passes the length test but fails on prefix
                    // 12, and 1380000000a fails as non-numeric.
                    if(mTelephone.getText().toString().length()!=11){
                        showToastMsg(getString(R.string.findpwd_acivity_3));
                    }
                    else {
                        if (!StringUtils.isEmpty(telephone)) {
                            String s = mTelephone.getText().toString().substring(0, 2);
                            boolean isNum = mTelephone.getText().toString()
                                    .matches("[0-9]+");
                            if (mTelephone.getText().length() > 2) {
                                if ((!"13".equals(s)) && (!"15".equals(s)) && (!"17".equals(s)) && (!"18".equals(s)) || !isNum) {
                                    showToastMsg(getString(R.string.findpwd_acivity_3));
                                } else {
                                    // flag blocks a second request while one is pending. The
                                    // countdown starts before the request so that GetCodeTask can
                                    // stop it.
                                    if (flag) {
                                        countDownTime();
                                        GetCodeByPhone();
                                        flag = false;
                                    }
                                }
                            } else {
                                showToastMsg(getString(R.string.findpwd_acivity_3));
                            }
                        }
                    }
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
        }
    }

    //设置倒计时器
    private void countDownTime() {
        try {
            // Counts 60 seconds in one-second ticks, and the label shows whole seconds left: 59500
            // ms shows 59 followed by the suffix string.
            timer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    //禁用按钮
                    send_code.setClickable(false);
                    //失去焦点
                    send_code.setFocusable(false);
                    send_code.setText(millisUntilFinished / 1000
                            + getString(R.string.findpwd_acivity_5));
                }

                // Restores the original label and makes the button clickable again, so another
                // code can be requested.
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
        String phone = mTelephone.getText().toString().trim();
        String validatecode = mValidateCode.getText().toString();
        String newpwd = mNewPwd.getText().toString();
        String newpwd2 = mNewPwd2.getText().toString();

        String s = null;

        boolean isNum=phone.matches("[0-9]+");

        boolean passwordReg = newpwd.matches("^[0-9a-zA-Z]{6,16}$");
        // Only the first two characters are needed for the prefix test; s stays null for shorter
        // input.
        if (!StringUtils.isEmpty(phone) && phone.length() >= 2) {
            s = phone.substring(0, 2);
        }

        if (StringUtils.isEmpty(phone)) {
            showToastMsg(getString(R.string.findpwd_acivity_2));
        }
         else if (StringUtils.isEmpty(validatecode)) {
            showToastMsg(getString(R.string.findpwd_acivity_6));
        }
        else if (phone.length() > 2 && (!"13".equals(s)) && (!"15".equals(s)) && (!"17".equals(s)) && (!"18".equals(s))||!isNum) {
            showToastMsg(getString(R.string.findpwd_acivity_3));
        }
        else  if (phone.length() != 11) {
            showToastMsg(getString(R.string.findpwd_acivity_3));
        } else if (newpwd.length() < 6 || newpwd.length() > 16) {
            showToastMsg(getString(R.string.findpwd_acivity_7));
        } else if (!passwordReg) {
            showToastMsg(getString(R.string.findpwd_acivity_8));
        }else if (!newpwd.equals(newpwd2)){
            showToastMsg(getString(R.string.findpwd_acivity_9));
        }
        else {
            GetNewPWD();
        }
    }


    /**
     * 根据手机号获取验证码
     */

    private void GetCodeByPhone() {
        // Only a task still waiting to start is cancelled; one already running is left to finish,
        // and its onPostExecute still acts.
        if (getCodeTask != null && getCodeTask.getStatus() == AsyncTask.Status.PENDING) {
            getCodeTask.cancel(true);
        }
        getCodeTask = new GetCodeTask();
        getCodeTask.execute();
    }

    class GetCodeTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            // Starts as the no-connection code, so any failure that does not overwrite it,
            // including parser and other errors, hands that code to onPostExecute.
            Object result = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            NetEngine ne;
            try {
                ne = new NetEngine(mContext);
                String mod = "verification_code";
                String t = "tel";

                // The action name goes under "a" and the trimmed phone under "tel".
                result = ne.getRequest(CommonResult.class, "a", mod, t, mTelephone.getText().toString().trim());

            } catch (NoConnectException e) {
                result = e.getMessage();
            } catch (IOException e1) {
                result = NetUtils.TIME_OUT;
            } catch (ParserException e2) {

            } catch (Throwable t) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // When handlerReqFilter returns true, onFinish is called directly to restore the
            // button, and cancel then stops the remaining ticks. Otherwise a toast is shown while
            // the countdown keeps running.
            if (handlerReqFilter(result)) {
                {
                    flag=true;
                    timer.onFinish();
                    //如果获取验证码失败，需要切回最初状态
                    timer.cancel();
                }
            } else {
                showToastMsg(getString(R.string.findpwd_acivity_10));
                flag=true;
            }
        }
    }


    /**
     * 确定修改密码
     */

    private void GetNewPWD() {
        // The loading dialog opened here is closed in GetNewPwdTask.onPostExecute on every
        // outcome.
        showLoading(getString(R.string.findpwd_acivity_11));
        if (getNewPwdTask != null && getNewPwdTask.getStatus() == AsyncTask.Status.PENDING) {
            getNewPwdTask.cancel(true);
        }
        getNewPwdTask = new GetNewPwdTask();
        getNewPwdTask.execute();
    }

    class GetNewPwdTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            Object result = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            NetEngine ne;
            try {
                ne = new NetEngine(mContext);
                String mod;
                String validatecode;
                // Form 1 uses the change-password action with the code under sms_code; any other
                // form uses the lost-password action with smscode.
                if (form == 1) {
                    mod = "user_change_pwd";
                    validatecode = "sms_code";
                } else {
                    mod = "user_lost_pwd";
                    validatecode = "smscode";
                }

                result = ne.getRequest(CommonResult.class,
                        "a", mod,
                        validatecode, mValidateCode.getText().toString().trim(),
                        "new_pwd", mNewPwd.getText().toString().trim(),
                        "tel", mTelephone.getText().toString().trim()
                );

            } catch (NoConnectException e) {
                result = e.getMessage();
            } catch (IOException e1) {
                result = NetUtils.TIME_OUT;
            } catch (ParserException e2) {

            } catch (Throwable t) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            closeLoadingDialog();
            // When handlerReqFilter returns true nothing more happens here, so the user stays on
            // this screen. Otherwise this screen is replaced by LoginActivity.
            if (handlerReqFilter(result)) {

            }
            else {
                showToastMsg(getString(R.string.findpwd_acivity_12));
                //跳转登陆页面
                Intent intent = new Intent(FindPwdActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports resume and pause to the Umeng analytics agent so its session tracking follows
        // this activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
