/*
 * Retrofit service that exchanges a refresh token for a new AuthUserEntity, posting both the grant
 * type and the token as query parameters.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.AuthUserEntity;

import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface IRefreshToken {
    @POST("api/v1/oauth/token")
    @Headers({"Content-Type: application/json"})
    Observable<AuthUserEntity> refreshToken(@Query("grant_type") String grantType,
                                            @Query("refresh_token") String refreshToken);
}
