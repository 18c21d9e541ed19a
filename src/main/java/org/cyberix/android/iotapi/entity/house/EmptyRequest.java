/*
 * Shares one instance, so callers need not create their own.
 */
package org.cyberix.android.iotapi.entity.house;

/**
 * Request without body
 */
public class EmptyRequest {
    public static final EmptyRequest INSTANCE = new EmptyRequest();
}
