/*
 * Retrofit service that posts a LogoutRequest as the JSON body to the token revoke endpoint; the
 * reply carries only an HTTP status.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.LogoutRequest;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface IRevokeToken {
    @POST("api/v1/oauth/token/revoke")
    @Headers({"Content-Type: application/json"})
    Observable<Response<Void>> tokenRevoke(@Body LogoutRequest refreshToken);
}
