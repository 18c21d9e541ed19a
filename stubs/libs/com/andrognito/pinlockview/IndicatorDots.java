// Stand-in for PinLockView's indicator dots (the library is not served by the registry here).
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of one dot per PIN digit, filled for each digit typed so far; the {@link PinLockView} it
 * is attached to keeps it up to date.
 */
public class IndicatorDots extends LinearLayout {

    private static final int FILLED = 0xFF3F51B5;
    private static final int EMPTY = 0xFF9E9E9E;

    private int pinLength = 4;
    private int filled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        rebuild();
    }

    /** FIXED, the only type, is how the dots are always shown. */
    public void setIndicatorType(IndicatorType type) {
    }

    void setPinLength(int length) {
        pinLength = length;
        rebuild();
    }

    void updateDots(int count) {
        filled = count;
        int density = Math.round(getResources().getDisplayMetrics().density);
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(2 * density, i < filled ? FILLED : EMPTY);
            dot.setColor(i < filled ? FILLED : 0);
            getChildAt(i).setBackground(dot);
        }
    }

    private void rebuild() {
        removeAllViews();
        int size = Math.round(14 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(new View(getContext()), params);
        }
        updateDots(filled);
    }

    /**
     * How the dots are shown: FIXED, as many dots as the PIN has digits, all shown from the start.
     */
    public enum IndicatorType {
        FIXED
    }
}
