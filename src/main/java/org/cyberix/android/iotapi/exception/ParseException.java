/*
 * Checked exception for parse failures, carrying a message or a cause.
 */
package org.cyberix.android.iotapi.exception;

public class ParseException extends Exception {
    public ParseException(String error){
        super(error);
    }
    public ParseException(Throwable e){
        super(e);
    }
}
