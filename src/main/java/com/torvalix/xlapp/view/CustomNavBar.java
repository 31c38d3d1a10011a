/*
 * Title bar that inflates a fixed layout with left, center and right slots, each holding a text
 * view and an image view, and shows those given content. The two-argument constructor reads six
 * attributes and passes them to the setters, which make views visible. Click listeners and the
 * view getters then act only on views that are visible at call time, so content must be set before
 * listeners are attached. The ClickType constants pick one view, while TEXT, IMAGE, LEFT, CENTER
 * and RIGHT serve both as attribute indices and as the older (type, position) addressing.
 */
package com.torvalix.xlapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;

/**
 * 自定义的导航条
 */
public class CustomNavBar extends LinearLayout {

    /**
     * 文本
     */
    public static final int TEXT = 4;

    /**
     * 图片
     */
    public static final int IMAGE = 3;

    /**
     * 左
     */
    public static final int LEFT = 0;

    /**
     * 中
     */
    public static final int CENTER = 1;

    /**
     * 右
     */
    public static final int RIGHT = 2;

    /**
     * 点击左边文本
     */
    public static final int ClickType_LEFT_TEXT = 1;

    /**
     * 点击左边图片
     */
    public static final int ClickType_LEFT_IMAGE = 2;

    /**
     * 点击中间文本
     */
    public static final int ClickType_CENTER_TEXT = 3;

    /**
     * 点击中间图片
     */
    public static final int ClickType_CENTER_IMAGE = 4;

    /**
     * 点击右边文本
     */
    public static final int ClickType_RIGHT_TEXT = 5;

    /**
     * 点击右边图片
     */
    public static final int ClickType_RIGHT_IMAGE = 6;

    /**
     * 左文本控件
     */
    private TextView tvLeft;

    /**
     * 中心按钮控件
     */
    private TextView btnCenter;

    /**
     * 中心图片控件
     */
    private ImageButton ibCenter;

    /**
     * 右边文本控件
     */
    private TextView tvRight;

    /**
     * 左边图片控件
     */
    private ImageView ivLeft;

    /**
     * 右边图片控件
     */
    private ImageView ivRight;

    /**
     * 左边的图片的布局
     */
    private LinearLayout llLeft;

    /**
     * 右边的文本布局
     */
    private LinearLayout llRight;

