/*
 * Forwards each script and rule operation to IScripts one to one, with the same arguments, and
 * returns its Observable unchanged. No threading is set, and nothing is sent until the caller
 * subscribes.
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

public class ScriptsClient extends AbstractClient<IScripts> {

    public ScriptsClient() {
        super(IScripts.class);
    }

    /**
     * Получить список скриптов
     */
    public Observable<List<ScriptSummary>> getScripts(String houseId) {
        return client.getScripts(houseId);
    }

    /**
     * Получить детальный скрипт
     */
    public Observable<Script> getScript(String houseId, String scriptId) {
        return client.getScript(houseId, scriptId);
    }

    /**
     * Запустить скрипт
     */
    public Observable<Response<Void>> runScript(String houseId, String scriptId) {
        // Each subscription sends another run request, so keep one subscriber per intended run.
        return client.runScript(houseId, scriptId);
    }

    /**
     * Остановить (отменить) скрипт
     */
    public Observable<Response<Void>> cancelScript(String houseId, String scriptId) {
        return client.cancelScript(houseId, scriptId);
    }

    /**
     * Новый скрипт
     */
    public Observable<JsonObject> createScript(String houseId, ScriptActionRequest request) {
        // The new script comes back as a raw JsonObject; reading its fields is left to the caller.
        return client.createScript(houseId, request);
    }

    /**
     * Изменить скрипт
     */
    public Observable<Response<Void>> editScript(String houseId, String scriptId, ScriptActionRequest request) {
        return client.editScript(houseId, scriptId, request);
    }

    /**
     * Удалить скрипт
     */
    public Observable<Response<Void>> deleteScript(String houseId, String scriptId) {
        return client.deleteScript(houseId, scriptId);
    }

    /**
     * Добавить условие в скрипт
     */
    public Observable<JsonObject> createCondition(String houseId, String scriptId,
                                                  ScriptRulesRequest request) {
        // The new rule is attached to scriptId here, but editCondition and removeRule address it
        // by ruleId under the house alone.
        return client.createCondition(houseId, scriptId, request);
    }

    /**
     * Изменить условие
     */
    public Observable<Response<Void>> editCondition(String houseId, String ruleId, ScriptRulesRequest request) {
        return client.editCondition(houseId, ruleId, request);
    }

    /**
     * Удалить условие
     */
    public Observable<Response<Void>> removeRule(String houseId, String ruleId) {
        // Deletes by ruleId only; the script the rule belongs to is not part of the call.
        return client.removeRule(houseId, ruleId);
    }

}
