package org.cyberix.android.iotapi.entity.account;

/**
 * Класс для хранения информации о версии сервера и текущего времени
 */
public class PlatformVersion {
    /**
     * API VERSION
     */
    public  String API;
    /**
     * Both values are kept as raw strings, and nothing here parses them.
     */
    public  String version;
    public  String currentTime;
}
