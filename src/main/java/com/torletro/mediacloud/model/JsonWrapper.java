/*
 * Base for every model here: it holds one JSON object and reads it through getters that swallow
 * JSONException and return a default instead (false, null, 0 or 0L). Only getString and getInt
 * accept dotted paths; the other getters read a top-level key. Subclasses write through put, which
 * is package-private, although the json field itself is public and can be replaced or edited
 * directly.
 */
package com.torletro.mediacloud.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonWrapper {

    private static final String TAG = "c";

    public JSONObject json;

    /**
     * The no-argument form starts from an empty object, so every read returns its default until
     * keys are put.
     */
    protected JsonWrapper() {
        this(new JSONObject());
    }

    public JsonWrapper(final JSONObject json) {
        this.json = json;
    }

    public final boolean getBoolean(final String key) {
        boolean result = false;
        try {
            result = this.json.getBoolean(key);
        } catch (final JSONException ignored) {}
        return result;
    }

    public final String getString(final String key) {
        return getStringPath(key.split("\\."));
    }

    /**
     * A key such as "tags.title" splits into "tags" and "title". The loop descends through every
     * segment except the last as nested objects, then reads the last one. A missing or non-object
     * segment raises JSONException, which ends in null.
     */
    private String getStringPath(String... keys) {
        String result = null;
        try {
            JSONObject json = this.json;
            for (int index = 0; index < keys.length - 1 && json != null; ++index) {
                json = json.getJSONObject(keys[index]);
            }
            if (json != null) {
                result = json.getString(keys[keys.length - 1]);
            }
        } catch (final JSONException ignored) {}
        return result;
    }

    public final int getInt(final String key) {
        return getIntPath(key.split("\\."));
    }

    /**
     * Uses the same path walk as getStringPath, but a missing key or a value that isn't numeric
     * gives 0.
     */
    private int getIntPath(String... keys) {
        int result = 0;
        try {
            JSONObject json = this.json;
            for (int index = 0; index < keys.length - 1 && json != null; ++index) {
                json = json.getJSONObject(keys[index]);
            }
            if (json != null) {
                result = json.getInt(keys[keys.length - 1]);
            }
        } catch (final JSONException ignored) {}
        return result;
    }

    public final long getLong(final String key) {
        long result = 0L;
        try {
            result = this.json.getLong(key);
        } catch (final JSONException ignored) {}
        return result;
    }

    protected final JSONObject getObject(final String key) {
        JSONObject obj = null;
        try {
            obj = this.json.getJSONObject(key);
        } catch (final JSONException ignored) {}
        return obj;
    }

    protected final JSONArray getArray(final String key) {
        JSONArray arr = null;
        try {
            arr = this.json.getJSONArray(key);
        } catch (final JSONException ignored) {}
        return arr;
    }

    /**
     * Swallowing JSONException means a rejected value, such as a NaN double, is silently not
     * stored. A null value removes the key, as org.json's put does.
     */
    final void put(final String key,
                          final Object value) {
        try {
            this.json.put(key, value);
        } catch (final JSONException ignored) {}
    }
}
