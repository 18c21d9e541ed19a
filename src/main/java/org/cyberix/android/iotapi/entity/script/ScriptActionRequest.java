/*
 * Immutable request body carrying a script's title, its ordered actions and its enabled flag; the
 * constructor keeps the list reference as passed.
 */
package org.cyberix.android.iotapi.entity.script;

import java.util.List;

public class ScriptActionRequest {

    public final String title;
    public final List<ScriptAction> actions;
    public final boolean enabled;

    public ScriptActionRequest(String title, List<ScriptAction> actions, boolean enabled) {
        this.title = title;
        this.actions = actions;
        this.enabled = enabled;
    }
}
