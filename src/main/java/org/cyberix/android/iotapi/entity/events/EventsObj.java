/*
 * Pairs a total count with a list of events.
 */
package org.cyberix.android.iotapi.entity.events;

import java.util.List;

public class EventsObj {
    public int total;
    public List<Event> data;
}
