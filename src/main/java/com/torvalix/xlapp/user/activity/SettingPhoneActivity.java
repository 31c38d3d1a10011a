/*
 * Edits the phone number for SettingActivity: a three-character prefix field and an 11-character
 * number field. On open, a 14-character "sostel" extra is split into the two fields. Leaving by
 * finish, including the back key, returns RESULT_OK with "tel" set to prefix plus number only when
 * the number is exactly 11 characters; otherwise a toast is shown and the screen closes without
 * that result.
 */
package com.torvalix.xlapp.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

public class SettingPhoneActivity extends AbstractActivity{
    
    View view;
    private ImageView actionBarLeft;
    private EditText ed_tel,ed_tel_top;
    
    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting_phone);
        initView();

    }
    public void initView() {
        ed_tel = (EditText) findViewById(R.id.ed_tel);
        ed_tel_top = (EditText) findViewById(R.id.ed_tel_top);
        
        // The caller adds "sostel" only when a number is present, so the extra can be missing here
        // and is then treated as empty.
        String tel = getIntent().getStringExtra("sostel") == null ? "" : getIntent().getStringExtra("sostel").trim();
        // Only a 14-character value is split, e.g. "+9912345678901" gives prefix "+99" and number
        // "12345678901"; any other length leaves both fields empty.
        if(!StringUtils.isEmpty(tel) && tel.length()==14){
        	ed_tel.setText(tel.substring(3));
        	ed_tel_top.setText(tel.substring(0, 3));
        }
    }

    @Override
    public void finish() {
        // Empty and wrong-length numbers each get their own toast, and the screen still closes
        // without a RESULT_OK reply.
        if(StringUtils.isEmpty(ed_tel.getText().toString().trim())){
            showToastMsg(getString(R.string.register_activity_0));
        }
        else{
        	if (ed_tel.getText().toString().trim().length() != 11) {
        		showToastMsg(getString(R.string.findpwd_acivity_3));
        	} else {
	            Intent intent = new Intent();
	            intent.putExtra("tel", ed_tel_top.getText().toString().trim() + ed_tel.getText().toString().trim());
	            setResult(RESULT_OK, intent);
	        }
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press goes through finish so the number is checked and returned; repeated
        // key events fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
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
