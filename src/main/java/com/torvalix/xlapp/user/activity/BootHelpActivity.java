/*
 * Shows a four-page swipe guide whose titles and texts come from two parallel resource arrays. A
 * page counter is always visible, and a start button appears only on the last page. showPage runs
 * once at creation for page 0 and then on every page change. onClickStart sets RESULT_OK and
 * finishes the activity.
 */
package com.torvalix.xlapp.user.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvalix.xlapp.R;

/**
 * 快速入门：首次启动时的引导页，最后一页点击“开始使用”返回RESULT_OK
 */
public class BootHelpActivity extends Activity {
	// 每页的标题和内容
	private static final int[] TITLES = { R.string.boot_help_title_1, R.string.boot_help_title_2,
			R.string.boot_help_title_3, R.string.boot_help_title_4 };
	/**
	 * Must match TITLES in length and order, because the adapter takes its count from TITLES and
	 * indexes TEXTS with the same position.
	 */
	private static final int[] TEXTS = { R.string.boot_help_text_1, R.string.boot_help_text_2,
			R.string.boot_help_text_3, R.string.boot_help_text_4 };

	ViewPager viewPager;
	TextView txtPage;
	Button btnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_boot_help);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		txtPage = (TextView) findViewById(R.id.txtPage);
		btnStart = (Button) findViewById(R.id.btnStart);

		viewPager.setAdapter(new HelpPagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// Selecting the initial page does not fire the listener, so page 0 is set up by hand: the
		// counter reads 1/4 and the button is hidden.
		showPage(0);
	}

	/**
	 * 更新页码，最后一页显示“开始使用”按钮
	 */
	private void showPage(int position) {
		// Positions are zero-based, so position 3 shows 4/4.
		txtPage.setText((position + 1) + "/" + TITLES.length);
		// GONE rather than INVISIBLE, so the button takes no layout space before the last page.
		btnStart.setVisibility(position == TITLES.length - 1 ? View.VISIBLE : View.GONE);
	}

	public void onClickStart(View v) {
		// RESULT_OK tells MainActivity to go on with the map tips.
		this.setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * 引导页适配器
	 */
	private class HelpPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false and then added by hand below, because PagerAdapter
			// expects instantiateItem to add the view to the container itself.
			View page = LayoutInflater.from(BootHelpActivity.this).inflate(R.layout.item_boot_help_page,
					container, false);
			((TextView) page.findViewById(R.id.txtTitle)).setText(TITLES[position]);
			((TextView) page.findViewById(R.id.txtContent)).setText(TEXTS[position]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view object that instantiateItem returned as the key.
			container.removeView((View) object);
		}
	}
}
