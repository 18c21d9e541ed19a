/*
 * Starts the scanner screen and sends new controller settings to the server for one house.
 * launchScannerActivity starts ScannerActivity with request code 1 from the caller passed in, so
 * the result returns to that activity or fragment. addController posts the settings with the
 * stored house id. It runs the request on a new thread and shows failures as toasts on the main
 * thread. The activity given to the constructor serves both as the intent context and as the toast
 * context.
 */
package org.cyberix.android.app.smart_home.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.ui.activity.ScannerActivity;
import org.cyberix.android.iotapi.entity.device.ControllerSettings;
import org.cyberix.android.iotapi.net.DevicesClient;

public class AddControllerHelper {

    public static String TAG = "AddControllerHelper";

    private Activity mContext;
    private String mHouseId;

    public AddControllerHelper(Activity context, String houseId) {
        mContext = context;
        mHouseId = houseId;
    }

    /**
     * current must be an Activity or a Fragment; any other object starts nothing. The result comes
     * back to its onActivityResult with request code 1.
     */
    public void launchScannerActivity(Object current){
        Log.i(TAG, "addZwayController");

        Intent intent = new Intent(mContext, ScannerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (current instanceof Activity){
            ((Activity) current).startActivityForResult(intent, 1);
        } else if (current instanceof Fragment){
            ((Fragment) current).startActivityForResult(intent, 1);
        }
    }

    public void addController(ControllerSettings controller) {

        // Each call builds a new client and subscription. Work runs on a fresh thread, and
        // callbacks come back on the main thread so the toasts can be shown.
        new DevicesClient().addControllerObservable(mHouseId, controller)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Object>() {
                    @Override
                    public void onComplete() {
                        Log.i(TAG, "addController onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {

                        e.printStackTrace();
                        // An error message containing "Device with mac" is shown as controller not
                        // found. A null or different message gets the generic adding error.
                        if (e.getMessage() != null && e.getMessage().contains("Device with mac")) {
                            Toast.makeText(mContext, R.string.controller_not_found, Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(mContext, R.string.error_adding_controller, Toast.LENGTH_SHORT).show();
                        }

                        Log.e(TAG, "addController onError <" + e.getMessage() + "> " + e.getCause());
                    }

                    @Override
                    public void onNext(Object response) {

                        Log.e(TAG, "addController onNext " + response);

                    }
                });
    }
}
