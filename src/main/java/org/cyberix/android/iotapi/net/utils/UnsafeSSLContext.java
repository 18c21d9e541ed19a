/*
 * Builds SSLContext instances backed by the platform's default X509 trust manager, which is looked
 * up once when the class loads. getContext puts that manager into a new context with no client
 * keys. getEmptyX509TrustManager hands out the same shared instance.
 */
package org.cyberix.android.iotapi.net.utils;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UnsafeSSLContext {
    private UnsafeSSLContext(){}

    /**
     * Resolved during class initialization. If the lookup throws, the class fails to initialize
     * and every later use of it fails as well.
     */
    private static  final X509TrustManager x509TrustManager = platformTrustManager();

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted CA certificates.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    public static X509TrustManager getEmptyX509TrustManager() {
        return x509TrustManager;
    }

    /**
     * name is the protocol passed to SSLContext.getInstance, such as the "SSL" that ApiWebSocket
     * passes. Failures are printed and rethrown unchanged.
     */
    public static SSLContext getContext(String name) throws KeyManagementException, NoSuchAlgorithmException {
        try {
            TrustManager[] trustManagers = {x509TrustManager};
            SSLContext sc = SSLContext.getInstance(name);
            // An empty KeyManager array means no client certificate is offered.
            sc.init(new KeyManager[0], trustManagers, new SecureRandom());
            return sc;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            throw e;
        }
    }

}
