package org.cyberix.android.app.smart_home.ui.activity;

import android.view.View;
import android.widget.TextView;

/**
 * Click listener of a relay dialog tile: forwards the tile and the other one, their texts and the
 * clicked view, to onRelayTileClicked on the activity.
 */
public final class CreateScriptActivityClickListener implements View.OnClickListener {
    private final CreateScriptActivity activity;
    private final View selectedLayout;
    private final View otherLayout;
    private final TextView selectedText;
    private final TextView otherText;

    public CreateScriptActivityClickListener(CreateScriptActivity activity, View selectedLayout, View otherLayout, TextView selectedText, TextView otherText) {
        super();
        this.activity = activity;
        this.selectedLayout = selectedLayout;
        this.otherLayout = otherLayout;
        this.selectedText = selectedText;
        this.otherText = otherText;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onRelayTileClicked(this.selectedLayout, this.otherLayout, this.selectedText, this.otherText, view);
    }
}
