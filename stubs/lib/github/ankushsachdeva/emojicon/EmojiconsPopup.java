// Stand-in for emojicon's EmojiconsPopup, written for this app's callers (chart ChatActivity):
// a PopupWindow, built in code, holding a grid of emoji and a backspace key, sized to and shown
// over the soft keyboard.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * The popup offers only this one flat set of emoji, with no category pages and no recents tab,
     * unlike the emojicon library's popup, which pages its emoji by category and keeps recently
     * used ones.
     */
    private static final int[] CODE_POINTS = {
        0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
        0x1F60A, 0x1F60B, 0x1F60C, 0x1F60D, 0x1F60E, 0x1F60F, 0x1F612, 0x1F613,
        0x1F614, 0x1F616, 0x1F618, 0x1F61A, 0x1F61C, 0x1F61D, 0x1F61E, 0x1F620,
        0x1F621, 0x1F622, 0x1F623, 0x1F625, 0x1F628, 0x1F62D, 0x1F630, 0x1F631,
        0x1F633, 0x1F634, 0x1F637, 0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F44B,
        0x1F64F, 0x1F4AA, 0x1F495, 0x1F494, 0x1F339, 0x1F382, 0x1F381, 0x1F389,
        0x1F525, 0x1F319, 0x2B50, 0x26A1, 0x1F697, 0x1F6B2, 0x1F3E0, 0x1F4CD,
    };

    private final View rootView;
    private final EmojiconGridView grid;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private boolean keyboardOpen;
    private boolean pendingOpen;
    private int baseline;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        float density = context.getResources().getDisplayMetrics().density;

        Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            emojicons[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);
        }
        grid = new EmojiconGridView(context, emojicons);

        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        backspace.setGravity(Gravity.CENTER);
        int pad = (int) (8 * density);
        backspace.setPadding(pad * 2, pad, pad * 2, pad);
        // A tap deletes once, and holding the key does not repeat, unlike the library's backspace
        // key, which keeps deleting while it is held down.
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * density));
    }

    /**
     * Watches the root view's layout to tell whether the soft keyboard is open: the part of the
     * window hidden below the visible frame, less what was hidden while closed (a navigation bar),
     * is taken as the keyboard when over 100dp. On opening the popup takes the keyboard's height,
     * the open/close listener is told, and a pending showAtBottomPending() is carried out.
     */
    public void setSizeForSoftKeyboard() {
        final int threshold = (int) (100 * rootView.getResources().getDisplayMetrics().density);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int hidden = rootView.getRootView().getHeight() - visible.bottom;
                int keyboardHeight = hidden - baseline;
                if (keyboardHeight > threshold) {
                    setHeight(keyboardHeight);
                    if (isShowing()) {
                        update(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
                    }
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else {
                    baseline = Math.max(hidden, 0);
                    if (keyboardOpen) {
                        keyboardOpen = false;
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardClose();
                        }
                    }
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup now if the keyboard is open, otherwise as soon as it opens. */
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        grid.setOnEmojiconClickedListener(listener);
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.backspaceListener = listener;
    }
}
