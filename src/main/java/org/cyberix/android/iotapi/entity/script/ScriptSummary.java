/*
 * Lightweight summary of a script: identifier, title, last execution, status, action and rule
 * counts, and offline flag. Its string form is only the title.
 */
package org.cyberix.android.iotapi.entity.script;

import java.io.Serializable;

public class ScriptSummary implements Serializable {
    public String id;
    public String title;
    public String lastExecution;
    public ScriptStatus status;
    public int actionsCount;
    public int rulesCount;
    public boolean offline;



    @Override
    public String toString() {
        return title;
    }

    public enum ScriptStatus {
        READY, RUNNING
    }

}
