/*
 * Builds a PopupWindow around a ListView whose rows are described by parallel arrays indexed by
 * row position. The constructor normalizes these inputs, copies the initial check states, and sets
 * the window's size and dismissal behavior. The inner adapter renders each row from the arrays and
 * keeps the current check state in the copied array. Row taps go straight to the caller's
 * listener. Check-box taps update the array first and then reach that row's own listener.
 */
package com.torvalix.xlapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.utils.DensityUtil;

/**
 * 下拉弹出菜单：每行一个文本，可带图标和复选框。
 * 点击行交给 OnItemClickListener（由调用方自己 dismiss）；点击复选框切换勾选并调用该行的复选框监听。
 */
public class PopMenu extends PopupWindow {

    private final Context context;
    /**
     * Never null; its length sets the row count and the size of checkBoxValues.
     */
    private final String[] items;
    /**
     * imgRes, isCheckBox and checkBoxListeners may each be null or shorter than items. A missing
     * entry means no icon, no box or no callback for that row.
     */
    private final int[] imgRes;
    private final boolean[] isCheckBox;
    private final View.OnClickListener[] checkBoxListeners;
    /**
     * Holds the live check state of each row, so the state survives view recycling.
     */
    private final boolean[] checkBoxValues;

    /**
     * @param context           上下文
     * @param items             菜单文本
     * @param imgRes            每行图标，可为 null
     * @param isCheckBox        每行是否显示复选框，可为 null
     * @param widthDp           菜单宽度(dp)
     * @param itemClickListener 行点击事件
     * @param checkBoxListeners 复选框点击事件，元素可为 null
     * @param checkBoxValues    复选框初始勾选状态，可为 null
     */
    public PopMenu(Context context, String[] items, int[] imgRes, boolean[] isCheckBox, int widthDp,
                   AdapterView.OnItemClickListener itemClickListener,
                   View.OnClickListener[] checkBoxListeners, boolean[] checkBoxValues) {
        super(context);
        this.context = context;
        this.items = items != null ? items : new String[0];
        this.imgRes = imgRes;
        this.isCheckBox = isCheckBox;
        this.checkBoxListeners = checkBoxListeners;
        // Copied, so toggling a box does not write into the caller's array.
        this.checkBoxValues = new boolean[this.items.length];
        // Extra initial values are dropped and missing ones stay false; for example, two values
        // for four rows leave rows 2 and 3 unchecked.
        if (checkBoxValues != null) {
            System.arraycopy(checkBoxValues, 0, this.checkBoxValues, 0,
                    Math.min(checkBoxValues.length, this.checkBoxValues.length));
        }

        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(0xFFE0E0E0));
        listView.setDividerHeight(1);
        listView.setAdapter(new PopMenuAdapter());
        // The listener receives the row position, which is also the index into items.
        listView.setOnItemClickListener(itemClickListener);
        setContentView(listView);

        // DensityUtil.dip2px turns widthDp into pixels, and the height follows the rows.
        setWidth(DensityUtil.dip2px(widthDp));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable, so the window receives the back key while it is shown.
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is needed for outside touches and the back key to close the window.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private class PopMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every branch below resets the icon, the box's visibility
            // and its listener instead of relying on inflated defaults.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.pop_menu_item, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.pop_menu_icon);
            TextView text = (TextView) convertView.findViewById(R.id.pop_menu_text);
            final CheckBox check = (CheckBox) convertView.findViewById(R.id.pop_menu_check);

            text.setText(items[position]);

            // A resource id of 0 means the row has no icon.
            if (imgRes != null && position < imgRes.length && imgRes[position] != 0) {
                icon.setImageResource(imgRes[position]);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

            if (isCheckBox != null && position < isCheckBox.length && isCheckBox[position]) {
                check.setVisibility(View.VISIBLE);
                // The state comes from checkBoxValues rather than from the recycled view, so a
                // reused row never shows another row's check.
                check.setChecked(checkBoxValues[position]);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box has already toggled itself when this runs.
                        checkBoxValues[position] = check.isChecked();
                        // v is the CheckBox itself, so the listener can read the new state with
                        // isChecked.
                        if (checkBoxListeners != null && position < checkBoxListeners.length
                                && checkBoxListeners[position] != null) {
                            checkBoxListeners[position].onClick(v);
                        }
                    }
                });
            } else {
                check.setVisibility(View.GONE);
                // Clearing the listener stops a recycled view from writing into a row that has no
                // box.
                check.setOnClickListener(null);
            }
            return convertView;
        }
    }
}
