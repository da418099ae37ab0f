// Stand-in for com.ebanx.swipebtn.SwipeButton, which no registry here serves: a button showing its
// android:text that turns active when the user drags it right past half its width, or taps it
// (performClick). Each change of state is reported to the OnStateChangeListener; a disabled button
// ignores the user.
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeButton extends RelativeLayout {

    private boolean active;
    private OnStateChangeListener onStateChangeListener;
    private float downX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence text = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            text = a.getText(0);
            a.recycle();
        }
        TextView label = new TextView(context);
        label.setText(text != null ? text : "Swipe");
        label.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(label, lp);
        setClickable(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    /** Flips the state and reports the new one, as the real button does when it collapses or expands. */
    public void toggleState() {
        setActive(!active);
    }

    private void setActive(boolean newState) {
        active = newState;
        setActivated(newState);
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(newState);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (isEnabled() && !active) {
            setActive(true);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // a tap or a drag past half the width completes the swipe
                if (Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop() || dx > getWidth() / 2f) {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }
}
