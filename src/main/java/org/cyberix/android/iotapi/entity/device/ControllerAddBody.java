/*
 * Carries a house id, a free-form JSON settings object and the controller type in one immutable
 * body; Gson writes the enum by its constant name.
 */
package org.cyberix.android.iotapi.entity.device;

import com.google.gson.JsonObject;

/**
 * Объект для cериализации данных контроллера
 */
public class ControllerAddBody {

    public final String houseId;
    public final JsonObject settings;
    public final Controller.CONTROLLER_TYPE typeCtl;

    public ControllerAddBody(String houseId, JsonObject settings, Controller.CONTROLLER_TYPE typeCtl) {
        this.houseId = houseId;
        this.settings = settings;
        this.typeCtl = typeCtl;
    }
}