    /**
     * This constructor only inflates and applies no custom attributes, so each slot keeps the
     * visibility set in the layout file.
     */
    public CustomNavBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.initView(context);
    }

    /**
     * 初始化的视图
     *
     * @param context
     */
    private void initView(Context context) {
        // Inflating with this as root attaches the layout's children directly, so the lookups
        // below search this view's own tree.
        View.inflate(context, R.layout.custom_titlebar, this);
        tvLeft = (TextView) findViewById(R.id.tv_titlebar_left);
        btnCenter = (TextView) findViewById(R.id.btn_titlebar_center);
        tvRight = (TextView) findViewById(R.id.tv_titlebar_right);
        ivLeft = (ImageView) findViewById(R.id.iv_titlebar_left);
        ibCenter = (ImageButton) findViewById(R.id.ib_titlebar_center);
        ivRight = (ImageView) findViewById(R.id.iv_titlebar_right);

        // The left text and left image share this layout as their click target.
        llLeft = (LinearLayout) findViewById(R.id.ll_left);

        llRight = (LinearLayout) findViewById(R.id.ll_right);
    }

    public CustomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);

        try {
            // 获得属性参数
            TypedArray a;
            // Attribute indices come from the position constants: left text 0, center text 1,
            // right text 2, left image 3, center image 4 (TEXT), right image 5 (IMAGE + RIGHT).
            a = context.obtainStyledAttributes(attrs,
                    R.styleable.custom_navbar_attrs);
            String leftText = a.getString(LEFT);
            int leftImage = a.getResourceId(IMAGE, 0);
            String centerText = a.getString(CENTER);
            int centerImage = a.getResourceId(TEXT, 0);
            String rightText = a.getString(RIGHT);
            int rightImage = a.getResourceId(IMAGE + RIGHT, 0);
            // All values are copied out before recycle, since a TypedArray must not be read after
            // it is returned.
            a.recycle();

            // A null text leaves its view as the layout set it, while setLeftImage always shows
            // the left image, falling back to a default back icon when the attribute is absent.
            this.setLeftText(leftText);
            this.setRightText(rightText);
            this.setCenterText(centerText);
            this.setLeftImage(leftImage);
            this.setRightImage(rightImage);
            this.setCenterImage(centerImage);

        } catch (Exception e) {
            // Catching here keeps a bad attribute from failing layout inflation; the bar may then
            // be left partly configured.
            Logger.e("顶部导航条初始化出现异常.", e);
        }
    }

    /**
     * &#064;Deprecated 使用setOnItemclickListner(int, OnClickListener)
     * 为界面布局设置点击事件<br>
     *
     * @param type    类型
     * @param aligh   位置
     * @param listner 事件监听
     */
    @Deprecated
    public void setOnItemclickListner(int type, int aligh,
                                      OnClickListener listner) {
        // A null listener is ignored here, whereas the two-argument form passes it on; for example
        // type TEXT with aligh RIGHT maps to ClickType_RIGHT_TEXT, and any other type does
        // nothing.
        if (listner != null) {
            // 说明是文本控件
            if (type == TEXT) {
                switch (aligh) {
                    case LEFT:
                        this.setOnItemclickListner(ClickType_LEFT_TEXT,
                                listner);
                        break;
                    case CENTER:
                        this.setOnItemclickListner(ClickType_CENTER_TEXT,
                                listner);
                        break;
                    case RIGHT:
                        this.setOnItemclickListner(ClickType_RIGHT_TEXT,
                                listner);
                        break;
                    default:
                        break;
                }
            } else if (type == IMAGE) {
                switch (aligh) {
                    case LEFT:
                        this.setOnItemclickListner(ClickType_LEFT_IMAGE,
                                listner);
                        break;
                    case CENTER:
                        this.setOnItemclickListner(ClickType_CENTER_IMAGE,
                                listner);
                        break;
                    case RIGHT:
                        this.setOnItemclickListner(ClickType_RIGHT_IMAGE,
                                listner);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 为界面布局设置点击事件<br>
     *
     * @param clickType 类型, 请参考 ClickType_XXXX
     * @param listner   事件监听
     */
    public void setOnItemclickListner(int clickType, OnClickListener listner) {

        // Left text and left image both register on llLeft, so whichever is set last handles the
        // whole left area; center and right attach to the view itself. A view not visible at this
        // moment gets no listener, and making it visible later does not add one.
        try {
            switch (clickType) {
                case ClickType_LEFT_TEXT:
                    if (tvLeft.getVisibility() == View.VISIBLE) {
                        llLeft.setOnClickListener(listner);
                    }
                    break;
                case ClickType_LEFT_IMAGE:
                    if (ivLeft.getVisibility() == View.VISIBLE) {
                        llLeft.setOnClickListener(listner);
                    }
                    break;
                case ClickType_CENTER_TEXT:
                    if (btnCenter.getVisibility() == View.VISIBLE) {
                        btnCenter.setOnClickListener(listner);
                    }
                    break;
                case ClickType_CENTER_IMAGE:
                    if (ibCenter.getVisibility() == View.VISIBLE) {
                        ibCenter.setOnClickListener(listner);
                    }
                    break;
                case ClickType_RIGHT_TEXT:
                    if (tvRight.getVisibility() == View.VISIBLE) {
                        tvRight.setOnClickListener(listner);
                    }
                    break;
                case ClickType_RIGHT_IMAGE:
                    if (ivRight.getVisibility() == View.VISIBLE) {
                        ivRight.setOnClickListener(listner);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.e("点击顶部导航条的按钮出现异常.", e);
        }
    }

    /**
     * 获得按钮控件
     *
     * @param clickType 类型
     * @return 按钮
     */
    public ImageView getImageView(int clickType) {
        // Returns null for a hidden view or a text ClickType; the center slot is returned as its
        // ImageButton, which is an ImageView.
        ImageView iv = null;
        try {
            switch (clickType) {
                case ClickType_LEFT_IMAGE:
                    if (ivLeft.getVisibility() == View.VISIBLE) {
                        iv = ivLeft;
                    }
                    break;
                case ClickType_CENTER_IMAGE:
                    if (ibCenter.getVisibility() == View.VISIBLE) {
                        iv = ibCenter;
                    }
                    break;
                case ClickType_RIGHT_IMAGE:
                    if (ivRight.getVisibility() == View.VISIBLE) {
                        iv = ivRight;
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.e("点击顶部导航条的按钮出现异常.", e);
        }

        return iv;
    }

    /**
     * 获得文本控件
     *
     * @param clickType 类型
     * @return 按钮
     */
    public TextView getTextView(int clickType) {
        // Returns null when the chosen text view is hidden or clickType names an image.
        TextView tv = null;
        try {
            switch (clickType) {
                case ClickType_LEFT_TEXT:
                    if (tvLeft.getVisibility() == View.VISIBLE) {
                        tv = tvLeft;
                    }
                    break;
                case ClickType_CENTER_TEXT:
                    if (btnCenter.getVisibility() == View.VISIBLE) {
                        tv = btnCenter;
                    }
                    break;
                case ClickType_RIGHT_TEXT:
                    if (tvRight.getVisibility() == View.VISIBLE) {
                        tv = tvRight;
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.e("点击顶部导航条的按钮出现异常.", e);
            e.printStackTrace();
        }
        return tv;
    }

    /**
     * 给左边的按钮设置背景
     *
     * @param leftImage 左边按钮的背景
     */
    private void setLeftImage(int leftImage) {
        // Both branches show the left image, so it is visible after attribute setup even without a
        // leftImage value; 0 selects the default back icon.
        if (leftImage == 0) {
            // 给按钮设置默认样式
            ivLeft.setVisibility(View.VISIBLE);
            ivLeft.setImageResource(R.drawable.custom_titlebar_btn_back);
        } else {
            ivLeft.setVisibility(View.VISIBLE);
            ivLeft.setImageResource(leftImage);
        }
    }

    /**
     * 给右边的按钮设置背景
     *
     * @param rightImage 右边按钮的背景
     */
    public void setRightImage(int rightImage) {
        // Unlike the left slot, 0 hides the right image.
        if (rightImage == 0) {
            ivRight.setVisibility(View.GONE);
        } else {
            ivRight.setVisibility(View.VISIBLE);
            ivRight.setImageResource(rightImage);
        }
    }

    /**
     * 给中间的按钮设置背景
     *
     * @param centerImage 中间按钮的背景
     */
    private void setCenterImage(int centerImage) {
        // The center image is set as the center image button's background.
        if (centerImage != 0) {
            // 0 leaves the button's visibility as the layout set it.
            ibCenter.setVisibility(View.VISIBLE);
            ibCenter.setBackgroundResource(centerImage);
        }
    }

    /**
     * 给左边按钮设置文字
     *
     * @param leftText 左边按钮的文字
     */
    public void setLeftText(String leftText) {
        // Null leaves the view as it was and does not hide text shown earlier, while an empty
        // string still makes the view visible.
        if (leftText != null) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(leftText);
        }
    }

    /**
     * 给右边按钮设置文字
     *
     * @param rightText 右边按钮的文字
     */
    public void setRightText(String rightText) {
        if (rightText != null) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(rightText);
        }
    }

    /**
     * 给中间按钮设置文字
     *
     * @param centerText 中间按钮的文字
     */
    public void setCenterText(String centerText) {
        if (centerText != null) {
            btnCenter.setVisibility(View.VISIBLE);
            btnCenter.setText(centerText);
        }
    }

    /**
     * 设置右导航按钮的启用状态，如果右导航按钮的启用状态为false,点击右导航按钮没有任何效果
     *
     * @param isable 是否启用
     */
    public void setRightStatus(boolean isable) {
        // A disabled view delivers no clicks, so listeners on the right text or image stop firing
        // until re-enabled.
        tvRight.setEnabled(isable);
        ivRight.setEnabled(isable);
    }

    /**
     * 获取右边的文本按钮
     *
     * @return TextView
     */
    public TextView getRightTextView() {
        // Returned regardless of visibility, unlike getTextView(ClickType_RIGHT_TEXT), which
        // returns null while hidden.
        return tvRight;
    }

    /**
     * 获取右边的文本布局
     *
     * @return LinearLayout
     */
    public LinearLayout getLlRight() {
        return llRight;
    }

}
