package org.cyberix.android.iotapi.entity.account;

/**
 * Класс для сопоставления данных с моделью на сервере IOT API  для восстановления пароля. Данные для восстановления
 * отсылаются на почту
 */
public class PasswordRecovery {
    final String identity;
    /**
     * Method and platform are fixed, so only the identity varies per request.
     */
    final String method = "email";
    final String platform = "android";

    public PasswordRecovery(String identity) {
        this.identity = identity;
    }
}
