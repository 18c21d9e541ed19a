/*
 * Login and password-recovery calls on the IAuthUser service, which AbstractClient sends with
 * Basic client credentials instead of a Bearer token.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.AuthUserEntity;
import org.cyberix.android.iotapi.entity.account.PasswordRecovery;

import retrofit2.Response;

public class AuthUserClient extends AbstractClient<IAuthUser> {
    public AuthUserClient() {
        super(IAuthUser.class);
    }

    public Observable<AuthUserEntity> login(String username, String password) {
        // Passes a fixed literal as the first argument, ahead of the user's name and password.
        return client.login("password", username, password);
    }

    /**
     * Wraps the username in a PasswordRecovery body; the caller gets only the Retrofit response,
     * with no parsed body.
     */
    public Observable<Response<Void>> passwordRecovery(String username) {
        return client.passwordRecovery(new PasswordRecovery(username));
    }
}
