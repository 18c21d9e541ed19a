/*
 * Bound service that creates one AccountAuthenticator in onCreate with the application context and
 * returns its binder on every bind, which is how AccountManager reaches this app's authenticator.
 */
package org.cyberix.android.app.smart_home.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Сервис, который отдаёт системе биндер аутентификатора учёток.
 */
public class AuthenticatorService extends Service {
    /** Авторизатор */
    private AccountAuthenticator sAccountAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        sAccountAuthenticator = new AccountAuthenticator(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAccountAuthenticator.getIBinder();
    }
}
