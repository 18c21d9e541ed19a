/*
 * Holds the credentials and server addresses the HTTP clients use; AbstractClient reads the server
 * URL and tokens on every request it builds.
 */
package org.cyberix.android.iotapi.interfaces;

import java.net.MalformedURLException;

public interface IAuthIot {
    String getClientId();
    String getServerUrl();
    String getUniqueId();
    String getAuthToken();
    String getRefreshToken();
    String getAccountName();
    String getUserServerUrl();
    String getOperatorServerUrl();

    void setRefreshToken(String refreshToken);
    void setAuthToken(String authToken);
    /**
     * AbstractClient calls this, not setAuthToken, to store the access token it gets back from a
     * token refresh.
     */
    void setNewAuthToken(String authToken);
    void setUsername(String username);
    void clearAll();
    void setUserServerUrl(String url) throws MalformedURLException;
    void setOperatorServerUrl(String url);
}
