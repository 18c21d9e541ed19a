/*
 * Wraps a single history id as a Serializable request body.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;

public class HistoryBody implements Serializable {

    public final String historyId;

    public HistoryBody(String historyId) {
        this.historyId = historyId;
    }
}
