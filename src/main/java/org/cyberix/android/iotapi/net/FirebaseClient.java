/*
 * Registers and deletes a Firebase token through the inherited client. Each call returns the
 * client's Observable for the caller to subscribe.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.FirebaseTokenRequest;

import retrofit2.Response;

public class FirebaseClient extends AbstractClient<IFirebase> {
    public FirebaseClient() {
        super(IFirebase.class);
    }

    public Observable<Response<Void>> addFirebaseToken(String socialNetCode, String fbToken){
        return client.addFirebaseToken(new FirebaseTokenRequest(socialNetCode, fbToken));
    }

    /**
     * Deletion takes only the token, not a social net code.
     */
    public Observable<Response<Void>> deleteFirebaseToken(String token){

        return client.deleteFirebaseToken(token);

    }
}
