/*
 * Signs a user in, emitting an AuthUserEntity, and requests password recovery, which reports only
 * the HTTP response; both endpoints are public Retrofit methods.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.AuthUserEntity;
import org.cyberix.android.iotapi.entity.account.PasswordRecovery;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IAuthUser {

    /**
     * Grant type, username and password travel as URL query parameters; the request carries no
     * body.
     */
    @POST("api/v1/oauth/token")
    @Headers("Content-Type: application/json")
    Observable<AuthUserEntity> login(
            @Query("grant_type") String grantType,
            @Query("username") String username,
            @Query("password") String password
    );

    @POST("api/v1/password/recovery")
    @Headers("Content-Type: application/json")
    Observable<Response<Void>> passwordRecovery(@Body PasswordRecovery body);

}
