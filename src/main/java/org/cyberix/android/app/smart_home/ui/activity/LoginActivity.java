/*
 * Signs a user in against the IoT auth service and records the result as an Android account.
 * onCreate either shows the login form or forwards at once. The sign-in and demo buttons both end
 * in authRequest, which runs the network call off the main thread. On success it passes the tokens
 * to onTokenReceived, which stores them in AccountManager and in the shared Utils.getAuthIOT()
 * object, then opens SplashActivity. Two dialogs let the user change the server address and ask
 * for a password-recovery email. Every subscription goes into one CompositeDisposable that
 * onDestroy clears.
 */
package org.cyberix.android.app.smart_home.ui.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.cyberix.android.app.smart_home.R;
import org.cyberix.android.app.smart_home.auth.AuthPreferences;
import org.cyberix.android.app.smart_home.auth.CyberixAccount;
import org.cyberix.android.iotapi.entity.account.AuthUserEntity;
import org.cyberix.android.iotapi.net.AuthUserClient;
import org.cyberix.android.iotapi.net.utils.Utils;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Login screen that also routes app start. If an account of CyberixAccount.ACCOUNT_TYPE already
 * exists, it never shows its layout and goes on to the PIN screen or the splash. As an
 * AccountAuthenticatorActivity, it hands the bundle set in onTokenReceived back to AccountManager
 * when it finishes.
 */
public class LoginActivity extends AccountAuthenticatorActivity {
    private final String TAG = "LoginActivity";

