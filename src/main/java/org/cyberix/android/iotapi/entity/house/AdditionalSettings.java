/*
 * Holds extra notification options: a time zone, a set of house-variable values and two switches.
 * The time getters fall back to "00:00" when the stored start or end is null or empty, so callers
 * always get a time string.
 */
package org.cyberix.android.iotapi.entity.house;

import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdditionalSettings {
    public String timeZone;
    public Set<String> valuesHouseVariable;
    /**
     * Switches are nullable references, so an absent option differs from false.
     */
    public AtomicBoolean byHouseVariable;
    public AtomicBoolean byTime;

    private String startTime;
    private String endTime;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return TextUtils.isEmpty(startTime) ? "00:00" : startTime;
    }

    public String getEndTime() {
        return TextUtils.isEmpty(endTime) ? "00:00" : endTime;
    }

}
