/*
 * Immutable request body pairing an enabled flag with the list of conditions for a script rule.
 */
package org.cyberix.android.iotapi.entity.script;

import java.util.List;

public class ScriptRulesRequest {
    public final boolean enabled;
    public final List<Condition> conditions;

    public ScriptRulesRequest(boolean enabled, List<Condition> conditions) {
        this.enabled = enabled;
        this.conditions = conditions;
    }
}