    /**
     * Only initUI sets these views, so they stay null when onCreate forwards to the PIN or splash
     * screen. Every method that uses them is reached only from the form's buttons.
     */
    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    /**
     * Holds the login and recovery subscriptions so onDestroy can dispose all of them together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Starts false, meaning the password is masked, which matches the input type initUI sets. The
     * eye button inverts it.
     */
    boolean passwordIsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountManager am = AccountManager.get(this);
        // Any existing account of this type counts as signed in, whatever its name. The layout is
        // inflated only when there are zero such accounts.
        Account[] accounts = am.getAccountsByType(CyberixAccount.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            setContentView(R.layout.activity_login);
            initUI();
        } else {
            // The PIN setting picks between PinCodeActivity, whose result comes back through
            // onActivityResult, and going straight to the splash.
            AuthPreferences authPreferences = new AuthPreferences();
            if (authPreferences.isPinCodeNeeded()) {
                startPinActivity();
            } else {
                startSplashActivity();
            }
        }
    }

    private void startPinActivity() {
        Intent pinActivityIntent = new Intent(LoginActivity.this, PinCodeActivity.class);
        // PinCodeActivity.RESULT_EXIT doubles as the request code here. onActivityResult ignores
        // requestCode and acts only on resultCode.
        startActivityForResult(pinActivityIntent, PinCodeActivity.RESULT_EXIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG).i("onActivityResult %s", resultCode);
        // RESULT_EXIT, which PinCodeActivity sets on back press, closes this activity as well.
        // RESULT_PIN_ACCEPTED moves on to the splash, and other codes do nothing here.
        if (resultCode == PinCodeActivity.RESULT_EXIT) {
            finish();
        } else if (resultCode == PinCodeActivity.RESULT_PIN_ACCEPTED) {
            startSplashActivity();
        }
    }

    private void initUI() {
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        // The listener only logs and returns false, so the keyboard's default editor action still
        // runs.
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            Timber.tag(TAG).i("onEditorAction %s", id);
            return false;
        });
        // Setting a password input type switches the field to a monospace typeface. The original
        // typeface is read first and put back afterwards.
        Typeface typefaceEditPass = mPasswordView.getTypeface();
        mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        mPasswordView.setTypeface(typefaceEditPass);

        Button btSignIn = findViewById(R.id.login_button);
        btSignIn.setOnClickListener(view -> attemptLogin());
        // Each button's touch listener bolds the text on ACTION_DOWN and restores normal weight on
        // ACTION_UP. Returning false leaves the event unconsumed, so the click listener still
        // fires.
        btSignIn.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btSignIn.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                btSignIn.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            return false;
        });

        Button btServer = findViewById(R.id.server_url_button);
        // The current server URL is read at click time, so the dialog shows the latest value saved
        // through setUserServerUrl.
        btServer.setOnClickListener(view -> callServerUrlDialog(Utils.getAuthIOT().getServerUrl()));
        btServer.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btServer.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                btServer.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            return false;
        });

        Button btDemo = findViewById(R.id.demo_mode_button);
        // The demo button signs in with fixed credentials. It skips attemptLogin's empty-field
        // checks and does not show the progress view.
        btDemo.setOnClickListener(view -> {
            final String username = "user1";
            final String password = "user1";
            authRequest(username, password);
        });
        btDemo.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btDemo.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                btDemo.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            return false;
        });

        Button btFP = findViewById(R.id.forgot_password);
        btFP.setOnClickListener(view -> callForgotPasswordDialog());
        btFP.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btFP.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                btFP.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            }
            return false;
        });

        ImageButton buttonPassword = findViewById(R.id.button_password);
        // Read after initUI has already restored the typeface, then reapplied after every
        // input-type change for the same monospace reason.
        Typeface typefaceButtonPass = mPasswordView.getTypeface();
        buttonPassword.setOnClickListener(view -> {
            // If the password is visible, it is masked again with the crossed-eye icon; otherwise
            // it is revealed with the open-eye icon. The flag is inverted after either branch.
            if (passwordIsVisible){
                buttonPassword.setImageResource(R.drawable.ic_visibility_off);
                mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            } else {
                buttonPassword.setImageResource(R.drawable.ic_visibility);
                mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }
            passwordIsVisible = !passwordIsVisible;
            mPasswordView.setTypeface(typefaceButtonPass);
        });

        mProgressView = findViewById(R.id.login_progress);
    }

    private void callServerUrlDialog(String curServerUrl) {
        Timber.tag(TAG).i("callServerUrlDialog");
        if (curServerUrl != null && curServerUrl.startsWith("http://")) {
            curServerUrl = curServerUrl.replaceAll("http://", "");
        }
        // The lambdas below need an effectively final copy because curServerUrl may have been
        // reassigned.
        String finalServerUrl = curServerUrl;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.server_url);
        final EditText editText = new EditText(this);
        builder.setView(editText);
        // The builder's own positive listener would always dismiss the dialog. So it gets null
        // here and a real listener in the show listener, and an address that setUserServerUrl
        // rejects leaves the dialog open with a toast.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            editText.setText(finalServerUrl);
            editText.setHint(finalServerUrl);
            editText.setHintTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorTextGrayHint));
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // The EditText's layout params exist only after the dialog has attached it, which is
            // why the margins are set in the show listener rather than before show().
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editText.getLayoutParams();
            params.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
            editText.setLayoutParams(params);

            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(view -> {
                try {
                    Utils.getAuthIOT().setUserServerUrl(editText.getText().toString());
                    dialog1.dismiss();
                } catch (Exception e) {
                    Toast.makeText(LoginActivity.this, R.string.wrong_server_url, Toast.LENGTH_LONG).show();
                }
            });
        });
        // Not cancelable, so only OK or Cancel closes it. Back press and outside taps do nothing.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void callForgotPasswordDialog() {
        Timber.tag(TAG).i("callForgotPasswordDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.password_recovery);
        final EditText editText = new EditText(this);
        builder.setView(editText);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            editText.setText("");
            editText.setHint(R.string.input_email);
            editText.setHintTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorTextGrayHint));
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editText.getLayoutParams();
            params.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
            editText.setLayoutParams(params);

            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Unlike the server dialog, this one closes on both outcomes. Text that fails the
            // email pattern is not sent; instead a MaterialDialog says it is invalid.
            ok.setOnClickListener(view -> {
                boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(editText.getText().toString()).matches();
                if (isEmail) {
                    passwordRecovery(editText.getText().toString());
                } else {
                    passwordRecoveryInfo(getString(R.string.invalid_email));
                }
                dialog1.dismiss();
            });
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * With autoDismiss(false) the dialog does not close by itself, so the positive callback
     * dismisses it explicitly.
     */
    private void passwordRecoveryInfo(String message) {
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> dialog.dismiss())
                .autoDismiss(false)
                .show();
    }

    /**
     * Clears old errors, then checks the username before the password and flags only the first
     * empty field. For example, with both fields empty only the username gets an error and focus.
     * TextUtils.isEmpty tests for length zero, so a field holding only spaces counts as filled.
     */
    private void attemptLogin() {
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_login_required));
            focusView = mUsernameView;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_password_required));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            authRequest(username, password);
        }
    }

    private void authRequest(String username, String password) {
        // The call runs on a new thread, and results are observed on the main thread, where views
        // and toasts are touched. On success the account is named after the username that was
        // typed, not one taken from the response.
        mDisposables.add(new AuthUserClient().login(username, password).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<AuthUserEntity>() {
            @Override
            public void onNext(AuthUserEntity authUserEntity) {
                showProgress(false);
                Timber.tag(TAG).i("expires_in %s", authUserEntity.expires_in);
                onTokenReceived(new CyberixAccount(username), password, authUserEntity.access_token, authUserEntity.refresh_token);
            }

            @Override
            public void onError(Throwable e) {
                showProgress(false);
                // Every error that reaches onError shows the same toast; the throwable only goes
                // to the stack trace.
                Toast.makeText(LoginActivity.this, R.string.error_cant_login, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        }));
    }

    private void passwordRecovery(String address) {
        // Each emitted Response carries its HTTP status, which onNext maps to a message shown in a
        // MaterialDialog.
        mDisposables.add(new AuthUserClient().passwordRecovery(address).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Response<Void>>() {
            @Override
            public void onNext(Response<Void> recoverResponse) {
                Timber.tag(TAG).i("recoverResponse %s", recoverResponse.code());
                String message;
                // 204 No Content gets the success message and 429 Too Many Requests gets the
                // retry-later message. Any other status gets a generic recovery error.
                if (recoverResponse.code() == 204) {
                    message = getString(R.string.email_recovery_ok);
                } else if (recoverResponse.code() == 429) {
                    message = getString(R.string.timed_out_request);
                } else {
                    message = getString(R.string.email_recovery_error);
                }
                passwordRecoveryInfo(message);
            }

            @Override
            public void onError(Throwable e) {
                showProgress(false);
                Toast.makeText(LoginActivity.this, R.string.server_not_available, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        }));
    }

    /**
     * addAccountExplicitly returns false when the account cannot be added, for example if it
     * already exists. In that case only an error message goes into the bundle and no token is
     * stored. Either way the bundle is registered, RESULT_OK is set and the splash opens; its
     * finish() hands the bundle to AccountManager.
     */
    private void onTokenReceived(@NonNull Account account, @NonNull String password, @NonNull String access_token, @NonNull String refresh_token) {
        final AccountManager am = AccountManager.get(LoginActivity.this);
        final Bundle result = new Bundle();
        if (am.addAccountExplicitly(account, password, new Bundle())) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, access_token);

            // The access token is cached in AccountManager with the account type as the token
            // type. It is also set on the shared auth object with the username and refresh token;
            // the refresh token is not given to AccountManager.
            am.setAuthToken(account, account.type, access_token);
            Utils.getAuthIOT().setAuthToken(access_token);
            Utils.getAuthIOT().setUsername(account.name);
            Utils.getAuthIOT().setRefreshToken(refresh_token);
        } else {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));
        }
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK);
        startSplashActivity();
    }

    private void startSplashActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        // If SplashActivity is already in the task, CLEAR_TOP removes the activities above it.
        // finish() then drops this screen, and overridePendingTransition(0, 0) makes the switch
        // without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void showProgress(final boolean show) {
        Timber.tag(TAG).i("showProgress %s", show);
        // INVISIBLE keeps the progress view's space in the layout, so the form does not shift when
        // it appears.
        mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Marks the result as cancelled before the activity closes, so the caller sees no login.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // clear() disposes every pending request so its callbacks cannot touch views after
        // destroy, and the container stays usable.
        mDisposables.clear();
        super.onDestroy();
    }
}
