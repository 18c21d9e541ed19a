/*
 * Wraps the refresh token in a LogoutRequest and posts it through IRevokeToken; the returned
 * Observable reports only the HTTP response status.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.LogoutRequest;

import retrofit2.Response;

public class RevokeTokenClient extends AbstractClient<IRevokeToken> {

    public RevokeTokenClient() {
        super(IRevokeToken.class);
    }

    public Observable<Response<Void>> tokenRevoke(String refreshToken) {
        return client.tokenRevoke(new LogoutRequest(refreshToken));
    }
}
