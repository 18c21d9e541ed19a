package org.cyberix.android.iotapi.entity.device;

/**
 * Класс для передачи данных на сервер для переименования контроллера
 */
public class ControllerRename {
    public final String title;

    /**
     * Holds only the new title, which is not checked for null or empty.
     */
    public ControllerRename(String title) {
        this.title = title;
    }
}
