/*
 * Request body naming a controller, a node and any number of pattern identifiers, which are passed
 * as varargs.
 */
package org.cyberix.android.iotapi.entity.script;

public class PatternScriptRequest {
    String controllerId;
    String nodeId;
    String[] patternIds;

    public PatternScriptRequest(String controllerId, String nodeId, String... patternIds) {
        this.controllerId = controllerId;
        this.nodeId = nodeId;
        this.patternIds = patternIds;
    }
}
