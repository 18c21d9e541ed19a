package org.cyberix.android.app.smart_home.ui.activity;

import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.cyberix.android.iotapi.entity.script.Condition;
import org.cyberix.android.iotapi.entity.script.RuleCondition;

/**
 * Dialog button callback that holds two time pickers, a condition, a rule condition and a position.
 * On any button it forwards them, with the dialog and the pressed action, to
 * onTimeConditionPositive.
 */
public final class CreateScriptActivityDialogCallback implements MaterialDialog.SingleButtonCallback {
    private final CreateScriptActivity activity;
    private final TimePicker fromPicker;
    private final TimePicker toPicker;
    private final Condition condition;
    private final RuleCondition ruleCondition;
    private final int position;

    public CreateScriptActivityDialogCallback(CreateScriptActivity activity, TimePicker fromPicker, TimePicker toPicker, Condition condition, RuleCondition ruleCondition, int position) {
        super();
        this.activity = activity;
        this.fromPicker = fromPicker;
        this.toPicker = toPicker;
        this.condition = condition;
        this.ruleCondition = ruleCondition;
        this.position = position;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction action) {
        this.activity.onTimeConditionPositive(this.fromPicker, this.toPicker, this.condition, this.ruleCondition, this.position, dialog, action);
    }
}
