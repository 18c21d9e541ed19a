/*
 * A synchronized map from any key to any value, kept in insertion order, that returns a
 * caller-supplied default for absent keys.
 */
package org.cyberix.android.app.smart_home.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UniversalStorage {
    private Map<Object, Object> storage = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());

    public void putObject(Object key, Object value) {
        storage.put(key, value);
    }

    /**
     * Checks the key rather than testing get for null, so a key stored with a null value returns
     * null, not the default.
     */
    public Object getObject(Object key, Object defaultValue) {
        if (storage.containsKey(key)) {
            return storage.get(key);
        } else {
            return defaultValue;
        }
    }

    public void removeObject(Object key) {
        storage.remove(key);
    }

    public void purge() {
        storage.clear();
    }
}
