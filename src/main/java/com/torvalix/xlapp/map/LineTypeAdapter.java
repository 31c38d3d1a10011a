/*
 * List adapter for a line-type picker that pairs six localized names with six line-style icons by
 * position. getView shows row N with name N and icon N, so both arrays must stay the same length.
 */
package com.torvalix.xlapp.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvalix.xlapp.R;

public class LineTypeAdapter extends BaseAdapter {
	private String[] names;
	private static int[] imgs = { 
		R.drawable.ic_linetype_0, 
		R.drawable.ic_linetype_1,
		R.drawable.ic_linetype_2, 
		R.drawable.ic_linetype_3,
		R.drawable.ic_linetype_4,
		R.drawable.ic_linetype_5
	};
	private Context ctx;

	public static int getDrawableResId(final int ichecked) {
		// Out-of-range indexes fall back to the first icon, so 7 gives imgs[0].
		final int ii = (ichecked >= imgs.length) ? 0 : ichecked;
		return imgs[ii];
	}

	public LineTypeAdapter(Context ctx) {
		this.ctx = ctx;
		names = new String[] { 
				ctx.getString(R.string.line_type_adapter_1), ctx.getString(R.string.line_type_adapter_2), ctx.getString(R.string.line_type_adapter_3), 
			ctx.getString(R.string.line_type_adapter_4), ctx.getString(R.string.line_type_adapter_5), ctx.getString(R.string.line_type_adapter_6) 
			};
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates a row only when no recycled view is given; a recycled row is refilled
			// below.
			convertView = LayoutInflater.from(ctx).inflate(R.layout.dialog_list_item_layout, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.txtTitle);
		tv.setText(names[position]);

		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		img.setImageResource(imgs[position]);
		return convertView;
	}
}
