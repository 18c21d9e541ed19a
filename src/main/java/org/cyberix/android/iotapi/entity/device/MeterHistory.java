/*
 * Turns a JSON object of timestamp keys and numeric readings into a list of MeterReadings. Each
 * reading is scaled and tagged with a unit, and the list is ordered by key from highest to lowest.
 */
package org.cyberix.android.iotapi.entity.device;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeterHistory {
    public String address;
    public String apartment;
    public long startCount;
    public JsonObject data;

    public List<MeterReadings> getMeterReadings(float multiplier, String unit) {
        final List<MeterReadings> list = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>(data.keySet());
        // Keys are compared as strings in descending order, so "200" comes before "100".
        Collections.sort(keys, Collections.reverseOrder());
        for (String key : keys) {
            // A key that is not a number still yields a reading, with timestamp 0.
            long ts = 0;
            try {
                ts = Long.parseLong(key);
            } catch (NumberFormatException ignored) {
            }

            // Each JSON value is read as a float and multiplied, e.g. 2000 × 0.001 gives 2.0.
            MeterReadings meterReadings = new MeterReadings(ts, data.get(key).getAsFloat() * multiplier);
            meterReadings.unit = unit;

            list.add(meterReadings);
        }
        return list;
    }
}
