/*
 * Account authenticator for the app's account type. Adding an account returns an intent for
 * LoginActivity, and so does asking for a token when none is cached. That intent carries the
 * AccountAuthenticatorResponse, so the login screen can report its result back to AccountManager.
 * A cached token is returned straight from AccountManager's store. The other operations return
 * null.
 */
package org.cyberix.android.app.smart_home.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.cyberix.android.app.smart_home.ui.activity.LoginActivity;

/**
 * Аутентификация учетки пользователей
 */
class AccountAuthenticator extends AbstractAccountAuthenticator {

    /** Context */
    private final Context mContext;

    /**
     * @param context context
     */
    AccountAuthenticator(final Context context) {
        super(context);
        // Kept to build LoginActivity intents and to reach AccountManager in getAuthToken.
        this.mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        // The requested token type goes with the intent so the login screen knows which token to
        // store.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(CyberixAccount.EXTRA_TOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // Caller options are copied first, so the KEY_INTENT put afterwards wins if options hold
        // the same key.
        if (options != null) {
            bundle.putAll(options);
        }
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        final Bundle result = new Bundle();

        AccountManager am = AccountManager.get(mContext.getApplicationContext());
        // peekAuthToken reads only the token AccountManager already holds for this account and
        // type; it does not call the authenticator again.
        String authToken = am.peekAuthToken(account, authTokenType);
        // A null or empty token is treated as missing and falls through to the login intent.
        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            // Same login intent as in addAccount, except that no caller options are merged into
            // the result.
            final Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(CyberixAccount.EXTRA_TOKEN_TYPE, authTokenType);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
