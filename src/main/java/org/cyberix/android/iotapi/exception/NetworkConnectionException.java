/*
 * Checked exception for network connection failures, with or without a wrapped cause.
 */
package org.cyberix.android.iotapi.exception;

public class NetworkConnectionException extends Exception {
    public NetworkConnectionException(){
        super();
    }
    public NetworkConnectionException(Throwable e){
        super(e);
    }
}
