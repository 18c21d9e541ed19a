/*
 * Package-private Retrofit endpoints for the user profile, houses, guard and house-mode variables,
 * and controller maintenance. House calls put houseId in the path, except the guard device status
 * and cancel calls, which send it as a query parameter. Most write calls return Response<Void>, so
 * a failed status comes back as a value the caller has to check.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.entity.device.ControllerRename;
import org.cyberix.android.iotapi.entity.house.GuardDevice;
import org.cyberix.android.iotapi.entity.house.House;
import org.cyberix.android.iotapi.entity.house.HouseCreate;
import org.cyberix.android.iotapi.entity.house.HouseMode;
import org.cyberix.android.iotapi.entity.house.HouseRename;
import org.cyberix.android.iotapi.entity.house.Variable;
import org.cyberix.android.iotapi.entity.house.VariableValue;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface IHouse {

    /**
     * This path alone starts with a slash, so Retrofit resolves it from the host root and drops
     * any path segment of the base URL.
     */
    @GET("/api/v1/user")
    Observable<UserInfo> getUserInfo();

    @GET("api/v1/houses")
    Observable<List<House>> getHouses();

    @GET("api/v1/houses/{houseId}")
    Observable<House> getHouse(@Path("houseId") String id);

    @Headers("Content-Type: application/json")
    @POST("api/v1/houses")
    Observable<JsonObject> addHouse(@Body HouseCreate house);

    @POST("api/v1/houses/{houseId}")
    Observable<Response<Void>> renameHouse(@Path("houseId") String houseId, @Body HouseRename rename);

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "api/v1/houses/{houseId}")
    Observable<Response<Void>> removeHouse(@Path("houseId") String houseId);

    @GET("api/v1/guard/devices/status")
    Observable<List<GuardDevice>> getGuardDevices(@Query("houseId") String houseId);

    /**
     * Sends the guard Variable and emits the Variable the server returns.
     */
    @POST("api/v1/houses/{houseId}/vars/guard")
    Observable<Variable> setGuardMode(@Path("houseId") String houseId, @Body Variable guardBody);

    /**
     * Cancellation is a GET with houseId as a query parameter, not a POST.
     */
    @GET("api/v1/guard/devices/zone/cancel")
    Observable<Response<Void>> cancelGuardProcess(@Query("houseId") String houseId);

    /**
     * variableId picks which house variable is written; getHouseMode below reads only the
     * houseMode variable.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/houses/{houseId}/vars/{variableId}")
    Observable<Object> setHouseMode(
            @Path("houseId") String houseId,
            @Path("variableId") String variableId,
            @Body VariableValue variableBody
    );

    @GET("api/v1/houses/{houseId}/vars/houseMode")
    Observable<HouseMode> getHouseMode(@Path("houseId") String houseId);

    /**
     * Unlinks the controller by POST; the reply body is not read, only the Response.
     */
    @POST("api/v1/ctl/{controllerId}/unlink")
    Observable<Response<Void>> removeController(@Path("controllerId") String controllerId);

    @POST("api/v1/ctl/{controllerId}/reboot")
    Observable<Response<Void>> rebootController(@Path("controllerId") String controllerId);

    @POST("api/v1/ctl/{controllerId}/zway/reset")
    Observable<Response<Void>> resetController(@Path("controllerId") String controllerId);

    @POST("api/v1/ctl/{controllerId}")
    Observable<Response<Void>> renameController(@Path("controllerId") String controllerId, @Body ControllerRename rename);
}
