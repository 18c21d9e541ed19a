/*
 * Contract for picker items: a display label and a stored value.
 */
package org.cyberix.android.app.smart_home.ui.view.editspinner;

public interface Listable {
    String getLabel();
    String getValue();
}
