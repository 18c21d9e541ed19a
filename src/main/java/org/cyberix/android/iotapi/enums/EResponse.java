/*
 * Names successful outcomes for property changes and history queries.
 */
package org.cyberix.android.iotapi.enums;

public enum EResponse {
    OK_CHANGE_PROPERTY,
    OK_HISTORY_HEAD,
    OK_HISTORY_NO_CONTENT;
}
