/*
 * Collects a four-digit PIN and either checks it against the one in AuthPreferences or creates a
 * new one by asking for it twice. The listener drives a small state machine. INPUT compares the
 * entry with the stored PIN, CREATE keeps the entry and moves to REPEAT, and REPEAT saves and
 * accepts only if both entries match, otherwise going back to CREATE. Acceptance sets
 * RESULT_PIN_ACCEPTED and finishes; back press sets RESULT_EXIT, and LoginActivity acts on both.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;

public class PinCodeActivity extends AppCompatActivity {
    /**
     * Result codes read by LoginActivity.onActivityResult.
     */
    public static final int RESULT_EXIT = 10;
    public static final int RESULT_PIN_ACCEPTED = 11;
    private static final String TAG = "PinCodeActivity";

    private PIN_STATE ePinState;
    private AuthPreferences mAuthPreferences;
    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;

    /**
     * Holds the stored PIN in INPUT. In CREATE and REPEAT it holds the first entry until that
     * entry is saved.
     */
    private String mPinCode;
    private TextView mPinTitle;

    /**
     * True while the view holds at least one digit; setPinState resets the view only then.
     */
    private boolean isPinResettable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pincode);
        mPinLockView = findViewById(R.id.pin_lock_view);
        mIndicatorDots = findViewById(R.id.indicator_dots);
        mPinTitle = findViewById(R.id.pin_title);

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        mPinLockView.setPinLength(4);

        mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);

        mAuthPreferences = new AuthPreferences();
        mPinCode = mAuthPreferences.getPinCode();

        // Creation mode runs when the stored PIN is empty or the caller passes KEY_CREATE_PIN as
        // true, which lets an existing PIN be replaced.
        if (mPinCode.equals("") || getIntent().getBooleanExtra(KEY_CREATE_PIN, false))
            setPinState(PIN_STATE.CREATE);
        else
            setPinState(PIN_STATE.INPUT);
    }

    private void setPinState(PIN_STATE state) {
        ePinState = state;

        // Skipped when nothing has been typed, such as on the first call from onCreate.
        if (isPinResettable)
            // небольшая задержка на перезапуск анимации, если включается новый шаг к паролю
            new Handler().postDelayed(() -> mPinLockView.resetPinLockView(), 300);

        if (ePinState == PIN_STATE.CREATE)
            mPinTitle.setText(R.string.pin_create);
        else if (ePinState == PIN_STATE.REPEAT)
            mPinTitle.setText(R.string.pin_repeat);
        else if (ePinState == PIN_STATE.INPUT)
            mPinTitle.setText(R.string.pin_input);
    }

    private PinLockListener mPinLockListener = new PinLockListener() {

        @Override
        public void onComplete(final String input) {
            Log.d(TAG, "Pin complete");
            if (ePinState == PIN_STATE.INPUT) {
                Log.d(TAG, "Check pin");
                if (mPinCode.equals(input)) {
                    setResult(RESULT_PIN_ACCEPTED);
                    finish();
                } else {
                    // A wrong PIN keeps the INPUT state, clears the entry and shows a toast.
                    setPinState(PIN_STATE.INPUT);
                    Toast.makeText(PinCodeActivity.this, R.string.pin_error, Toast.LENGTH_LONG).show();
                }
            } else if (ePinState == PIN_STATE.CREATE) {
                Log.d(TAG, "Create pin");
                // The first entry stays in memory only; nothing is saved until REPEAT matches it.
                mPinCode = input;
                setPinState(PIN_STATE.REPEAT);
            } else if (ePinState == PIN_STATE.REPEAT) {
                Log.d(TAG, "Check created pin");
                if (mPinCode.equals(input)) {
                    mAuthPreferences.setPinCode(mPinCode);
                    setResult(RESULT_PIN_ACCEPTED);
                    finish();
                } else {
                    // A mismatch discards the first entry by going back to CREATE, so both entries
                    // must be typed again.
                    setPinState(PIN_STATE.CREATE);
                    Toast.makeText(PinCodeActivity.this, R.string.pin_error, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onEmpty() {
            Log.d(TAG, "Pin empty");
            isPinResettable = false;
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d(TAG, "Pin changed, new length " + pinLength);
            if (pinLength > 0)
                isPinResettable = true;
        }
    };

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // RESULT_EXIT makes LoginActivity finish too.
        setResult(RESULT_EXIT);
        super.onBackPressed();
    }

    public static final String KEY_CREATE_PIN = "create_pin";

    private enum PIN_STATE {
        CREATE,
        REPEAT,
        INPUT,
        RECREATE
    }
}
