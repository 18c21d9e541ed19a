/*
 * One channel's notification switches by source, each a nullable AtomicBoolean reference.
 */
package org.cyberix.android.iotapi.entity.house;

import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationSettingsNew {
    public AtomicBoolean fromUser;
    public AtomicBoolean fromHouse;
    public AtomicBoolean fromController;
    public AtomicBoolean fromDevice;
    public AtomicBoolean fromScript;
    public AtomicBoolean fromCritical;
    public AtomicBoolean fromGuard;
    public AtomicBoolean fromFake;
    public AtomicBoolean fromAlarm;
    public AtomicBoolean fromVideo;

    /**
     * Prints only the first six switches; fromGuard, fromFake, fromAlarm and fromVideo do not
     * appear in the text.
     */
    @Override
    public String toString() {
        return "fromUser " + fromUser +
                ", fromHouse " + fromHouse +
                ", fromController " + fromController +
                ", fromDevice " + fromDevice +
                ", fromScript " + fromScript +
                ", fromCritical " + fromCritical;
    }
}
