/*
 * Dialog on a fixed layout whose window size is set once in the constructor from dp values, then
 * filled through setters that return this for chaining: title, message or a custom content view,
 * and the confirm and cancel buttons. The setters only look up views in that layout, so the order
 * of setter calls does not matter.
 */
package com.torvalix.xlapp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvalix.xlapp.R;

/**
 * 自定义样式的Dialog
 */
public class CustomDialog extends Dialog {
    private static int default_width = 0; // 默认宽度
    private static int default_height = 0;// 默认高度

    public CustomDialog(Context context) {
        this(context, default_width, default_height);
    }

    public CustomDialog(Context context, int width, int height) {
        super(context, R.style.Dialog);
        // The content view is set before the window attributes are edited, so the layout's views
        // already exist when the setters look them up.
        setContentView(R.layout.custom_dialog_layout);

        Window window = getWindow(); // 得到对话框
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getDensity(context);
        // 宽度为0时铺满
        if (width == 0) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            // Sizes are in dp, scaled by screen density and truncated to whole pixels: 300 at
            // density 1.5 gives 450 px, and 301 gives 451 (451.5 truncated).
            params.width = (int) (width * density);
        }
        // 高度为0时自适应内容
        if (height == 0) {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = (int) (height * density);
        }
        params.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        window.setAttributes(params);
    }

    /***
     * 设置默认内容界面
     *
     * @param view 视图
     */
    public CustomDialog setMessageView(View view) {
        // The built-in message text is hidden so the supplied view takes its place; each call adds
        // another child to the content layout rather than replacing the previous one.
        findViewById(R.id.message).setVisibility(View.GONE);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(view, params);
        return this;
    }

    /**
     * 给标题赋值
     *
     * @param title 标题
     */
    public CustomDialog setTitleText(CharSequence title) {
        if (title != null) {
            TextView v = (TextView) findViewById(R.id.title);
            v.setText(title);
        }
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes the platform title setter to the layout's own title view, so a null title is
        // ignored here too.
        this.setTitleText(title);
    }

    /**
     * 给消息体赋值
     *
     * @param msg 消息体
     */
    public CustomDialog setMessage(String msg) {
        // A null message leaves the existing text in place.
        if (msg != null) {
            TextView v = (TextView) findViewById(R.id.message);
            v.setText(msg);
        }
        return this;
    }

    /**
     * 设置对话框上的确认按钮
     *
     * @param btnName  按钮的名称
     * @param listener 事件监听
     */
    public CustomDialog setOnYesListener(String btnName,
                                         View.OnClickListener listener) {
        Button btn = (Button) findViewById(R.id.positiveButton);
        btn.setText(btnName);
        btn.setOnClickListener(listener);
        return this;
    }

    /**
     * 显示并设置对话框上的取消按钮
     *
     * @param btnName  按钮的名称
     * @param listener 监听事件
     */
    public CustomDialog setOnNoListener(String btnName,
                                        View.OnClickListener listener) {
        // The separator is shown together with the cancel button, so the two always appear as a
        // pair; setOnYesListener changes no visibility.
        View viewSplit = findViewById(R.id.viewSplit);
        viewSplit.setVisibility(View.VISIBLE);
        Button btn = (Button) findViewById(R.id.negativeButton);
        btn.setVisibility(View.VISIBLE);
        btn.setText(btnName);
        btn.setOnClickListener(listener);
        return this;
    }

    /**
     * Density is the dp-to-pixel factor, e.g. 2.0 where one dp spans two pixels.
     */
    public static float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }
}
