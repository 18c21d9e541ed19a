package org.cyberix.android.iotapi.entity.account;

/**
 * Класс для сопоставления данных с моделью на сервере IOT API для регистрации токена firebase для последующей
 * посылки пушей конкретному пользователю
 */
public class FirebaseTokenRequest {
    final String firebaseToken;
    final String mobileDeviceId;

    /**
     * Both values are stored as given and neither is checked for null or empty.
     */
    public FirebaseTokenRequest(String firebaseToken, String mobileDeviceId) {
        this.firebaseToken = firebaseToken;
        this.mobileDeviceId = mobileDeviceId;
    }
}
