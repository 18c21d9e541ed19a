/*
 * Registers and removes a push token for the user through public Retrofit endpoints.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.FirebaseTokenRequest;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IFirebase {

    @Headers("Content-Type: application/json")
    @POST("api/v1/users/firebase/add")
    Observable<Response<Void>> addFirebaseToken(@Body FirebaseTokenRequest request);

    @HTTP(method = "DELETE", path = "api/v1/users/firebase/{firebase_token}", hasBody = true)
    @Headers("Content-Type: application/json")
    Observable<Response<Void>> deleteFirebaseToken(@Path("firebase_token") String token);

}
