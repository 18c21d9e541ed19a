/*
 * Groups the conditions of one rule attached to a script and a house. Instances come from an inner
 * Builder that sets the identifiers on the enclosing instance and returns that instance from
 * build. The conditions list starts empty and callers fill it directly; isContainsCamera scans it
 * for a condition whose camera identifier matches.
 */
package org.cyberix.android.iotapi.entity.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleCondition implements Serializable {
    public String id;
    public String houseId;
    public String scriptId;
    public List<Condition> conditions = new ArrayList<>();

    private RuleCondition() {
    }

    @Override
    public String toString() {
        return String.valueOf(conditions);
    }

    /**
     * Returns true at the first condition whose getCameraId equals cameraId; an empty list gives
     * false.
     */
    public boolean isContainsCamera(String cameraId) {
        for (Condition condition : conditions) {
            // device conditions carry a map without a cameraId
            String conditionCameraId = condition.getCameraId();
            if (conditionCameraId != null && conditionCameraId.equals(cameraId)) return true;
        }
        return false;
    }

    public static Builder newBuilder() {
        return new RuleCondition().new Builder();
    }

    public class Builder {
        private Builder() {
        }

        public Builder setScriptId(String scriptId) {
            RuleCondition.this.scriptId = scriptId;
            return this;
        }

        public Builder setHouseId(String houseId) {
            RuleCondition.this.houseId = houseId;
            return this;
        }

        public Builder setId(String id) {
            RuleCondition.this.id = id;
            return this;
        }

        public RuleCondition build() {
            return RuleCondition.this;
        }
    }

}
