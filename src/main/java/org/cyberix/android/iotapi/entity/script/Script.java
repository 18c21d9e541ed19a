/*
 * Models a script of a house: an enabled flag that starts true, a title, an ordered list of
 * actions and a list of triggering rules. The inner Builder sets only title and houseId on the
 * enclosing instance. Callers add actions and rules to the public lists afterwards, and isInited
 * reports whether a title and at least one action are both present.
 */
package org.cyberix.android.iotapi.entity.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Script implements Serializable {
    public String houseId;
    public boolean enabled = true;
    public boolean offline;
    public String title;
    public List<ScriptAction> actions = new ArrayList<>();
    public List<RuleCondition> triggeringRules = new ArrayList<>();
    public String id = "";

    private Script() {
    }

    /**
     * Returns false when the title was never set, because title starts null.
     */
    public boolean isInited() {
        return !actions.isEmpty() && !isEmptyTitle();
    }


    public boolean isEmptyActions() {
        return actions.isEmpty();
    }

    public boolean isEmptyTitle() {
        return title == null || title.isEmpty();
    }

    public static Builder newBuilder() {
        return new Script().new Builder();
    }

    public class Builder {
        private Builder() {
        }

        public Builder setTitle(String title) {
            Script.this.title = title;
            return this;
        }

        public Builder setHouseId(String houseId) {
            Script.this.houseId = houseId;
            return this;
        }

        public Script build() {
            return Script.this;
        }
    }
}
