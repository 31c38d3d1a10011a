/*
 * Provides a centred loading dialog with one message line, sized 300 by 80 dp; loading shows or
 * re-shows it with new text and closeLoading hides it.
 */
package com.torvalix.xlapp.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.torvalix.xlapp.R;

/**
 * 自定义进度加载框
 *
 */
public class ProgressDialog extends Dialog {

    private TextView tvMsg;// 提示消息

    public ProgressDialog(Context context) {
        this(context, R.style.CustomProgressDialog, "");
    }

    public ProgressDialog(Context context, String strMessage) {
        this(context, R.style.CustomProgressDialog, strMessage);
    }

    /**
     * setContentView must come before findViewById, otherwise tvMsg would be null and setMessage
     * would do nothing.
     */
    private ProgressDialog(Context context, int theme, String strMessage) {
        super(context, theme);
        setContentView(R.layout.dialog_progress_loading);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        setMessage(strMessage);
        getWindow().setLayout(DensityUtil.dip2px(300), DensityUtil.dip2px(80));
    }

    /**
     * 设置提示消息
     *
     * @param strMessage
     */
    public void setMessage(String strMessage) {
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }
    }

    /**
     * 加载
     *
     * @param message
     */
    public void loading(String message) {
        // Defaults to cancelable, so the back key can close it.
        this.loading(message, true);
    }

    public void loading(String message, boolean cancelable) {
        setCancelable(cancelable);
        if (isShowing()) {
            // A visible dialog is cancelled and dismissed first, so cancel listeners fire, then it
            // is shown again with the new message.
            this.cancel();
            this.dismiss();
        }
        setMessage(message);
        show();
    }

    /**
     * 判断是否正在加载
     *
     * @return
     */
    public boolean isLoading() {
        return isShowing();
    }

    /**
     * 关闭加载
     */
    public void closeLoading() {
        if (isLoading()) {
            this.cancel();
            this.dismiss();
        }
    }

}
