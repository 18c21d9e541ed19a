/*
 * Holds extra device details: security capabilities and scheme, the smart-start flag, and the
 * manufacturer, product and product type ids.
 */
package org.cyberix.android.iotapi.entity.device;

import java.io.Serializable;
import java.util.List;

/**
 * Other Device Info Entity.
 *
 */
public class DeviceSettings implements Serializable {
    public List<String> securityCapabilities;
    public String securityScheme;
    public boolean smartStart;
    public String manufacturerId;
    public String productId;
    public String productTypeId;

}
