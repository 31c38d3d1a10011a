/*
 * Edits the signed-in user's profile: the form is filled from launch extras, and the phone, sex
 * and address rows open a sub-screen, a list dialog or an address picker that write back into the
 * fields. Save checks nickname and phone, then SaveTask sends all fields in one "user_edit"
 * request on a background thread. On an accepted result the same field values are written into the
 * local member record keyed by the stored user phone, and the screen closes. The city and area
 * fields are shared by fetchIntent, the address picker, the request and the local update.
 */
package com.torvalix.xlapp.user.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.exception.ParserException;
import com.torvalix.xlapp.net.requrest.NetEngine;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.result.CommonResult;
import com.torvalix.xlapp.utils.ChooseAddressDialog;
import com.torvalix.xlapp.utils.DialogUtil;
import com.torvalix.xlapp.utils.SpUtils;
import com.torvalix.xlapp.utils.StringUtils;
import com.torvalix.xlapp.utils.SystemUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Locale;

/**
 * Handles clicks itself; onClick tells the rows and the save button apart by view id.
 */
public class SettingActivity extends AbstractActivity implements View.OnClickListener {
    TextView tv_sex;
    TextView tv_address;
    EditText tv_tel;
    EditText tv_age;
    EditText tv_nick_name;
    LinearLayout ll_tel;
    LinearLayout ll_sex;
    LinearLayout ll_adress;
    LinearLayout ll_change_pwd;// 打开修改密码页面
    Button btn_save;
    /**
     * Holds the first part of the address (the picker's province); sent as "city" and stored with
     * setCity.
     */
    protected String city;
    /**
     * Holds the second part of the address (the picker's city); sent as "area" and stored with
     * setArea.
     */
    protected String area;
    View view;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        // initView must run before the other two steps, since both use the views it looks up.
        setContentView(R.layout.activity_setting);
        initView();
        registerListeners();
        fetchIntent();

    }

    public void initView() {
        tv_tel = (EditText) findViewById(R.id.tv_tel);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_address = (TextView) findViewById(R.id.tv_address);
        ll_change_pwd = (LinearLayout) findViewById(R.id.ll_change_pwd);
        ll_tel = (LinearLayout) findViewById(R.id.ll_tel);
        ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
        ll_adress = (LinearLayout) findViewById(R.id.ll_adress);
        // The address row is hidden unless the default locale language is "zh", so city and area
        // then keep whatever the launch extras gave.
        if(!Locale.getDefault().getLanguage().equals("zh")){
            ll_adress.setVisibility(View.GONE);
        }
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_age = (EditText) findViewById(R.id.tv_age);
        tv_nick_name = (EditText) findViewById(R.id.tv_nick_name);
    }

    public void registerListeners() {
        ll_change_pwd.setOnClickListener(this);
        ll_adress.setOnClickListener(this);
        ll_sex.setOnClickListener(this);
        ll_tel.setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    public void fetchIntent() {
        Intent intent = ((Activity) mContext).getIntent();
        if (!StringUtils.isEmpty(intent.getStringExtra("nickname")))
            tv_nick_name.setText(intent.getStringExtra("nickname"));
        // City and area are kept even when only one is present; the label shows only when both are
        // non-empty.
        city = intent.getStringExtra("city");
        area = intent.getStringExtra("area");
        if (!StringUtils.isEmpty(city) && !StringUtils.isEmpty(area))
            tv_address.setText(city + "  " + area);
        String sostel = intent.getStringExtra("sostel");
        if (!StringUtils.isEmpty(sostel)) {
        	// Any number without a "+" gets one in front, so "12345" is shown as "+12345".
        	if(sostel.contains("+")){
        		tv_tel.setText(sostel);
        	}
        	else{
        		tv_tel.setText("+" + sostel);
        	}
        }
        if (!StringUtils.isEmpty(intent.getStringExtra("age")))
            tv_age.setText(intent.getStringExtra("age"));
        if (!StringUtils.isEmpty(intent.getStringExtra("sex")))
            tv_sex.setText(intent.getStringExtra("sex"));
    }

    /**
     * Shows a loading message and starts a fresh SaveTask. An earlier task is cancelled only while
     * it is still PENDING (not yet started); a running one is left to finish.
     */
    private void saveByTel() {
        showLoading(getString(R.string.setting_activity_0));
        if ((null != saveTask) && (saveTask.getStatus() == AsyncTask.Status.PENDING)) {
            saveTask.cancel(true);
        }

        saveTask = new SaveTask();
        saveTask.execute();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sex:
                showSexDialog();
                break;
            case R.id.ll_tel:
                Intent intent = new Intent(mContext, SettingPhoneActivity.class);
              // The placeholder text is not passed on, so SettingPhoneActivity opens with empty
              // fields; request code 100 is matched in onActivityResult.
              if(!tv_tel.getText().toString().trim().equals(getString(R.string.common_none))){
            	  intent.putExtra("sostel",tv_tel.getText().toString().trim());
              }
                
                startActivityForResult(intent, 100);
                break;
            case R.id.ll_adress:
                showAddressPwd();
                break;
            case R.id.ll_change_pwd:
                Intent intent1 = new Intent();
                if (SystemUtil.isZh(mContext)) {
                    intent1.setClass(mContext, FindPwdActivity.class);
                } else {
                    intent1.setClass(mContext, FindPwdEmailActivity.class);
                }
                // Passes "form" = 1 to whichever password screen is chosen by SystemUtil.isZh.
                intent1.putExtra("form", 1);
                startActivity(intent1);
                break;
            case R.id.btn_save:
                if (StringUtils.isEmpty(tv_nick_name.getText().toString().trim())) {
                    showToastMsg(getString(R.string.setting_activity_1));
                    tv_nick_name.requestFocus();
                    return;
                }
                // A blank field or the fixed placeholder literal stops the save with a toast;
                // nothing is sent.
                if (StringUtils.isEmpty(tv_tel.getText().toString().trim()) || tv_tel.getText().toString().trim().equals("未填写")) {
                    showToastMsg(getString(R.string.setting_activity_2));
                    return;
                } else {
                    saveByTel();
                }
                break;
            
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a RESULT_OK reply replaces the field, so leaving the phone screen without a valid
    	// number keeps the old value.
    	if(requestCode == 100 && resultCode == RESULT_OK){
    		tv_tel.setText(data.getStringExtra("tel"));
    	}
    }

    private void showAddressPwd() {
        final ChooseAddressDialog mChangeAddressDialog = new ChooseAddressDialog(
                this);
        mChangeAddressDialog.setAddress(getString(R.string.setting_activity_4), getString(R.string.setting_activity_5));
        mChangeAddressDialog.show();
        mChangeAddressDialog
                .setAddresskListener(new ChooseAddressDialog.OnAddressCListener() {
                    @Override
                    public void onClick(String province, String city) {
                        // The picker's province goes into city and its city into area, the pair
                        // SaveTask later sends as "city" and "area".
                        tv_address.setText(province + "   " + city);
                        area = city;
                        SettingActivity.this.city = province;
                    }
                });
    }

    private void showSexDialog() {
        // Item indexes 0, 1 and 2 follow this array order, and the handler below sets the label
        // from the same string resources.
        String[] ss = {getString(R.string.common_baomi), getString(R.string.common_nan), getString(R.string.common_nv)};
        DialogUtil.showListAlert(this, ss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    tv_sex.setText(R.string.common_baomi);
                }
                if (item == 1) {
                    tv_sex.setText(R.string.common_nan);
                }
                if (item == 2) {
                    tv_sex.setText(R.string.common_nv);
                }
            }
        });
    }

    /**
     * The most recently started save; saveByTel reads it to cancel one that has not started yet.
     */
    private SaveTask saveTask;

    /**
     * Runs the profile request off the UI thread and, on success, mirrors the values into the
     * local member database.
     */
    class SaveTask extends AsyncTask<Void, Void, Object> {

        String sex;

        @Override
        protected Object doInBackground(Void... params) {
            // Returned as is unless the request returns a value or a catch branch below replaces
            // it.
            Object result = NoConnectException.NO_CONNECTION_EXCEPTION_CODE;
            try {
                NetEngine ne = new NetEngine(mContext);
                // The sex label is turned into a code: the common_nan text gives "1", common_nv
                // gives "2", and any other text, including common_baomi, gives "0".
                if (tv_sex.getText().toString().trim().equals(getString(R.string.common_nan))) {
                    sex = "1";
                } else if (tv_sex.getText().toString().trim().equals(getString(R.string.common_nv))) {
                    sex = "2";
                } else {
                    sex = "0";
                }
                LogUtils.d("tel:" + SpUtils.getKeyString(SpUtils.USER_TEL, ""));
                // The login phone from SpUtils identifies the user; the edited number goes in
                // "user_sos_tel" and the address in "city" and "area".
                result = ne.getRequest(CommonResult.class, "a", "user_edit", "nickname", tv_nick_name
                        .getText().toString().trim(), "tel", SpUtils.getKeyString(SpUtils.USER_TEL, ""), "sex", sex, "age", tv_age.getText()
                        .toString().trim(), "user_sos_tel", tv_tel.getText().toString().trim(), "city", city, "area", area);
            } catch (NoConnectException e) {
                result = e.getMessage();
            } catch (IOException e) {
                result = NetUtils.TIME_OUT;
            } catch (ParserException e) {
            } catch (Throwable e) {
                result = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            closeLoadingDialog();

            // The local record is updated only when handlerReqFilter returns false for the result.
            if (!handlerReqFilter(result)) {
            	MemberInfoDBHelper dbHelper = new MemberInfoDBHelper(mContext);
                try {
					// Looks up the row by the stored user phone and overwrites it with the same
					// values that were sent; gender is stored as the label text, not the numeric
					// code.
					MemberInfoModel model = dbHelper.getMemberInfoByMobile(SpUtils.getKeyString(SpUtils.USER_TEL, ""));
					model.setArea(area);
					model.setCity(city);
					model.setGender(tv_sex.getText().toString().trim());
					model.setMobile(SpUtils.getKeyString(SpUtils.USER_TEL, ""));
					model.setNickname(tv_nick_name.getText().toString().trim());
					model.setSosMobile(tv_tel.getText().toString().trim());
					model.setAge(tv_age.getText().toString().trim());
					dbHelper.updateMember(model);

				} catch (DbException e) {
					e.printStackTrace();
				}finally{
					// The screen closes whether or not the database update threw.
					finish();
				}
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics agent records this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
