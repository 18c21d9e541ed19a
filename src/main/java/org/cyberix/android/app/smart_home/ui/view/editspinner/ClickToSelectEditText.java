/*
 * An edit text that works as a picker. setItems stores the items, copies each label into an array
 * in list order and installs a click listener. That listener opens a dialog of those labels;
 * picking one writes its label into the field and passes the item and its index to the listener,
 * if one is set. No dialog opens until setItems has run. setSelectedItem writes an item's value,
 * not its label.
 */
package org.cyberix.android.app.smart_home.ui.view.editspinner;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;

public class ClickToSelectEditText<T extends Listable> extends AppCompatEditText {

    public ClickToSelectEditText(Context context) {
        super(context);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    List<T> mItems;
    /**
     * Field initializers run after the super constructor, so this captures the hint from the
     * layout attributes; it is later used as the dialog title.
     */
    CharSequence mHint = getHint();
    String[] mListableItems;
    OnItemSelectedListener<T> onItemSelectedListener;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This runs on every draw and keeps the field from taking focus, so a tap goes to the
        // click listener instead of opening the keyboard.
        setFocusable(false);
        setClickable(true);
    }

    public void setItems(List<T> items) {
        mItems = items;
        mListableItems = new String[mItems.size()];
        int i = 0;
        for (T listable : mItems) {
            mListableItems[i] = listable.getLabel();
            i++;
        }
        configureOnClickListener();
    }

    public String getNumberValue() {
        if (getText() != null) {
            // Strips every non-digit, so "3 дня" gives "3". Text with no digits falls through to
            // "0".
            String number = getText().toString().replaceAll("\\D+", "");
            if (!TextUtils.isEmpty(number)) {
                return number;
            }
        }
        return String.valueOf(0);
    }

    public void setSelectedItem(int index) {
        // A missing list, or an index equal to or past the size, shows the unset text instead of
        // an item value.
        if (mItems == null || index >= mItems.size()) {
            setText("Не задано");
        } else {
            setText(mItems.get(index).getValue());
        }
    }

    private void configureOnClickListener() {
        setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(mHint);
            builder.setItems(mListableItems, (dialog, which) -> {
                // which indexes both mListableItems and mItems, which line up because the array
                // was filled from the list in its own order.
                setText(mListableItems[which]);
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelectedListener(mItems.get(which), which);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelectedListener(T item, int position);

    }
}
