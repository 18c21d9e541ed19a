/*
 * Handles the reply to a rule-creation call made from CreateScriptActivity, and writes directly to
 * that activity's fields. A non-null JSON reply gives the rule its server "id" and makes it the
 * script's only triggering rule. finishScriptEdit then runs whether or not the reply was null. An
 * error dismisses the activity's progress dialog and shows a long toast.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.widget.Toast;

import com.google.gson.JsonObject;

import io.reactivex.observers.DisposableObserver;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.iotapi.entity.script.RuleCondition;

import timber.log.Timber;

class RuleCreatedObserver extends DisposableObserver<JsonObject> {
    final RuleCondition ruleCondition;
    final CreateScriptActivity activity;

    RuleCreatedObserver(CreateScriptActivity activity, RuleCondition ruleCondition) {
        this.activity = activity;
        this.ruleCondition = ruleCondition;
    }

    public void onComplete() {
        Timber.tag("CreateScriptActivity").i("callEditConditions onCompleted");
    }

    public void onError(Throwable e) {
        Timber.tag("CreateScriptActivity").e("callEditConditions: %s", e.getMessage());
        this.activity.mProgressDialog.dismiss();
        Toast.makeText(this.activity, R.string.cannot_create_script, Toast.LENGTH_LONG).show();
        e.printStackTrace();
    }

    public void onNext(JsonObject object) {
        if (object != null) {
            this.ruleCondition.id = object.getAsJsonPrimitive("id").getAsString();
            // The list is cleared first, so the new rule replaces any earlier triggering rules.
            this.activity.mScript.triggeringRules.clear();
            this.activity.mScript.triggeringRules.add(this.ruleCondition);
        }
        this.activity.finishScriptEdit();
        Timber.tag("CreateScriptActivity").i("callEditConditions jsonObject: %s", object);
    }
}
