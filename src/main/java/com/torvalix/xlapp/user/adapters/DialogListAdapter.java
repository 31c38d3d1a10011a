/*
 * Adapts a string array to single-text rows for a list dialog. It reuses convert views and uses
 * the position as the item id.
 */
package com.torvalix.xlapp.user.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvalix.xlapp.R;

/**
 * 列表对话框的适配器，每行一个文字
 */
public class DialogListAdapter extends BaseAdapter {

	private Context context;
	private String[] items;

	public DialogListAdapter(Context context, String[] items) {
		this.context = context;
		// A null array becomes empty, so getCount returns 0 instead of throwing.
		this.items = items == null ? new String[0] : items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation and icon hiding happen only for new rows. Recycled rows already have the icon
		// hidden, so only the text is reset.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.dialog_list_item_layout, parent, false);
			// 行布局与 LineTypeAdapter 共用，这里没有图标
			View img = convertView.findViewById(R.id.img);
			// The null check keeps this working if the shared row layout has no img view.
			if (img != null) {
				img.setVisibility(View.GONE);
			}
		}
		TextView tv = (TextView) convertView.findViewById(R.id.txtTitle);
		tv.setText(items[position]);
		return convertView;
	}
}
