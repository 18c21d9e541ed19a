/*
 * Package-private Retrofit endpoints for current meter values and history, meter input kinds, the
 * address list, and input configuration of a meter device. getInputKinds returns a raw
 * JsonElement, so its structure is left to the caller.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.device.DeviceConfig;
import org.cyberix.android.iotapi.entity.device.Flat;
import org.cyberix.android.iotapi.entity.device.MeterHistory;
import org.cyberix.android.iotapi.entity.house.AddressAddBody;
import org.cyberix.android.iotapi.entity.house.AddressMetaInf;
import org.cyberix.android.iotapi.entity.house.EmptyRequest;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface IMeter {

    @GET("api/v1/meters/allCurrentValues")
    Observable<List<Flat>> getAllMeters();

    /**
     * All eight parameters go in the query; the primitives from, to, detail and delta are always
     * sent, while null Strings are left out.
     */
    @GET("api/v1/meters/historyByAddress")
    Observable<List<MeterHistory>> getHistoryByAddress(
            @Query("address") String address,
            @Query("apartment") String apartment,
            @Query("from") long from,
            @Query("to") long to,
            @Query("group") String group,
            @Query("detail") int detail,
            @Query("mode") String mode,
            @Query("delta") int delta
    );

    @GET("api/v1/meters/inputkinds")
    Observable<JsonElement> getInputKinds();

    @GET("api/v1/addresses")
    Observable<List<AddressMetaInf>> getAddresses();

    @Headers("Content-Type: application/json")
    @POST("api/v1/addresses")
    Observable<Response<Void>> addAddress(@Body AddressAddBody addressAddBody);

    @HTTP(method = "DELETE", path = "api/v1/addresses/{addressId}", hasBody = true)
    Observable<Response<Void>> deleteAddress(@Path("addressId") String addressId, @Body EmptyRequest body);

    /**
     * The whole list of DeviceConfig entries is sent as one body for the node.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}/inputs")
    Observable<Response<Void>> setupMeterConfigs(@Path("controllerId") String controllerId, @Path("nodeId") String nodeId,
                                                 @Body List<DeviceConfig> meterDeviceConfig);
}
