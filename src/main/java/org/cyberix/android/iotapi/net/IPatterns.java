/*
 * Lists pattern scripts suitable for one device, given by controllerId and nodeId as query
 * parameters, and creates scripts from a PatternScriptRequest, returning only the HTTP response;
 * both endpoints are package-private.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.script.PatternScriptRequest;
import org.cyberix.android.iotapi.entity.script.PatternScriptResponse;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface IPatterns {

    @GET("api/v1/patterns/suitable")
    Observable<List<PatternScriptResponse>> getPatternsSuitable(@Query("controllerId") String controllerId,
                                                                @Query("nodeId") String nodeId);

    @POST("api/v1/patterns/create-scripts")
    Observable<Response<Void>> createPatternScript(@Body PatternScriptRequest body);

}
