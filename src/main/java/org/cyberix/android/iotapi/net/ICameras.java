/*
 * Public Retrofit endpoints for cameras under api/v1/video/cameras: listing all cameras or those
 * of one house, reading, creating, updating and deleting one, looking one up by agent id, and
 * generating a QR code.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.camera.Camera;
import org.cyberix.android.iotapi.entity.camera.GenerateQRBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ICameras {

    @GET("api/v1/video/cameras")
    Observable<List<Camera>> getCameras();

    @POST("api/v1/video/cameras")
    Observable<Camera> addCamera(@Body Camera camera);

    @GET("api/v1/video/cameras/{cameraId}")
    Observable<Camera> getCamera(@Path("cameraId") String cameraId);

    @GET("api/v1/video/cameras/agent/{agentId}")
    Observable<Camera> flussonicAgentCamera(@Path("agentId") String agentId);

    @GET("api/v1/video/cameras/houses/{houseId}")
    Observable<List<Camera>> getCamerasByHouse(@Path("houseId") String houseId);

    /**
     * Returns the raw Response so callers read the status code; with the RxJava 2 call adapter a
     * non-2xx status is emitted as a value, not raised as an error.
     */
    @DELETE("api/v1/video/cameras/{cameraId}")
    Observable<Response<Void>> removeCamera(@Path("cameraId") String cameraId);

    @PUT("api/v1/video/cameras/{cameraId}")
    Observable<Camera> updateCamera(@Path("cameraId") String cameraId, @Body Camera camera);

    @POST("api/v1/video/cameras/flussonic/generateQr")
    Observable<String> generateQr(@Body GenerateQRBody body);
}
