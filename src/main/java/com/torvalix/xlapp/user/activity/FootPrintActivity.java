/*
 * Shows two footprint lists as swipeable pages, each a FootprintFragment: the one built with 1 is
 * page 0 and the one built with 2 is page 1. The top bar depends on two fields, activityBarType
 * (which buttons show) and fragmentType (which page's fragment gets commands). Bar buttons forward
 * numeric commands to the fragment through changeByActivity. Fragments report mode changes back
 * through listener, which updates the fields and redraws the bar. The left button and Back first
 * return a fragment in a non-zero mode to mode 0, and close the screen only when the bar is
 * already in mode 0.
 */
package com.torvalix.xlapp.user.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvalix.xlapp.ActivityManager;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.user.fragments.FootprintFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FootPrintActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		FootprintFragment.OnFootPrintListener {

	private TextView tv_home, tv_net, tv_checkall, tv_delect, tv_up_load,
			tv_daoru, tv_title;
	private ViewPager viewPager;
	FragmentAdapter mAdapter;
	FootprintFragment homeFootprintFragment, netFootprintFragment;
	List<Fragment> fragments;
	/**
	 * A shared ActivityManager instance, told about each lifecycle step of this activity.
	 */
	private static ActivityManager sManager = ActivityManager.getInstance();
	private LinearLayout ll_left;
	/** 0 普通标题，1 上传模式，2 下载模式，3 显示取消全选，4 显示全选，5 通知另一页 */
	int activityBarType = 0;
	/**
	 * 1 means page 0's fragment and 2 means page 1's, matching the arguments given to
	 * FootprintFragment.getInstance.
	 */
	int fragmentType = 1;
	/**
	 * Index of the page on screen. onResume derives fragmentType from it (page 0 gives 1, page 1
	 * gives 2).
	 */
	int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_footprint);
		initView();
		initData();
		sManager.onCreate(this);
	}

	public void initView() {
		tv_home = (TextView) findViewById(R.id.tv_home);
		tv_net = (TextView) findViewById(R.id.tv_net);
		tv_checkall = (TextView) findViewById(R.id.tv_checkall);
		tv_delect = (TextView) findViewById(R.id.tv_delect);
		tv_up_load = (TextView) findViewById(R.id.tv_up_load);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_daoru = (TextView) findViewById(R.id.tv_daoru);
		ll_left = (LinearLayout) findViewById(R.id.ll_left);
		viewPager = (ViewPager) findViewById(R.id.vp_viewpage);

		showActionBar();

		tv_home.setOnClickListener(this);
		tv_net.setOnClickListener(this);
		tv_checkall.setOnClickListener(this);
		tv_delect.setOnClickListener(this);
		tv_up_load.setOnClickListener(this);
		tv_daoru.setOnClickListener(this);
		ll_left.setOnClickListener(this);
	}

	private void showActionBar() {

		// Types 0–2 set which bar views are visible. Types 3 and 4 only relabel the select-all
		// button and leave visibility as it was. Type 5 forwards command 5 to the fragment that
		// fragmentType does not point at.
		if (activityBarType == 0) {
			tv_checkall.setVisibility(View.GONE);
			tv_delect.setVisibility(View.GONE);
			tv_up_load.setVisibility(View.GONE);
			tv_title.setVisibility(View.VISIBLE);
			// The tv_daoru button appears only in mode 0 on page 0.
			if (fragmentType == 1) {
				tv_daoru.setVisibility(View.VISIBLE);
			} else {
				tv_daoru.setVisibility(View.GONE);
			}
		} else if (activityBarType == 1) {
			tv_checkall.setVisibility(View.VISIBLE);
			tv_delect.setVisibility(View.VISIBLE);
			tv_up_load.setVisibility(View.VISIBLE);
			tv_title.setVisibility(View.GONE);
			tv_daoru.setVisibility(View.GONE);
			tv_up_load.setText(R.string.btn_upload);
		} else if (activityBarType == 2) {
			tv_checkall.setVisibility(View.VISIBLE);
			tv_delect.setVisibility(View.VISIBLE);
			tv_up_load.setVisibility(View.VISIBLE);
			tv_title.setVisibility(View.GONE);
			tv_daoru.setVisibility(View.GONE);
			tv_up_load.setText(R.string.btn_download);
		} else if (activityBarType == 3) {
			tv_checkall.setText(R.string.btn_deselall);
		} else if (activityBarType == 4) {
			tv_checkall.setText(R.string.btn_selall);
		} else if (activityBarType == 5) {
			if (fragmentType == 1){
				netFootprintFragment.changeByActivity(5);
			}else{
				homeFootprintFragment.changeByActivity(5);
			}
			
		}

	}

	public void initData() {
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
			homeFootprintFragment = FootprintFragment.getInstance(1);
			fragments.add(homeFootprintFragment);
			netFootprintFragment = FootprintFragment.getInstance(2);
			fragments.add(netFootprintFragment);

		}

		if (mAdapter == null) {
			mAdapter = new FragmentAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);
			viewPager.setOnPageChangeListener(this);
			// Called directly so the first page's tab colours, fragment mode and bar are set up
			// before any swipe.
			onPageSelected(0);
		}

	}

	class FragmentAdapter extends FragmentPagerAdapter {
		FragmentManager fm;

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// Any position past the list falls back to page 0's fragment.
			if (position < fragments.size()) {
				return fragments.get(position);
			} else {
				return fragments.get(0);
			}
		}

		@Override
		public int getCount() {
			return fragments != null ? fragments.size() : 0;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
			// old fragments.
			return POSITION_NONE;
		}

		/** 关联Fragment */
		public void setFragments(List<Fragment> fragments) {

			if (FootPrintActivity.this.fragments != null) {
				// Removes the old fragments from the manager and runs the transaction at once, so
				// they are gone before the new list is installed.
				FragmentTransaction ft = fm.beginTransaction();
				for (Fragment f : FootPrintActivity.this.fragments) {
					ft.remove(f);
				}
				ft.commit();
				fm.executePendingTransactions();
			}

			FootPrintActivity.this.fragments = fragments;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			tv_home.setTextColor(getResources().getColor(R.color.color_27B9E6));
			tv_net.setTextColor(getResources().getColor(
					R.color.chat_color_333333));
			// The newly selected page is reset to mode 0 and the bar returns to mode 0 for it.
			homeFootprintFragment.changeByActivity(0);
			activityBarType = 0;
			fragmentType = 1;
			currentPage = 0;
			showActionBar();
		} else {
			tv_home.setTextColor(getResources().getColor(
					R.color.chat_color_333333));
			tv_net.setTextColor(getResources().getColor(R.color.color_27B9E6));
			netFootprintFragment.changeByActivity(0);
			activityBarType = 0;
			fragmentType = 2;
			currentPage = 1;
			showActionBar();

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_left:
			if (activityBarType == 0) {
				finish();
			} else {
				if (fragmentType == 1) {
					homeFootprintFragment.changeByActivity(0);
				} else {
					netFootprintFragment.changeByActivity(0);
				}
				activityBarType = 0;
				showActionBar();
			}

			break;
		case R.id.tv_checkall:

			// Command 1 goes to the current page's fragment. The label is then flipped by
			// comparing its text with the btn_selall string.
			if (fragmentType == 1) {
				homeFootprintFragment.changeByActivity(1);
			} else {
				netFootprintFragment.changeByActivity(1);
			}

			if (tv_checkall.getText().toString().trim()
					.equals(getString(R.string.btn_selall))) {
				tv_checkall.setText(R.string.btn_deselall);
			} else {
				tv_checkall.setText(R.string.btn_selall);
			}

			break;
		case R.id.tv_daoru:
			// Always sent to page 0's fragment, the only page where this button is shown.
			homeFootprintFragment.changeByActivity(4);
			break;
		case R.id.tv_delect:
			if (fragmentType == 1) {
				homeFootprintFragment.changeByActivity(2);
			} else {
				netFootprintFragment.changeByActivity(2);
			}
			break;
		case R.id.tv_up_load:

			if (fragmentType == 1) {
				homeFootprintFragment.changeByActivity(3);
			} else {
				netFootprintFragment.changeByActivity(3);
			}
			break;
		case R.id.tv_home:
			viewPager.setCurrentItem(0);
			currentPage = 0;
			break;
		case R.id.tv_net:
			viewPager.setCurrentItem(1);
			currentPage = 1;
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		fragmentType = currentPage + 1;
		activityBarType = 0;
		showActionBar();
		sManager.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void listener(int activityBarType, int fragmentType) {
		// A mode-0 report from the page that is not on screen is ignored. For example, with
		// currentPage 0, a call (0, 2) from page 1's fragment leaves the bar alone. All other
		// reports, including non-zero ones from the hidden page, replace both fields and redraw
		// the bar.
		if (!(currentPage == 0 && fragmentType == 2 && activityBarType == 0)
				&& !(currentPage == 1 && fragmentType == 1 && activityBarType == 0)) {
			this.activityBarType = activityBarType;
			this.fragmentType = fragmentType;
			showActionBar();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			// In mode 0 Back closes the screen. Otherwise it resets the current fragment and the
			// bar and returns without calling super, so the screen stays open.
			if (activityBarType == 0) {
				finish();
			} else {
				if (fragmentType == 1) {
					homeFootprintFragment.changeByActivity(0);
				} else {
					netFootprintFragment.changeByActivity(0);
				}
				activityBarType = 0;
				showActionBar();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause() {
		// Both fragments are reset to mode 0 whenever the screen leaves the foreground, matching
		// onResume, which resets the bar to mode 0.
		netFootprintFragment.changeByActivity(0);
		homeFootprintFragment.changeByActivity(0);
		super.onPause();
		sManager.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sManager.onDestroy(this);
	}
}
