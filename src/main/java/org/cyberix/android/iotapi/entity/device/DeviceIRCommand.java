/*
 * Infrared command model that Gson fills, with the annotations mapping the JSON names propId,
 * propValue and favorite onto the fields. toJson writes it back out as a Gson JsonObject.
 */
package org.cyberix.android.iotapi.entity.device;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class DeviceIRCommand {

    public String id = "";
    public String title;
    public int code;
    @SerializedName("propId")
    public String propertyId;
    @SerializedName("propValue")
    public String propertyValue;
    @SerializedName("favorite")
    public Boolean isFavorite;

    public DeviceIRCommand(final String title, final int code) {
        this.title = title;
        this.code = code;
        isFavorite = true;
    }

    /**
     * Builds the object by hand, so code and favorite are written as strings: code 12 gives "12",
     * and a null isFavorite gives "null". propId and propValue are left out when null.
     */
    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("title", title);
        result.addProperty("code", String.valueOf(code));
        result.addProperty("favorite", String.valueOf(isFavorite));
        if (propertyId != null) {
            result.addProperty("propId", propertyId);
        }
        if (propertyValue != null) {
            result.addProperty("propValue", propertyValue);
        }
        return result;
    }
}
