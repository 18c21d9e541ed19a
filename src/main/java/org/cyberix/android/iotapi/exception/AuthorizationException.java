/*
 * Checked exception for authorization failures, built from a message or wrapping a cause.
 */
package org.cyberix.android.iotapi.exception;

public class AuthorizationException extends Exception {
    public AuthorizationException(String messages) {
        super(messages);
    }

    public AuthorizationException(Throwable e) {
        super(e);
    }
}
