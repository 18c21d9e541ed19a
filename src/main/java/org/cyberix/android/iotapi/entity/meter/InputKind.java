/*
 * Plain data holder for one input kind: identifier, title, units, multiplier and group identifier.
 */
package org.cyberix.android.iotapi.entity.meter;

public class InputKind {
    public String id;
    public String title;
    public String units;
    public float multiplier;
    public String groupId;
}
