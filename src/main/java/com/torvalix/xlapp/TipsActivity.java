/*
 * Shows a single tip image without a title bar, chosen by locale and the "type" extra, and closes
 * with RESULT_OK when the close view is clicked.
 */
package com.torvalix.xlapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.Locale;

public class TipsActivity extends Activity {
	ImageView imgView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tips);

		imgView = (ImageView) findViewById(R.id.img);
      
		//本地化
		if(Locale.getDefault().getLanguage().equals("zh")){
			imgView.setImageResource(R.drawable.tips_add_member);
       }
		// A "map" type replaces the member tip with the Chinese or English map tip. Any other or
		// missing type keeps the earlier choice, so non-Chinese locales without it show the
		// layout's image.
		String type = getIntent().getStringExtra("type");
		if(type!=null && type.equals("map")){
			//本地化
			if(Locale.getDefault().getLanguage().equals("zh")){
				 imgView.setImageResource(R.drawable.tips_map);
			 }else{
				 imgView.setImageResource(R.drawable.tips_map_en);
			 }
		}
	}

	public void onClickClose(View v){
		this.setResult(Activity.RESULT_OK);
		finish();
	}
}
