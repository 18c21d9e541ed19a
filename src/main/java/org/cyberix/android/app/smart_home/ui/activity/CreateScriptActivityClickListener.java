package org.cyberix.android.app.smart_home.ui.activity;

import android.view.View;
import android.widget.TextView;

/**
 * Click listener that forwards its four captured views, plus the clicked view, to
 * onRelayTileClicked on the activity.
 */
public final class CreateScriptActivityClickListener implements View.OnClickListener {
    private final CreateScriptActivity activity;
    private final View firstView;
    private final View secondView;
    private final TextView firstText;
    private final TextView secondText;

    public CreateScriptActivityClickListener(CreateScriptActivity activity, View firstView, View secondView, TextView firstText, TextView secondText) {
        super();
        this.activity = activity;
        this.firstView = firstView;
        this.secondView = secondView;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onRelayTileClicked(this.firstView, this.secondView, this.firstText, this.secondText, view);
    }
}
