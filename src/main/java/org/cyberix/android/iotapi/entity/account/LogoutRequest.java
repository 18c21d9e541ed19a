package org.cyberix.android.iotapi.entity.account;

/**
 * Класс объект для совопоставления данных с моделью на сервере IOT API для разлогина.
 */
public class LogoutRequest {
    public String token;
    /**
     * A constant hint, so the sent token is always treated as an access token.
     */
    public final String token_type_hint = "access_token";

    public LogoutRequest(String token) {
        this.token = token;
    }
}
