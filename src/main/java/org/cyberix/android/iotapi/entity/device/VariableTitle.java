/*
 * Holds a single title string in a package-private field.
 */
package org.cyberix.android.iotapi.entity.device;

public class VariableTitle {
    String title;

    public VariableTitle(String title) {
        this.title = title;
    }
}
