// Stand-in for ColorSeekBar, a hue slider (the library is not served by the registry here).
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn as a hue gradient (red, yellow, green, cyan, blue, magenta, red) whose
 * position picks the colour of that hue at full saturation and brightness. A touch down and
 * each move by the user tell the listener; {@link #setColor} moves the thumb to the colour's hue
 * without telling it, and {@link #getColor} returns the colour set until the user moves the thumb.
 */
public class ColorSeekBar extends SeekBar {

    private static final int MAX_HUE = 359;

    private OnColorChangeListener listener;
    private int color = Color.RED;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(MAX_HUE);
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
                        Color.MAGENTA, Color.RED}));
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pick(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Reports the colour under the finger at the touch down, as the app's touch listeners expect
     * (they read the colour at the up, before the bar handles it): the SeekBar itself, inside a
     * scrolling list, would report a tap only at the up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled() && width > 0) {
            pick(Math.round(Math.max(0f, Math.min(1f, (event.getX() - getPaddingLeft()) / width)) * MAX_HUE));
        }
        return super.onTouchEvent(event);
    }

    private void pick(int hue) {
        color = Color.HSVToColor(new float[]{hue, 1f, 1f});
        if (listener != null) {
            listener.onColorChangeListener(hue, 0, color);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        setProgress(Math.round(hsv[0]) % (MAX_HUE + 1));
    }

    public void setOnColorChangeListener(OnColorChangeListener onColorChangeListener) {
        listener = onColorChangeListener;
    }

    /**
     * Told the colour picked by the user, with the bar position (the hue in degrees) and an alpha
     * position that is always 0, since this bar has no alpha part.
     */
    public interface OnColorChangeListener {

        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }
}
