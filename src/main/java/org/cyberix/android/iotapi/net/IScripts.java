/*
 * Retrofit service for a house's scripts and their rules, called conditions here. Scripts are
 * addressed under houses/{houseId}/scripts/{scriptId}. Rules are created under a script, but they
 * are edited and deleted by ruleId directly under the house, so those calls need the ruleId and
 * not the scriptId. Edits use POST to the resource path. Create calls return a raw JsonObject for
 * the caller to read. Run, cancel, edit and delete calls return Response<Void>, so only the HTTP
 * status tells whether they succeeded.
 */
package org.cyberix.android.iotapi.net;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.script.Script;
import org.cyberix.android.iotapi.entity.script.ScriptActionRequest;
import org.cyberix.android.iotapi.entity.script.ScriptRulesRequest;
import org.cyberix.android.iotapi.entity.script.ScriptSummary;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Each method returns a cold Observable, so Retrofit sends the request again for every
 * subscription; subscribing twice to runScript runs the script twice. Path values are inserted as
 * given, with Retrofit URL-encoding them.
 */
interface IScripts {

    /**
     * Получить список скриптов
     */
    @GET("api/v1/houses/{houseId}/scripts")
    Observable<List<ScriptSummary>> getScripts(@Path("houseId") String houseId);

    /**
     * Получить детальный скрипт
     */
    @GET("api/v1/houses/{houseId}/scripts/{scriptId}")
    Observable<Script> getScript(@Path("houseId") String houseId, @Path("scriptId") String scriptId);

    /**
     * Запустить скрипт
     */
    @POST("api/v1/houses/{houseId}/scripts/{scriptId}/run")
    Observable<Response<Void>> runScript(@Path("houseId") String houseId, @Path("scriptId") String scriptId);

    /**
     * Остановить (отменить) скрипт
     */
    @POST("api/v1/houses/{houseId}/scripts/{scriptId}/cancel")
    Observable<Response<Void>> cancelScript(@Path("houseId") String houseId, @Path("scriptId") String scriptId);

    /**
     * Новый скрипт
     */
    @POST("api/v1/houses/{houseId}/scripts")
    @Headers({"Content-Type: application/json"})
    Observable<JsonObject> createScript(@Path("houseId") String houseId, @Body ScriptActionRequest request);

    /**
     * Изменить скрипт
     */
    @POST("api/v1/houses/{houseId}/scripts/{scriptId}")
    @Headers({"Content-Type: application/json"})
    Observable<Response<Void>> editScript(@Path("houseId") String houseId, @Path("scriptId") String scriptId, @Body ScriptActionRequest request);

    /**
     * Удалить скрипт
     */
    @DELETE("api/v1/houses/{houseId}/scripts/{scriptId}")
    @Headers({"Content-Type: application/json"})
    Observable<Response<Void>> deleteScript(@Path("houseId") String houseId, @Path("scriptId") String scriptId);


    /**
     * Добавить условие
     */
    @POST("api/v1/houses/{houseId}/scripts/{scriptId}/rules")
    @Headers({"Content-Type: application/json"})
    Observable<JsonObject> createCondition(@Path("houseId") String houseId,
                                     @Path("scriptId") String scriptId,
                                     @Body ScriptRulesRequest request);

    /**
     * Изменить условие
     */
    @POST("api/v1/houses/{houseId}/rules/{ruleId}")
    @Headers({"Content-Type: application/json"})
    Observable<Response<Void>> editCondition(@Path("houseId") String houseId,
                                             @Path("ruleId") String ruleId,
                                             @Body ScriptRulesRequest request);

    /**
     * Удалить условие
     */
    @DELETE("api/v1/houses/{houseId}/rules/{ruleId}")
    @Headers({"Content-Type: application/json"})
    Observable<Response<Void>> removeRule(@Path("houseId") String houseId, @Path("ruleId") String ruleId);
}
