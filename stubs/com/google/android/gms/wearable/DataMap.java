// Stand-in for the Data Layer's DataMap (see Wearable): typed values by key.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores every put value in one untyped map, and get casts whatever the key holds.
 */
public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }
}
