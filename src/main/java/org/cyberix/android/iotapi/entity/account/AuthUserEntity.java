package org.cyberix.android.iotapi.entity.account;

/**
 * Класс для передачи данных после успешной проавторизации - время истечения токена и сам токен
 */
public class AuthUserEntity  {
    /**
     * Snake_case names mirror the token response keys, so keep them unchanged.
     */
    public String access_token;
    public String refresh_token;
    public int expires_in;
    public String scope;
    public String token_type;
}
