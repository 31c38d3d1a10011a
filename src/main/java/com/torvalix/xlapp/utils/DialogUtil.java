/*
 * Wraps common dialog patterns: a custom two-button widget, a message that closes itself, plain
 * alert boxes and a list picker. The widget-based and list methods first check that the context is
 * not a finishing Activity and return null when it is, so callers must handle a null dialog. The
 * plain alert methods build and show their dialog without that check.
 */
package com.torvalix.xlapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torvalix.xlapp.R;
import com.torvalix.xlapp.user.adapters.DialogListAdapter;
import com.torvalix.xlapp.view.DialogWidget;

/**
 * 对话框工具类
 */
public class DialogUtil {

    // 单选对话框回调接口
    public interface OnAlertSelectId {
        void onClick(int which);
    }

    /**
     * 显示两个按钮的对话框
     *
     * @param context       上下文
     * @param msg           消息内容
     * @param buttonLeft    左边按钮
     * @param buttonRight   右边按钮
     * @param Listener      对话框按钮的监听
     * @param isCancelabled 是否点击返回键进行取消显示。
     * @return
     */
    public static Dialog showTwoBtn(Context context, String msg, String buttonLeft, String buttonRight, DialogWidget.OnDialogClickListener Listener,
                                    boolean isCancelabled) {

        DialogWidget dialogWidget = null;

        // Skips building the dialog when the Activity is finishing; non-Activity contexts always
        // pass, and a skipped call returns null.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {

            dialogWidget = new DialogWidget(context, R.style.DialogWidget, R.layout.dialog_widget_two_btn, Listener);
            dialogWidget.setText(R.id.contenta, msg);
            dialogWidget.setText(R.id.btn_left, buttonLeft);
            dialogWidget.setText(R.id.btn_right, buttonRight);
            dialogWidget.setOnClickListener(R.id.btn_left);
            dialogWidget.setOnClickListener(R.id.btn_right);
            dialogWidget.setCanceledOnTouchOutside(true);
            // Applied after setCanceledOnTouchOutside, so the caller's flag is the last cancel
            // setting made.
            dialogWidget.setCancelable(isCancelabled);
            dialogWidget.show();

        }
        return dialogWidget;
    }

    /**
     * 只显示msg
     *
     * @param context
     * @param msg
     * @return
     */

    public static Dialog showOnlyTitle(Context context, String msg) {
        DialogWidget dialogWidget = null;

        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            // Uses the two-button layout without a listener and hides its button row and divider
            // line, leaving only the message.
            dialogWidget = new DialogWidget(context, R.style.DialogWidget, R.layout.dialog_widget_two_btn);
            dialogWidget.setText(R.id.contenta, msg);
            dialogWidget.setVisible(R.id.ll_btn, false);
            dialogWidget.setVisible(R.id.btn_top_line, false);

            dialogWidget.setCanceledOnTouchOutside(true);
            dialogWidget.show();
            /*********************** 3秒后关闭对话框**********************************/
            final Dialog finalDialog = dialogWidget;
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, normally the UI thread; after 3000 ms the dialog is dismissed
            // whether or not the user already closed it.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finalDialog.dismiss();

                }
            }, 3000);
        }

        return dialogWidget;
    }

    /**
     * 显示一般消息弹出框
     *
     * @param ctx            上下文
     * @param title          标题
     * @param content        消息内容
     * @param isFinishParent true\false 是否退出当前activity
     * @return
     */
    public static Dialog showDialog(final Context ctx, String title, String content, final boolean isFinishParent) {
        // A null title falls back to "提示"; the message is shown as given.
        final AlertDialog d = new AlertDialog.Builder(ctx).setTitle(title == null ? "提示" : title)
                .setMessage(content) // 信息
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Finishes the host only when the flag is set and ctx really is an
                        // Activity; otherwise the tap just closes the dialog.
                        if (isFinishParent && ctx instanceof Activity) {
                            Activity a = (Activity) ctx;
                            a.finish();
                        }
                    }
                }).create();// 创建
        d.show();
        return d;
    }

    /**
     * 显示一般消息弹出框
     *
     * @param ctx      上下文
     * @param title    标题
     * @param content  消息内容
     * @param alertDo  Alert事件
     * @return
     */
    public static Dialog showDialog(final Context ctx, String title, String content, DialogInterface.OnClickListener alertDo) {
        // Same layout as the overload above, but the positive button goes to alertDo; a null
        // alertDo just closes the dialog.
        final AlertDialog d = new AlertDialog.Builder(ctx).setTitle(title == null ? "提示" : title)
                .setMessage(content) // 信息
                .setPositiveButton("确定", alertDo).create();// 创建
        d.show();
        return d;
    }

    public static Dialog showDialogOkCancel(final Context ctx, String title, String content, DialogInterface.OnClickListener okListener) {
        final AlertDialog d = new AlertDialog.Builder(ctx).setTitle(title == null ? "提示" : title)
                .setMessage(content) // 信息
                .setNegativeButton("取消", null).setPositiveButton("确定", okListener).create();// 创建
        d.show();
        return d;
    }

    /**
     * 显示一个简单的列表弹出框
     *
     * @param context 上下文
     * @param items   选项
     * @param alert   alert事件
     */
    public static Dialog showListAlert(Context context, String[] items, DialogInterface.OnClickListener alert) {
        AlertDialog dialog = null;
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            // Each string in items becomes a row; alert receives the tapped row's position as its
            // which argument.
            DialogListAdapter listAdapter = new DialogListAdapter(context, items);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.cus_title, null);
            TextView titleView = (TextView) view.findViewById(R.id.tv_title);
            builder.setAdapter(listAdapter, alert);
            dialog = builder.create();
            builder.show();
        }
        return dialog;
    }

}
