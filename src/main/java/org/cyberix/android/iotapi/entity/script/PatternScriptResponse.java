/*
 * Data holder for one script pattern and its property kinds.
 */
package org.cyberix.android.iotapi.entity.script;

public class PatternScriptResponse {

    public String id;
    public String title;
    public String description;
    public String[] propertyKindList;
}
