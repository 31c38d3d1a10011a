/*
 * Builds one list row in code: a horizontal, vertically centred LinearLayout with a 48dp minimum
 * height that holds a checkbox, an icon and a name label, exposed through getters so an adapter
 * can fill them.
 */
package com.torvalix.xlapp.common.filebrowser;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvalix.xlapp.utils.DensityUtil;

/**
 * 图标文字条目视图.
 */
public class IconTextView extends LinearLayout {
    private static final String TAG = "IconTextView";

    private TextView textViewName;
    private CheckBox checkBoxSelect;
    private ImageView imageViewIcon;

    public IconTextView(Context context) {
        super(context);

        //设置容器水平排布
        this.setOrientation(HORIZONTAL);

        //让容器里面的组件垂直居中
        this.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is in raw pixels, unlike the sizes below that are converted from dp with dip2px.
        this.setPadding(0, 2, 2, 2);
        this.setMinimumHeight(DensityUtil.dip2px(48.0F));

        //文字的布局参数
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        imageViewIcon = new ImageView(context);
        imageViewIcon.setPadding(4, 4, 4, 4);

        checkBoxSelect = new CheckBox(context);
        // A focusable child inside a list row stops the ListView from getting item clicks, so the
        // checkbox must stay unfocusable.
        checkBoxSelect.setFocusable(false);

        textViewName = new TextView(context);

        // The order of the addView calls sets left-to-right order: a 48dp-wide checkbox, a 60×46dp
        // icon, then the text.
        addView(checkBoxSelect, new LinearLayout.LayoutParams(
                DensityUtil.dip2px(48.0F),
                LayoutParams.FILL_PARENT
        ));

        // 参数1：图标宽；参数二：图标高
        addView(imageViewIcon, new LinearLayout.LayoutParams(
                DensityUtil.dip2px(60.0F),
                DensityUtil.dip2px(46.0F)
        ));

        addView(textViewName, param);
    }


    public TextView getTextViewName() {
        return textViewName;
    }

    public CheckBox getCheckBoxSelect() {
        return checkBoxSelect;
    }

    public ImageView getImageViewIcon() {
        return imageViewIcon;
    }
}
