/*
 * Full-screen host for the TraceListFragment declared in its layout. After inflation it tells the
 * fragment it runs inside an activity, then asks it to load its list.
 */
package com.torvalix.xlapp.map;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.map.fragments.TraceListFragment;
import com.umeng.analytics.MobclickAgent;

public class TraceListActivity extends FragmentActivity {

	protected static final String TAG = "TraceListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace_list_activity);
		final TraceListFragment fragment = (TraceListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment1);
		fragment.setIsActivity(true);
		fragment.refresh();

	}

	/**
	 * Closes the activity, so any view this listener is attached to acts as a return button.
	 */
	public class BtnReturnOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();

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
