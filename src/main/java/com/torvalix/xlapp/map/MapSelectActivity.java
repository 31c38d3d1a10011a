/*
 * Lets the user pick a map type and a zoom scale option, and shows how many site traces are
 * selected. onMyCreate restores the saved choices from default SharedPreferences by matching each
 * RadioButton's hint text. onClickOk writes the checked hints back and returns them, along with
 * the site id list, as the activity result. The ids are stored as one comma-joined string. That
 * string is rebuilt when another activity returns an idList and emptied by onClickCleanSite.
 */
package com.torvalix.xlapp.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MapSelectActivity extends AbstractActivity {
	private RadioGroup radioGroup1;
	private RadioGroup radioGroup2;
	SharedPreferences settings;
	private static final String TAG = "MapSelectActivity";

	private TextView txtSiteCount;

	private String siteIds;
	ArrayList<Integer> sitelist;
	/**
	 * Preference key for the selected ids, stored with a comma after each id, such as 3,5,9,.
	 */
	public static final String P_SITE_TRACE_IDS = "site_trace_ids";

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mapselect);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);

		txtSiteCount = (TextView) findViewById(R.id.txtSiteCount);

		String mapName = settings.getString(MapConstants.P_MAP_TYPE,
				IMapActivity.MapType.Baidu.name());
		int scale = settings.getInt(MapConstants.P_MAP_SCALEOPTION, 1);
		siteIds = settings.getString(P_SITE_TRACE_IDS, "");
		// Counts ids by splitting. String.split drops the trailing empty piece, so 3,5,9, gives 3.
		// An empty string would split into one empty item, which is why it is checked first.
		String sc="0";
		if (!siteIds.equals("")) {
			String[] items=siteIds.split(",");
			sc=items.length+"";

		} 
		txtSiteCount.setText(sc);
		
		Logger.d("onCreate mapName=" + mapName + ", scale=" + scale);
		for (int i = 0; i < radioGroup1.getChildCount(); i++) {
			View cv = radioGroup1.getChildAt(i);
			if (cv instanceof RadioButton) {
				RadioButton rb = (RadioButton) cv;

				// Each button carries its stored value in its hint, and the first hint equal to
				// the saved map name is checked. If none matches, the group keeps its layout
				// state.
				if (rb.getHint().equals(mapName)) {

					rb.setChecked(true);
					break;
				}
			}
		}
		for (int i = 0; i < radioGroup2.getChildCount(); i++) {
			View cv = radioGroup2.getChildAt(i);
			if (cv instanceof RadioButton) {
				RadioButton rb = (RadioButton) cv;

				// The scale is an int in preferences but is compared as text, so 1 is matched
				// against the hint "1".
				if (rb.getHint().equals(scale + "")) {

					rb.setChecked(true);
					break;
				}
			}
		}
	}

	public void onClickOk(View v) {

		int rid = radioGroup1.getCheckedRadioButtonId();
		RadioButton rb = (RadioButton) findViewById(rid);

		String mapName = rb.getHint().toString();

		int rid1 = radioGroup2.getCheckedRadioButtonId();
		RadioButton rb1 = (RadioButton) findViewById(rid1);

		// The scale buttons' hints must be integer text, or parseInt throws.
		int scale = Integer.parseInt(rb1.getHint().toString());

		Logger.d("mapName=" + mapName + ", scale=" + scale);

		settings.edit().putString(MapConstants.P_MAP_TYPE, mapName)
				.putInt(MapConstants.P_MAP_SCALEOPTION, scale).commit();

		Intent data = new Intent();
		data.putExtra(MapConstants.P_MAP_TYPE, mapName);
		data.putExtra(MapConstants.P_MAP_SCALEOPTION, scale);
		// sitelist holds whatever onActivityResult or onClickCleanSite last set.
		data.putIntegerArrayListExtra("idList", sitelist);
		setResult(RESULT_OK, data);
		finish();

	}

	public void onClickCleanSite(View v) {
		Logger.d("onClickCleanSite.....");
		settings.edit().putString(P_SITE_TRACE_IDS, "").commit();
		 sitelist=new ArrayList<Integer>();
		 txtSiteCount.setText(""+sitelist.size());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
		  sitelist = data.getIntegerArrayListExtra("idList");
		  
		  // Rebuilds the string from scratch. For example, ids [3, 5] give 3,5, which matches the
		  // count logic in onMyCreate.
		  siteIds="";
	
			for (Integer id : sitelist) {
				siteIds += id + ",";
			}

			settings.edit().putString(P_SITE_TRACE_IDS, siteIds).commit();

			Logger.d("siteIds=" + siteIds);
			txtSiteCount.setText(""+sitelist.size());

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Closing also saves and returns the current choices, through onClickOk.
	 */
	public void onClickClose(View v) {
		onClickOk(v);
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
