/*
 * Immutable server-availability flag that does not extend BaseSocketMessage, so it carries no
 * event fields.
 */
package org.cyberix.android.iotapi.net.messages;

public class NetworkMessage {

    private final boolean isServerAvailable;

    public NetworkMessage(boolean isAvailable) {
        isServerAvailable = isAvailable;
    }

    public boolean isServerAvailable() {
        return isServerAvailable;
    }
}
