/*
 * Keeps a switch in step with the stored "PIN code needed" flag from AuthPreferences. Turning the
 * switch off clears the flag at once. Turning it on, or tapping the change row, opens
 * PinCodeActivity to create a PIN, and the flag is set only when that screen returns
 * RESULT_PIN_ACCEPTED. onActivityResult then resets the switch with its listener detached, so the
 * listener made in initViews must exist before any result arrives.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;

/**
 * PinCodeSettingsActivity.java
 *
 * Экран настроек пин-кода
 */
public class PinCodeSettingsActivity extends AppCompatActivity {

    private static final String TAG = "PinCodeSettingsActivity";
    private AuthPreferences mAuthPreferences;
    private Switch          mSwitchPin;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    private void initMenu() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pin_title);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // requireNonNull cannot fail here because setSupportActionBar has just installed the
        // toolbar as the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_settings);
        mAuthPreferences = new AuthPreferences();
        initMenu();
        initViews();
    }

    private void initViews() {
        mSwitchPin = findViewById(R.id.switch_pin);
        // The stored state is applied before the listener is attached, so restoring it does not
        // launch PinCodeActivity.
        mSwitchPin.setChecked(mAuthPreferences.isPinCodeNeeded());
        // Kept in a field so that togglePinChecked can detach and then reattach this same
        // listener.
        mOnCheckedChangeListener = (compoundButton, checked) -> {
            if (checked) {
                launchPinCodeActivity();
            } else {
                mAuthPreferences.setPinCodeNeeded(false);
            }
        };
        mSwitchPin.setOnCheckedChangeListener(mOnCheckedChangeListener);
        findViewById(R.id.pin_change).setOnClickListener(view -> launchPinCodeActivity());
    }

    private void launchPinCodeActivity() {
        final Intent intent = new Intent(this, PinCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("create_pin", true);
        // Only resultCode decides the outcome; onActivityResult never checks this request code.
        startActivityForResult(intent, 11);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult " + requestCode);
        // 10: pin creation was not completed, 11: pin was created
        if (resultCode == PinCodeActivity.RESULT_EXIT) {
            // Creation was cancelled, so the switch goes back to the stored flag: off, for
            // example, if the user had just turned it on. Result codes other than these two leave
            // the switch as it is.
            togglePinChecked(mAuthPreferences.isPinCodeNeeded());
        } else if (resultCode == PinCodeActivity.RESULT_PIN_ACCEPTED){
            mAuthPreferences.setPinCodeNeeded(true);
            togglePinChecked(true);
        }
    }

    private void togglePinChecked(final boolean isPinCodeNeeded) {
        // Detaching first stops setChecked from calling the listener, which would otherwise open
        // PinCodeActivity again or clear the flag.
        mSwitchPin.setOnCheckedChangeListener(null);
        mSwitchPin.setChecked(isPinCodeNeeded);
        mSwitchPin.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this removes the transition animation when
        // leaving this screen.
        overridePendingTransition(0,0);
    }
}
