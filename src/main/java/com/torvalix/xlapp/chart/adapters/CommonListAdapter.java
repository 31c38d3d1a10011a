/*
 * Base ListView adapter that owns a private item list and hands each row to the subclass's
 * bingDataToListView. The row's position is kept in currentPosition during that call. setDataList
 * replaces the list with a copy, addData and updateData change it in place, and every change calls
 * notifyDataSetChanged so the list redraws.
 */
package com.torvalix.xlapp.chart.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器：保存数据列表，子类只需实现 bingDataToListView 绑定一行
 *
 * @param <T> 列表项类型
 */
public abstract class CommonListAdapter<T> extends BaseAdapter {

	private List<T> dataList = new ArrayList<T>();
	/** getView 正在绑定的位置，bingDataToListView 中用 getCurrentPosition() 取 */
	private int currentPosition = -1;

	public CommonListAdapter() {
	}

	/**
	 * 设置数据并刷新；复制一份，不改动传入的列表
	 */
	public void setDataList(List<T> list) {
		// Null becomes an empty list, so getCount returns 0.
		dataList = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
		notifyDataSetChanged();
	}

	/**
	 * 添加一项并刷新
	 */
	public void addData(T item) {
		dataList.add(item);
		notifyDataSetChanged();
	}

	/**
	 * 用 item 替换列表中与它 equals 的那一项并刷新；没有则不变
	 */
	public void updateData(T item) {
		// indexOf relies on equals, so T must define equality for a replacement to match; only the
		// first equal item is replaced.
		int index = dataList.indexOf(item);
		if (index >= 0) {
			dataList.set(index, item);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/**
	 * 超出范围时返回null
	 */
	@Override
	public T getItem(int position) {
		// Out-of-range positions, such as -1, give null instead of throwing.
		if (position < 0 || position >= dataList.size()) {
			return null;
		}
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids follow the items only while their order stays the same.
		return position;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 先记下位置，子类在 bingDataToListView 中据此计算行类型
		currentPosition = position;
		// getCurrentPosition is meaningful only while this call runs.
		return bingDataToListView(getItem(position), convertView);
	}

	/**
	 * 把一项数据绑定到一行视图
	 *
	 * @param itemData    数据
	 * @param convertView 可复用的视图，可能为null
	 * @return 这一行的视图
	 */
	public abstract View bingDataToListView(T itemData, View convertView);
}
