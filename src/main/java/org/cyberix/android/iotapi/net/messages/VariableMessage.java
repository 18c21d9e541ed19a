/*
 * Socket event payload with a variable id and its value as a string.
 */
package org.cyberix.android.iotapi.net.messages;

public class VariableMessage extends BaseSocketMessage {
    public String variableId;
    public String value;
}
