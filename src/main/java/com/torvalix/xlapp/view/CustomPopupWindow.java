/*
 * Abstract popup whose subclass supplies the content view; the constructor makes it half the
 * screen width, wraps its height, and makes it focusable and closable by an outside touch.
 * showPopupWindow toggles it: open below an anchor, or closed if already showing.
 */
package com.torvalix.xlapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;

/**
 * 自定义PopupWindow显示
 */
public abstract class CustomPopupWindow extends PopupWindow {

    private LayoutInflater inflater;


    public CustomPopupWindow(Activity context) {
        super(context);
        try {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // initContentView runs inside this superclass constructor, before the subclass's own
            // fields are initialized, so it must not depend on them.
            setContentView(initContentView(inflater));

            int w = context.getWindowManager().getDefaultDisplay().getWidth();
            //设置弹出窗体的宽
            this.setWidth(w / 2);
            this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.update();
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            this.setBackgroundDrawable(dw);

            this.setAnimationStyle(R.style.style_animation_custom_popupwindow);
        } catch (Exception e) {
            Logger.e("自定义PopupWindow初始化出现异常.", e);
        }
    }

    protected abstract View initContentView(LayoutInflater inflater);

    /**
     * 显示popupWindow
     *  @param parent 父视图
     *
     */
    public void showPopupWindow(View parent) {
        try {
            if (!this.isShowing()) {
                // 以下拉方式显示popupwindow
                int xoff = parent.getLayoutParams().width / 2;
                // xoff is half the anchor's layout width; for MATCH_PARENT (-1) or WRAP_CONTENT
                // (-2), integer division gives 0 or -1. 28 is a vertical pixel offset.
                this.showAsDropDown(parent, xoff, 28);
            } else {
                this.dismiss();
            }

        } catch (Exception e) {
            Logger.d("显示PopupWindow出现异常.", e);
        }
    }
}
