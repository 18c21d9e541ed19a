/*
 * Requests new tokens through IRefreshToken and returns its Observable unchanged.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.AuthUserEntity;

public class RefreshTokenClient extends AbstractClient<IRefreshToken> {

    public RefreshTokenClient() {
        super(IRefreshToken.class);
    }

    public Observable<AuthUserEntity> refreshToken(String refreshToken) {
        // The grant type is fixed to the OAuth refresh_token value.
        return client.refreshToken("refresh_token", refreshToken);
    }
}
