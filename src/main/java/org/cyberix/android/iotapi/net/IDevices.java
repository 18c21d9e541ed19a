/*
 * Package-private Retrofit endpoints for devices on a controller: inclusion and removal, property
 * and name changes, meter history, infrared commands, and adding a controller. Most calls address
 * a device by controllerId and nodeId path segments, so a caller needs both. addDevice and both
 * postDsk overloads post to the same devices/add endpoint and differ only in body, while
 * cancelAddDevice posts to devices/cancel. Write calls mostly return Response<Void>, so status
 * codes arrive as values, whereas the infrared command calls use Single and Completable, which
 * signal a non-2xx status as an error.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.android.iotapi.entity.device.ControllerAddBody;
import org.cyberix.android.iotapi.entity.device.Device;
import org.cyberix.android.iotapi.entity.device.DeviceIRCommand;
import org.cyberix.android.iotapi.entity.device.DeviceInfo;
import org.cyberix.android.iotapi.entity.device.DevicePropertyRequest;
import org.cyberix.android.iotapi.entity.device.DevicePropertyValue;
import org.cyberix.android.iotapi.entity.device.DskBody;
import org.cyberix.android.iotapi.entity.device.History;
import org.cyberix.android.iotapi.entity.device.HistoryBody;
import org.cyberix.android.iotapi.entity.device.QrCodeBody;
import org.cyberix.android.iotapi.entity.device.VariableTitle;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface IDevices {

    /**
     * Same path as renameDevice and the changeDeviceProperty overload without propertyId, but read
     * with GET.
     */
    @GET("api/v1/ctl/{controllerId}/devices/{nodeId}")
    Observable<Device> getDeviceByController(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId
    );

    @GET("api/v1/houses/{houseId}/devices")
    Observable<List<Device>> getDevicesByHome(
            @Path("houseId") String houseId
    );

    @POST("api/v1/ctl/{controllerId}/devices/add")
    Observable<Response<Void>> addDevice(
            @Path("controllerId") String controllerId,
            @Body DeviceInfo deviceInfo
    );

    /**
     * Both postDsk overloads and addDevice share this endpoint; Java picks the overload from the
     * static type of the body argument, so passing a bare null needs a cast to choose one.
     */
    @POST("api/v1/ctl/{controllerId}/devices/add")
    Observable<Response<Void>> postDsk(
            @Path("controllerId") String controllerId,
            @Body DskBody dskBody
    );

    @POST("api/v1/ctl/{controllerId}/devices/add")
    Observable<Response<Void>> postDsk(
            @Path("controllerId") String controllerId,
            @Body QrCodeBody qrCodeBody
    );

    @POST("api/v1/ctl/{controllerId}/devices/cancel")
    Observable<Response<Void>> cancelAddDevice(
            @Path("controllerId") String controllerId
    );

    /**
     * Removal uses DELETE on .../remove, while cancelRemoveDevice below posts to .../cancel under
     * the same node.
     */
    @DELETE("api/v1/ctl/{controllerId}/devices/{nodeId}/remove")
    Observable<Response<Void>> removeDevice(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId
    );

    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}/cancel")
    Observable<Response<Void>> cancelRemoveDevice(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId
    );

    @DELETE("api/v1/ctl/{controllerId}/devices/{nodeId}/removedead")
    Observable<Response<Void>> removeDeadDevice(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId
    );

    @GET("api/v1/ctl/{controllerId}/devices/{nodeId}/props/{propertyId}/oldHistory")
    @Headers("Content-Type: application/json")
    Observable<Response<History>> checkOldHistory(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Path("propertyId") String propertyId,
            @Query("apartment") String apartment,
            @Query("group") String group,
            @Query("serial") String serial
    );

    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}/props/{propertyId}/history")
    Observable<Response<Void>> applyHistory(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Path("propertyId") String propertyId,
            @Body HistoryBody historyBodies
    );

    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}/props/{propertyId}/data-checked")
    @Headers("Content-Type: application/json")
    Observable<Response<Void>> checkedDataStatus(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Path("propertyId") String propertyId
    );

    /**
     * Returns Observable<Object>, so the reply is parsed but not mapped to a specific type.
     */
    @POST("api/v1/ctl")
    Observable<Object> addController(@Body ControllerAddBody body);

    /**
     * Shares its POST path with changeDeviceProperty(controllerId, nodeId, body) and
     * changeChanelProperty; only the body type, VariableTitle here, differs.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}")
    Observable<Response<Void>> renameDevice(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Body VariableTitle rename
    );

    @Headers("Content-Type: application/json")
    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}")
    Observable<Response<Void>> changeDeviceProperty(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Body DevicePropertyRequest deviceProperty);

    /**
     * This overload adds propertyId to the path and sends a single DevicePropertyValue instead of
     * a whole DevicePropertyRequest.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}/props/{propertyId}")
    Observable<Response<Void>> changeDeviceProperty(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Path("propertyId") String propertyId,
            @Body DevicePropertyValue deviceProperty);

    /**
     * Takes a raw JsonObject, so the caller builds the body fields by hand and nothing checks
     * their shape before sending.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}")
    Observable<Response<Void>> changeChanelProperty(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Body JsonObject deviceProperty);

    /**
     * The controller name is sent as the request body, not in the path.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/ctl/{controllerId}/devices/{nodeId}/reset")
    Observable<Response<Void>> resetDevice(
            @Path("controllerId") String controllerId,
            @Path("nodeId") String nodeId,
            @Body String controllerName
    );

    /**
     * Single emits the one list or fails; Retrofit URL-encodes path values, so an id containing a
     * slash stays one segment.
     */
    @GET("api/v1/ctl/{controllerId}/devices/{deviceNodeId}/commands")
    Single<ArrayList<DeviceIRCommand>> getIRLearnedCommands(
            @Path("controllerId") String controllerId,
            @Path("deviceNodeId") String deviceNodeId
    );

    /**
     * The command is posted as a raw JsonObject and the DeviceIRCommand the server returns is
     * emitted once.
     */
    @POST("api/v1/ctl/{controllerId}/devices/{deviceNodeId}/commands")
    Single<DeviceIRCommand> addIRCommand(
            @Path("controllerId") String controllerId,
            @Path("deviceNodeId") String deviceNodeId,
            @Body JsonObject cmdBody
    );

    @DELETE("api/v1/ctl/{controllerId}/devices/{deviceNodeId}/commands/{commandId}")
    Completable removeIRCommand(@Path("commandId") String commandId,
                                @Path("controllerId") String controllerId,
                                @Path("deviceNodeId") String deviceNodeId);

    @POST("api/v1/ctl/{controllerId}/devices/{deviceNodeId}/commands/{commandId}/run")
    Completable runIRCommand(
            @Path("commandId") String commandId,
            @Path("controllerId") String controllerId,
            @Path("deviceNodeId") String deviceNodeId
    );

    @PUT("api/v1/ctl/{controllerId}/devices/{deviceNodeId}/commands/{commandId}")
    Completable updateIRCommand(
            @Path("commandId") String commandId,
            @Path("controllerId") String controllerId,
            @Path("deviceNodeId") String deviceNodeId,
            @Body JsonObject body
    );
}
