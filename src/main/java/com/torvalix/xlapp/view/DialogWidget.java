/*
 * Wraps a Dialog whose content comes from a layout resource and offers id-based helpers to fill in
 * text, toggle visibility and wire clicks. Every wired view reports to the single listener given
 * at construction and then closes the dialog.
 */
package com.torvalix.xlapp.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * 自定义布局的Dialog，按钮点击回调 OnDialogClickListener 后自动关闭
 */
public class DialogWidget extends Dialog {

    /**
     * 按钮点击回调，用 v.getId() 区分按钮
     */
    public interface OnDialogClickListener {
        void onClick(View v);
    }

    /**
     * Null when built with the three-argument constructor, in which case wired views only dismiss
     * the dialog.
     */
    private OnDialogClickListener listener;

    public DialogWidget(Context context, int themeResId, int layoutResId) {
        this(context, themeResId, layoutResId, null);
    }

    public DialogWidget(Context context, int themeResId, int layoutResId, OnDialogClickListener listener) {
        super(context, themeResId);
        this.listener = listener;
        // The content is set here so the id helpers can find views right after construction.
        setContentView(layoutResId);
    }

    /**
     * 设置文字
     *
     * @param viewId TextView（或Button）的id
     * @param text   文字
     */
    public void setText(int viewId, String text) {
        // Missing ids and views that are not TextViews are ignored without error.
        View view = findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * 为控件设置点击事件：回调listener后关闭对话框
     *
     * @param viewId 控件id
     */
    public void setOnClickListener(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, so it still sees the dialog's views in
                    // their current state.
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * 显示或隐藏控件
     *
     * @param viewId  控件id
     * @param visible true 显示，false 隐藏（GONE）
     */
    public void setVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
