/*
 * Offers one button per map source and reports the choice to the caller as an OK result, then
 * closes. Most buttons put a MapType enum name under the mapType extra. The Baidu button instead
 * sets OfflineMapActivity as the intent's target class and adds no extra. Close finishes without
 * setting a result, so the caller sees a cancelled result.
 */
package com.torvalix.xlapp.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.map.baidu.OfflineMapActivity;

public class OffLineManagerActivity extends AbstractActivity {

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		setContentView(R.layout.offline_manager_activity);
	}

	public void onClickClose(View v) {
		finish();
	}
	
	public void onClickBaidu(View v) {
		Intent intent=new Intent();
		intent.setClass(this, OfflineMapActivity.class);
	// The intent is only handed back as result data; this activity does not start it.
	setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickGoogle(View v) {
		Intent intent=new Intent();
		
		intent.putExtra("mapType", IMapActivity.MapType.GoogleMap.name());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickSatellite(View v) {
		Intent intent=new Intent();
		
		intent.putExtra("mapType", IMapActivity.MapType.GoogleSatellite.name());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickGoogleTerrain(View v) {
		Intent intent=new Intent();
		
		intent.putExtra("mapType", IMapActivity.MapType.GoogleTerrain.name());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onClickOpenCycle(View v) {
		Intent intent=new Intent();
		
		intent.putExtra("mapType", IMapActivity.MapType.CycleMap.name());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onClickOpenStreet(View v) {
		Intent intent=new Intent();
		
		intent.putExtra("mapType", IMapActivity.MapType.Mapnik.name());
		setResult(RESULT_OK, intent);
		finish();
	}
}
