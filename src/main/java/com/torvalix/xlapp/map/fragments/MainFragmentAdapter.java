/*
 * Keeps pages and their titles in two parallel lists, so the fragment and the title added together
 * share one position, which getItem, getPageTitle and getCount all read.
 */
package com.torvalix.xlapp.map.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager 的页面适配器，按 addFragment 的顺序排列页面及标题
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private final List<String> mTitles = new ArrayList<String>();

    public MainFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * 添加一页
     *
     * @param title 页标题
     */
    public void addFragment(Fragment fragment, String title) {
        // Both lists grow together; a position at or beyond getCount throws
        // IndexOutOfBoundsException from either getter.
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
