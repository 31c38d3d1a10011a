/*
 * Shows a static FAQ screen from a layout and reports each visit to Umeng analytics through paired
 * MobclickAgent resume and pause calls.
 */
package com.torvalix.xlapp.user.activity;

import android.os.Bundle;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 常见问题
 */
public class FaqActivity extends AbstractActivity {

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		// 问答内容全部在布局里(@string/faq_content)
		setContentView(R.layout.activity_faq);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the time on this screen is counted as one span.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
