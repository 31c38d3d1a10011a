/*
 * Draws a small count label on top of another view. The constructor styles the label. When the
 * target already sits in a ViewGroup, it replaces the target with a FrameLayout that holds the
 * target first and the label second. Changing the position rebuilds the label's FrameLayout
 * parameters, while show and hide only toggle visibility. The caller supplies the number through
 * setText.
 */
package com.torvalix.xlapp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：显示在目标控件上的未读数量（红底圆角）。
 * 构造时把目标控件包进一个 FrameLayout（占用目标原来的位置和布局参数），角标叠在其上，默认隐藏。
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    /**
     * Red with 0xCC alpha, so the badge is partly transparent.
     */
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    /**
     * Read by createLayoutParams and changed through setBadgePosition.
     */
    private int badgePosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        init();
        if (target != null) {
            applyTo(target);
        }
    }

    private void init() {
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // dip truncates, so 4dp at density 1.5 gives 6px on each side. There is no vertical
        // padding because the height is fixed by the layout params.
        int padding = dip(4);
        setPadding(padding, 0, padding, 0);
        setSingleLine(true);

        // The corner radius is half the 16dp height, so a single digit at the 16dp minimum width
        // draws as a circle and longer text becomes a pill.
        float r = dip(8);
        float[] radii = new float[]{r, r, r, r, r, r, r, r};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(DEFAULT_BADGE_COLOR);
        setBackground(background);
        setMinWidth(dip(16));

        setVisibility(View.GONE);
    }

    /**
     * 用 FrameLayout 替换目标控件在父布局中的位置，再把目标和角标放进去。目标还没有父布局时不做包装，
     * 角标也就不会显示。
     */
    private void applyTo(View target) {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        // The layout params and index are read before removal, so the container takes exactly the
        // target's old slot and size.
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        int index = group.indexOfChild(target);

        FrameLayout container = new FrameLayout(getContext());
        // The target has to leave its old parent before the FrameLayout can adopt it, because a
        // view can have only one parent.
        group.removeView(target);
        group.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target so that it draws above it.
        container.addView(this, createLayoutParams());
    }

    /**
     * 角标位置，取值见 POSITION_* 常量（5 为居中）
     */
    public void setBadgePosition(int position) {
        this.badgePosition = position;
        // Applies only once the label sits in the wrapper. Otherwise the stored value has no
        // effect, because createLayoutParams runs only from applyTo and here.
        if (getParent() instanceof FrameLayout) {
            setLayoutParams(createLayoutParams());
        }
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        // The height is fixed at 16dp and the width follows the text; an unknown position value
        // falls through to top-right.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dip(16));
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            case POSITION_TOP_RIGHT:
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        return lp;
    }

    /**
     * 显示角标
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏角标
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    private int dip(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
