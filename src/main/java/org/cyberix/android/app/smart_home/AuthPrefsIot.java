/*
 * Keeps IoT authorization state in the private SharedPreferences file "authiot": server URLs, auth
 * and refresh tokens, account name and a generated install id. getServerUrl returns the operator
 * URL when one is stored, otherwise the user URL after normalization and the default fallback.
 * setNewAuthToken also copies the token into AccountManager. clearAll wipes everything except the
 * user server URL and the install id. Writes use apply(), so the in-memory value changes at once
 * while the disk write happens in the background.
 */
package org.cyberix.android.app.smart_home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.cyberix.android.app.smart_home.auth.CyberixAccount;
import org.cyberix.android.iotapi.interfaces.IAuthIot;

/**
 * Данные для авторизации в смарт ИОТ
 */

public class AuthPrefsIot implements IAuthIot {
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String KEY_UNIQUE_ID = "unique_id";
    private static final String KEY_OPERATOR_SERVER_URL = "operator_server_url";

    /**
     * Name of the preferences file; changing it would leave all values stored under the old name
     * unread.
     */
    private static final String PREFS_AUTH_IOT_NAME = "authiot";
    private static final String DEFAULT_KTELEKOM_URL = "https://operator-server.example:8073";
    /**
     * Returned when no user server URL is stored or the stored one is empty.
     */
    private static final String DEFAULT_URL = "https://iot-server.example:8073";

    private static final String TAG = "AuthIOT";

    private Context mContext;
    private SharedPreferences authIotPreferences;

    /**
     * Package-private; ApplicationSmartHome.onCreate creates it and passes it to
     * Utils.initAuthIOT.
     */
    AuthPrefsIot(Context context) {
        mContext = context;
        authIotPreferences = context.getSharedPreferences(PREFS_AUTH_IOT_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void setOperatorServerUrl(@Nullable String operatorUrl) {
        Log.i(TAG, "setOperatorServerUrl " + operatorUrl);
        SharedPreferences.Editor editor = authIotPreferences.edit();
        editor.putString(KEY_OPERATOR_SERVER_URL, operatorUrl);
        editor.apply();
    }

    @Override
    public @Nullable String getOperatorServerUrl() {
        // Defaults to "" when unset, and getModifiedHttpsUrl leaves "" unchanged, so getServerUrl
        // then falls back to the user URL.
        return getModifiedHttpsUrl(authIotPreferences.getString(KEY_OPERATOR_SERVER_URL, ""));
    }

    @Override
    public void setUserServerUrl(String serverUrl) throws MalformedURLException {
        if (serverUrl != null && !serverUrl.startsWith("http")) {
            serverUrl = "https://" + serverUrl;
        }
            Pattern patternWebUrl = Patterns.WEB_URL;
            // A URL that fails the check throws before the editor is opened, so the stored value
            // stays as it was.
            if (!patternWebUrl.matcher(serverUrl).matches()) {
                throw new MalformedURLException("error");
            }
        SharedPreferences.Editor editor = authIotPreferences.edit();
        editor.putString(KEY_SERVER_URL, serverUrl);
        editor.apply();
    }

    @Override
    public String getUserServerUrl() {
        String userServerUrl = authIotPreferences.getString(KEY_SERVER_URL, DEFAULT_URL);
        if (TextUtils.isEmpty(userServerUrl)) {
            return DEFAULT_URL; // если в настройках строка пуста, берется значение по умолчанию
        } else {
            // Values stored by older code or by other paths may lack a scheme, so the prefix is
            // added again on read.
            if (!userServerUrl.startsWith("http")) {
                userServerUrl = "https://" + userServerUrl;
            }
            userServerUrl = (userServerUrl.endsWith("/")) ? userServerUrl.substring(0, userServerUrl.lastIndexOf("/")) : userServerUrl;
            userServerUrl = userServerUrl.replace("/:", ":");
            return getModifiedHttpsUrl(userServerUrl);
        }
    }

    private String getModifiedHttpsUrl(String url) {
        String modifUrl = url.replaceAll("http://", "https://");
        modifUrl = modifUrl.replaceAll("71$", "73");
        return modifUrl;
    }

    @Nullable
    @Override
    public String getServerUrl() {
        String userServerUrl = getUserServerUrl();
        String operatorServerUrl = getOperatorServerUrl();
        // A non-empty operator URL always wins over the user URL.
        return TextUtils.isEmpty(operatorServerUrl) ? userServerUrl : operatorServerUrl;
    }

    @Nullable
    @Override
    public String getAuthToken() {
        // Returns "" rather than null when no token is stored.
        return authIotPreferences.getString(KEY_AUTH_TOKEN, "");
    }

    @Nullable
    @Override
    public String getRefreshToken() {
        Log.i(TAG, "getRefreshToken");
        return authIotPreferences.getString(KEY_REFRESH_TOKEN, "");
    }

    @Override
    public void setAuthToken(@Nullable String newAuthToken) {
        Log.i(TAG, "setAuthToken");
        SharedPreferences.Editor editor = authIotPreferences.edit();
        editor.putString(KEY_AUTH_TOKEN, newAuthToken);
        editor.apply();
    }

    @Override
    public void setNewAuthToken(@Nullable String newAuthToken) {
        Log.i(TAG, "setNewAuthToken");
        SharedPreferences.Editor editor = authIotPreferences.edit();
        editor.putString(KEY_AUTH_TOKEN, newAuthToken);
        editor.apply();

        // Unlike setAuthToken, this also stores the token in AccountManager for the account found
        // by the saved account name, under the full-access token type.
        final Account account = CyberixAccount.getAccount(mContext, getAccountName());
        AccountManager.get(mContext).setAuthToken(account, "org.cyberix.android.app.smart_home.TOKEN_FULL_ACCESS", newAuthToken);
    }

    @Override
    public void setRefreshToken(@Nullable String newAuthToken) {
        Log.i(TAG, "setRefreshToken");
        SharedPreferences.Editor editor = authIotPreferences.edit();
        editor.putString(KEY_REFRESH_TOKEN, newAuthToken);
        editor.apply();
    }

    @Override
    public void setUsername(String username) {
        SharedPreferences.Editor editor = authIotPreferences.edit();
        editor.putString(KEY_ACCOUNT_NAME, username);
        editor.apply();
    }

    @Override
    public String getAccountName() {
        return authIotPreferences.getString(KEY_ACCOUNT_NAME, "");
    }

    @Override
    public String getUniqueId() {
        // A null default marks the absent case, so the id is generated once, then reused; clearAll
        // keeps it.
        String uniqueId = authIotPreferences.getString(KEY_UNIQUE_ID, null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = authIotPreferences.edit();
            editor.putString(KEY_UNIQUE_ID, uniqueId);
            editor.apply();
        }
        return uniqueId;
    }

    @Override
    public void clearAll() {
        // getAll gives a snapshot, so removing keys in the loop does not disturb the iteration.
        Map<String, ?> all = authIotPreferences.getAll();
        SharedPreferences.Editor editor = authIotPreferences.edit();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (!entry.getKey().equals(KEY_SERVER_URL) && !entry.getKey().equals(KEY_UNIQUE_ID)) {
                // apply() runs once for each removed key; only the server URL and unique id
                // survive.
                editor.remove(entry.getKey()).apply();
            }
        }
    }

    @Override
    public String getClientId() {
        // A fixed client id sent for every install.
        return "android-client";
    }
}
