/*
 * Serializable plain holder for one configured device input: an enabled flag, property and input
 * identifiers and texts, a channel, a group and an aggregate list.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;
import java.util.List;

public class DeviceConfig implements Serializable {
    public boolean enabled;
    public String propertyId;
    public String inputId;
    public String inputKind;
    public String inputDescription;
    public String inputTitle;
    public String channel;
    public String group;
    public List<String> aggregate;
}
