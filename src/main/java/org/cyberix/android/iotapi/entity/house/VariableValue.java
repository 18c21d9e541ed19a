/*
 * Wraps a single string value, given at construction.
 */
package org.cyberix.android.iotapi.entity.house;

public class VariableValue {
    public String value;

    public VariableValue(String value) {
        this.value = value;
    }
}
