/*
 * Socket event payload giving an analytic's status, located by controller, property, node and
 * device ids.
 */
package org.cyberix.android.iotapi.net.messages;

public class AnalyticStatusChangedMessage extends BaseSocketMessage {
    public String controllerId;
    public String propertyId;
    public String nodeId;
    public String deviceId;
    public String analyticId;
    public String analyticStatus;
}
