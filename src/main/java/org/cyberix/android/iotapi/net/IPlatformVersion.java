/*
 * Fetches the platform version as an Observable through one public Retrofit endpoint.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import org.cyberix.android.iotapi.entity.account.PlatformVersion;

import retrofit2.http.GET;

public interface IPlatformVersion {
    @GET("api/v1/version")
    Observable<PlatformVersion> getPlatformVersion();
}
