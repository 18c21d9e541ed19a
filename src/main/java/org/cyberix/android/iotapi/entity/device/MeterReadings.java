/*
 * Holds one meter reading: a timestamp in seconds, a value, and an optional unit and type.
 */
package org.cyberix.android.iotapi.entity.device;

public class MeterReadings implements Comparable<MeterReadings> {
    public String unit;
    public final Long timestampSeconds;
    public final float value;
    public String type;

    public MeterReadings(long timestampSeconds, float value) {
        this.timestampSeconds = timestampSeconds;
        this.value = value;
    }

    public MeterReadings(long timestampSeconds, float value, String type) {
        this.timestampSeconds = timestampSeconds;
        this.value = value;
        this.type = type;
    }

    /**
     * Sorts newest first: a reading at 200 comes before one at 100.
     */
    @Override
    public int compareTo(MeterReadings o) {
        return o.timestampSeconds.compareTo(timestampSeconds);
    }
}
