package org.cyberix.android.app.smart_home.ui.activity;

import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.cyberix.android.iotapi.entity.script.Condition;
import org.cyberix.android.iotapi.entity.script.RuleCondition;

/**
 * Dialog button callback that holds two time pickers, a condition, a rule condition and an index.
 * On any button it forwards them, with the dialog and the pressed action, to
 * onTimeConditionPositive.
 */
public final class CreateScriptActivityDialogCallback implements MaterialDialog.SingleButtonCallback {
    private final CreateScriptActivity activity;
    private final TimePicker firstPicker;
    private final TimePicker secondPicker;
    private final Condition condition;
    private final RuleCondition ruleCondition;
    private final int index;

    public CreateScriptActivityDialogCallback(CreateScriptActivity activity, TimePicker firstPicker, TimePicker secondPicker, Condition condition, RuleCondition ruleCondition, int index) {
        super();
        this.activity = activity;
        this.firstPicker = firstPicker;
        this.secondPicker = secondPicker;
        this.condition = condition;
        this.ruleCondition = ruleCondition;
        this.index = index;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction action) {
        this.activity.onTimeConditionPositive(this.firstPicker, this.secondPicker, this.condition, this.ruleCondition, this.index, dialog, action);
    }
}
