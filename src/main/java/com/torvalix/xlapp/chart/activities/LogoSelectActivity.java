/*
 * Shows a grid of avatar images read from the app's assets and hands the one the adapter reports
 * as selected back to the calling screen. The caller supplies a title under NAV_TITLE and a type
 * under SELECT_LOGO_TYPE. onMyCreate applies the title, makes the nav bar's right text return the
 * adapter's selection, and binds the adapter to teamLogoDataList. initData then fills that list
 * from the "team" or "member" asset folder, chosen by the type. onResume and onPause report the
 * screen's session to the Umeng analytics agent.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.adapters.LogoSelectAdapter;
import com.torvalix.xlapp.chart.models.LogoItem;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogoSelectActivity extends AbstractActivity {

	/**
	 * Stays -1 when the caller passes no type, so initData matches neither branch and the grid
	 * shows an empty list.
	 */
	private int selectLogoType = -1;
	
	public final static int SELECT_TEAM_LOGO = 1;//队伍头像
	public final static int SELECT_MEMBER_LOGO = 2;//成员头像
	
	public final static String NAV_TITLE = "NAV_TITLE";
	public final static String SELECT_LOGO_TYPE = "SELECT_LOGO_TYPE";
	
	/** 队伍头像列表*/
	private GridView teamLogoList;
	private LogoSelectAdapter teamLogoListAdapter;
	/**
	 * The adapter is built with this list and is handed it again in initData, so both work on the
	 * same list.
	 */
	private List<LogoItem> teamLogoDataList = new ArrayList<LogoItem>();
	
	@Override
	public void onMyCreate(Bundle savedInstanceState) 
	{
		try{
			setContentView(R.layout.activity_teamlogoselect);
			
			titleBar = (CustomNavBar) findViewById(R.id.titleBar);
			Intent intent = getIntent();
			if (intent != null) {
				String navTitle = intent.getStringExtra(NAV_TITLE);
				TextView centerTv = titleBar.getTextView(CustomNavBar.ClickType_CENTER_TEXT);
				centerTv.setText(navTitle);
				selectLogoType = intent.getIntExtra(SELECT_LOGO_TYPE, -1);
			}
			
			// The result uses code 0 and stores the selected LogoItem under LogoItem.KEY, so the
			// caller reads the item from that key. Nothing is returned while the adapter is null.
			titleBar.setOnItemclickListner(CustomNavBar.ClickType_RIGHT_TEXT, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (teamLogoListAdapter != null){
						Intent i = new Intent() ;
						LogoItem item = teamLogoListAdapter.getSelectedLogo();
						i.putExtra(LogoItem.KEY,item);
				        setResult(0, i);
						finish();
					}
				}
			});
			teamLogoList = (GridView)findViewById(R.id.teamlogoList);
			teamLogoListAdapter = new LogoSelectAdapter(this,teamLogoDataList);
			teamLogoList.setAdapter(teamLogoListAdapter);
			// Must come after the adapter is created, because initData calls setLogoType and
			// setDataList on it.
			initData();
		} catch (Exception e) {
			Logger.e("聊天界面初始化.", e);
		}
		
	}

	public void initData()  {
		try {
			if (selectLogoType == SELECT_TEAM_LOGO){
				// Lists the file names in that assets folder. An IOException skips straight to the
				// catch, so the adapter never gets the list.
				String [] list = this.getResources().getAssets().list("team");
				if (list != null){
					for(String fileName : list){
						if (fileName.endsWith(".png")){
							// Strips every ".png" from the name, so "a.png" becomes "a". The
							// adapter is told the logo type so it knows which folder the short
							// name belongs to.
							fileName = fileName.replace(".png", "");
							LogoItem model = new LogoItem();
							model.setLogo(fileName);
							teamLogoDataList.add(model);
						}
					}
				}
				teamLogoListAdapter.setLogoType(SELECT_TEAM_LOGO);
			}else if (selectLogoType == SELECT_MEMBER_LOGO){
				String [] list = this.getResources().getAssets().list("member");
				if (list != null){
					for(String fileName : list){
						if (fileName.endsWith(".png")){
							fileName = fileName.replace(".png", "");
							LogoItem model = new LogoItem();
							model.setLogo(fileName);
							teamLogoDataList.add(model);
						}
					}
				}
				teamLogoListAdapter.setLogoType(SELECT_MEMBER_LOGO);
			}
			teamLogoListAdapter.setDataList(teamLogoDataList);
		} catch (IOException e) {
			e.printStackTrace();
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
