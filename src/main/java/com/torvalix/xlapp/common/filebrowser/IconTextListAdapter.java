/*
 * Draws each IconText as an IconTextView and reuses recycled rows. A checkbox appears only on file
 * entries, and it mirrors the entry's selection flag. The list set by the caller is the one drawn,
 * so selection changes made on its entries appear after notifyDataSetChanged.
 */
package com.torvalix.xlapp.common.filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表适配器，每行是一个 IconTextView.
 */
public class IconTextListAdapter extends BaseAdapter {

    private final Context context;
    private List<IconText> items = new ArrayList<>();

    public IconTextListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 设置数据；保留传入列表的引用，条目的选中状态改变后调用 notifyDataSetChanged 即可刷新
     */
    public void setListItems(List<IconText> items) {
        // Null becomes an empty list, so getCount returns 0.
        this.items = items == null ? new ArrayList<IconText>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IconText getItem(int position) {
        // There is no range check here; the list view asks only for positions below getCount.
        return items.get(position);
    }

    /**
     * id 即位置，FileBrowser 用 id 取 mDirectoryList 中的条目
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconTextView view;
        if (convertView instanceof IconTextView) {
            view = (IconTextView) convertView;
        } else {
            // A new row is built only when the recycled view is missing or is not an IconTextView;
            // the setting below then stays with the view through reuse.
            view = new IconTextView(context);
            // 复选框只显示 IconText 的状态，点击交给整行（FileBrowser 切换选中）
            view.getCheckBoxSelect().setClickable(false);
        }
        IconText item = items.get(position);
        view.getTextViewName().setText(item.getText());
        view.getImageViewIcon().setImageDrawable(item.getIcon());
        // 类型0（目录、返回上级）不显示复选框，INVISIBLE 保持各行图标对齐
        if (item.getType() == 0) {
            view.getCheckBoxSelect().setVisibility(View.INVISIBLE);
        } else {
            view.getCheckBoxSelect().setVisibility(View.VISIBLE);
            // The checked state is set on every bind, because a recycled row may still show
            // another item's state; on type 0 rows the box is hidden instead.
            view.getCheckBoxSelect().setChecked(item.isSelect());
        }
        return view;
    }
}
