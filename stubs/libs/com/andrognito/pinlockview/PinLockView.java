// Stand-in for PinLockView's PIN pad (the library is not served by the registry here).
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Space;

/**
 * A PIN pad of digit buttons 1–9 and 0 and a "Delete" button, built in code. It adds each digit
 * typed to the PIN until the set length is reached, fills the attached {@link IndicatorDots} and
 * tells the {@link PinLockListener}: onPinChange for each change, then onComplete at full
 * length, and onEmpty when the PIN is emptied by Delete or by {@link #resetPinLockView()}.
 */
public class PinLockView extends GridLayout {

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private IndicatorDots indicatorDots;
    private PinLockListener listener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        for (int digit = 1; digit <= 9; digit++) {
            addKey(String.valueOf(digit));
        }
        addView(new Space(context));
        addKey("0");
        Button delete = new Button(context);
        delete.setText("Delete");
        delete.setOnClickListener(v -> deleteDigit());
        addView(delete);
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setPinLength(pinLength);
        dots.updateDots(pin.length());
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        listener = pinLockListener;
    }

    /** Sets the number of digits; a longer PIN typed so far is cut to it. */
    public void setPinLength(int length) {
        pinLength = length;
        if (pin.length() > length) {
            pin.setLength(length);
        }
        if (indicatorDots != null) {
            indicatorDots.setPinLength(length);
            indicatorDots.updateDots(pin.length());
        }
    }

    /** Empties the PIN and its dots. */
    public void resetPinLockView() {
        boolean hadDigits = pin.length() > 0;
        pin.setLength(0);
        updateDots();
        if (hadDigits && listener != null) {
            listener.onEmpty();
        }
    }

    private void addKey(String digit) {
        Button key = new Button(getContext());
        key.setText(digit);
        key.setOnClickListener(v -> addDigit(digit));
        addView(key);
    }

    private void addDigit(String digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        updateDots();
        if (listener != null) {
            listener.onPinChange(pin.length(), pin.toString());
            if (pin.length() == pinLength) {
                listener.onComplete(pin.toString());
            }
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        updateDots();
        if (listener != null) {
            if (pin.length() == 0) {
                listener.onEmpty();
            } else {
                listener.onPinChange(pin.length(), pin.toString());
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDots(pin.length());
        }
    }
}
