package org.cyberix.android.app.smart_home.ui.activity;

import android.widget.Toast;

import io.reactivex.observers.DisposableObserver;

import org.cyberix.android.app.smart_home.R;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Observer for an edit call whose response body is empty. A successful status code finishes the edit;
 * any other status takes the failure path.
 */
class RuleEditedObserver extends DisposableObserver<Response<Void>> {
    final CreateScriptActivity activity;

    RuleEditedObserver(CreateScriptActivity activity) {
        this.activity = activity;
    }

    public void onComplete() {
        Timber.tag("CreateScriptActivity").i("callEditConditions onCompleted");
    }

    /**
     * Mirrors the failure path of the condition-edit observer: dismiss the dialog, show a toast,
     * then log.
     */
    public void onError(Throwable e) {
        Timber.tag("CreateScriptActivity").e("callEditConditions: %s", e.getMessage());
        this.activity.mProgressDialog.dismiss();
        Toast.makeText(this.activity, R.string.cannot_create_script, Toast.LENGTH_LONG).show();
        e.printStackTrace();
    }

    public void onNext(Response<Void> response) {
        if (!response.isSuccessful()) {
            onError(new Exception("HTTP " + response.code()));
            return;
        }
        Timber.tag("CreateScriptActivity").i("callEditConditions OK");
        this.activity.finishScriptEdit();
    }
}
