/*
 * Receives a broadcast and only logs it: the bundle under the "data" extra is written to the debug
 * log as text, and nothing else is done with it.
 */
package org.cyberix.android.app.smart_home.bcastreceivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {

    private final String TAG = "FirebaseDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "I'm in!!!");
        Bundle extra = intent.getBundleExtra("data");
        Log.d(TAG, String.valueOf(extra));
    }

}
