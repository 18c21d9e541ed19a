/*
 * Holds a mode's id, title, current value and allowed enum values.
 */
package org.cyberix.android.iotapi.entity.house;

import java.util.List;

public class HouseMode {
    public String id;
    public String title;
    public String value;
    public List<EnumValue> enumValues;
}
