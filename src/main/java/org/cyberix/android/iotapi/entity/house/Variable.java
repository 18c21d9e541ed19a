/*
 * A named value with optional enum choices. getValueTitle maps the current value to its choice
 * title and getValueByTitle finds a choice by title; both return an empty result when nothing
 * matches.
 */
package org.cyberix.android.iotapi.entity.house;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Variable implements Serializable {
    public String id = "";
    public String title = "";
    public List<EnumValue> enumValues = new ArrayList<>();
    public String value = "";

    /**
     * For value "1" and a choice with id "1" and title "On", returns "On"; a null value or no
     * match gives "".
     */
    public String getValueTitle() {
        for (EnumValue enumValue: enumValues) {
            if (value != null && value.equals(enumValue.id)) {
                return enumValue.title;
            }
        }
        return "";
    }

    /**
     * title must not be null; with no match it returns a new EnumValue whose id and title are
     * empty.
     */
    public EnumValue getValueByTitle(String title) {
        for (EnumValue ev: enumValues) {
            if (title.equals(ev.title)) {
                return ev;
            }
        }
        return new EnumValue();
    }

    Variable() {}
}
