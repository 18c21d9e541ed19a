/*
 * Account subclass fixed to the app's account type, with helpers to find an account by name and to
 * log out. Logout invalidates the current token and clears the IoT auth state and AuthPreferences.
 * It then removes every account of this type and starts a new add-account flow, which shows the
 * login screen through AccountAuthenticator.addAccount. The calling activity is finished at the
 * end.
 */
package org.cyberix.android.app.smart_home.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;

import org.cyberix.android.iotapi.net.utils.Utils;

public class CyberixAccount extends Account {
    private static final String TAG = "CyberixAccount";

    public static final String ACCOUNT_TYPE = "org.cyberix.android.app.smart_home" + "";

    public static final String TOKEN_FULL_ACCESS = "org.cyberix.android.app.smart_home.TOKEN_FULL_ACCESS";

    public static final String EXTRA_TOKEN_TYPE = "org.cyberix.android.app.smart_home.EXTRA_TOKEN_TYPE";
    public static final String KEY_PASSWORD = "org.cyberix.android.app.smart_home.KEY_PASSWORD";

    public CyberixAccount(Parcel in) {
        super(in);
    }
    public CyberixAccount(String name) {
        super(name, ACCOUNT_TYPE);
    }

    /**
     * Получить account
     * @param context context
     * @param accountName имя
     * @return аккаунт
     */
    public static Account getAccount(Context context, String accountName) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        for (Account account : accounts) {
            // Names match ignoring case, and the first match in AccountManager's order is
            // returned; null when no account of this type has that name.
            if (account.name.equalsIgnoreCase(accountName)) {
                return account;
            }
        }
        return null;
    }

    static public void logoutAccount(Activity activity) {
        Log.i(TAG, "logoutAccount");
        AccountManager accountManager = AccountManager.get(activity);
        // The token is read from Utils.getAuthIOT() before clearAll is called on that same object
        // on the next line.
        accountManager.invalidateAuthToken(ACCOUNT_TYPE, Utils.getAuthIOT().getAuthToken());
        Utils.getAuthIOT().clearAll();
        AuthPreferences authPreferences = new AuthPreferences();
        authPreferences.clearAll();
        Account[] accounts = accountManager.getAccounts();
        // Passing 0 for both animations turns off the transition for this activity change.
        activity.overridePendingTransition(0, 0);
        for (Account account : accounts) {
            Log.i(TAG, "ACCOUNT " + account.name + " " + account.type);
            if (account.type.equals(ACCOUNT_TYPE)) {
                // API 22 added the removeAccount overload taking an Activity; older versions use
                // the three-argument form. Neither call passes a callback, so removal runs
                // asynchronously and is not awaited.
                if (Build.VERSION.SDK_INT >= 22)
                    accountManager.removeAccount(account, activity, null, null);
                else accountManager.removeAccount(account, null, null);
            }
        }

        // Because an activity is passed, AccountManager launches the LoginActivity intent that
        // AccountAuthenticator.addAccount returns. The callback finishes the activity if the flow
        // is cancelled or fails.
        accountManager.addAccount(CyberixAccount.ACCOUNT_TYPE, CyberixAccount.TOKEN_FULL_ACCESS,
                 null,  null, activity,
                future -> {
                    try {
                        future.getResult();
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        activity.finish();
                    }
                }, null
        );
        // The activity is finished right away whatever the add-account outcome, so the callback's
        // finish may run later on an already finishing activity.
        activity.finish();
    }
}
