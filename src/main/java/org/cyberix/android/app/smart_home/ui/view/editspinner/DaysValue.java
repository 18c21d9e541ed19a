/*
 * Wraps a day count kept as a string and builds a Russian label for it. An empty value or "0"
 * reads as unset, "1" takes the singular form, "2" to "4" the few form, and anything else the many
 * form.
 */
package org.cyberix.android.app.smart_home.ui.view.editspinner;

import android.text.TextUtils;

public class DaysValue implements Listable {
    private String value;

    public DaysValue(String value) {
        this.value = value;
    }


    @Override
    public String getLabel() {
        if (TextUtils.isEmpty(value) || value.equals("0")) {
            return "Не задано";
        }
        if (value.equals("1")) {
            return "1 день";
        }
        if (value.equals("2") || value.equals("3") || value.equals("4")) {
            return value + " дня";
        }
        return value + " дней";
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value){
        this.value = value;
    }
}
