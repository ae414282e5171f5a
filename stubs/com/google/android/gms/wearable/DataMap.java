/* Stand-in for Google Play services' Wearable DataMap (not served by any registry): the key/value
 * content of a data item. A get for a missing key, or a key holding another type, returns the
 * default (null, 0 or false). */
package com.google.android.gms.wearable;

import java.util.HashMap;

public class DataMap {
    private final HashMap<String, Object> values;

    public DataMap() {
        values = new HashMap<>();
    }

    DataMap(DataMap source) {
        values = new HashMap<>(source.values);
    }

    boolean sameAs(DataMap other) {
        return values.equals(other.values);
    }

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

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }
}
