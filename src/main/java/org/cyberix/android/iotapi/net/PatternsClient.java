/*
 * Passes through to IPatterns to list the patterns that suit a controller and node, and to create
 * a script from a pattern.
 */
package org.cyberix.android.iotapi.net;

import io.reactivex.Observable;

import java.util.List;

import org.cyberix.android.iotapi.entity.script.PatternScriptRequest;
import org.cyberix.android.iotapi.entity.script.PatternScriptResponse;

import retrofit2.Response;

public class PatternsClient extends AbstractClient<IPatterns> {

    public PatternsClient() {
        super(IPatterns.class);
    }

    /**
     * Подходящие шаблоны для создания нового скрипта для устройства (контроллер и узел)
     */
    public Observable<List<PatternScriptResponse>> getPatternsSuitable(String controllerId, String nodeId) {
        return client.getPatternsSuitable(controllerId, nodeId);
    }

    /**
     * Создание сценария-паттерна
     */
    public Observable<Response<Void>> createPatternScript(PatternScriptRequest request) {
        // The request is sent as it is, and the reply gives only an HTTP status, with no body for
        // the created script.
        return client.createPatternScript(request);
    }

}
