/*
 * Wraps a single property value of any type in one public field.
 */
package org.cyberix.android.iotapi.entity.device;

public class DevicePropertyValue {

    public Object value;
}
