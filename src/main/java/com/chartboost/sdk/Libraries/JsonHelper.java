/*
 * Converts Java values to org.json values and builds or copies JSON. build and toJson turn maps,
 * collections and object arrays into JSONObject and JSONArray recursively. copy makes a deep copy
 * by serializing and reparsing, and toList unpacks an array.
 */
package com.chartboost.sdk.Libraries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers to build, convert and copy JSON.
 */
public final class JsonHelper
{
    private JsonHelper() {}

    public static final class Pair
    {
        final String key;
        final Object value;

        Pair(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    public static Pair pair(String key, Object value)
    {
        return new Pair(key, value);
    }

    /**
     * An object of the given pairs, each value converted by toJson; a null value leaves its key
     * out.
     */
    public static JSONObject build(Pair... pairs)
    {
        JSONObject json = new JSONObject();
        for(Pair pair : pairs)
        {
            try
            {
                // putOpt skips a null value, so pair("key", null) leaves the key out, whereas
                // JSONObject.NULL is kept and is written as null.
                json.putOpt(pair.key, toJson(pair.value));
            }
            catch(JSONException e)
            {
                PreferencesProvider.logError(e);
            }
        }
        return json;
    }

    /**
     * Maps become objects and collections and arrays become arrays, recursively; JSON values,
     * strings, numbers and booleans stay as they are, and anything else becomes its string.
     */
    public static Object toJson(Object value)
    {
        if(value == null || value instanceof JSONObject || value instanceof JSONArray
                || value instanceof String || value instanceof Number || value instanceof Boolean
                || value == JSONObject.NULL)
            return value;
        if(value instanceof Map)
        {
            JSONObject json = new JSONObject();
            for(Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
            {
                try
                {
                    // Keys are turned into strings with String.valueOf. org.json's put removes the
                    // key for a null value, so map entries whose value is null are dropped.
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                catch(JSONException e)
                {
                    PreferencesProvider.logError(e);
                }
            }
            return json;
        }
        if(value instanceof Collection || value instanceof Object[])
        {
            // Only object arrays count here, so a primitive array such as int[] falls through to
            // toString.
            Collection<?> items = value instanceof Collection ? (Collection<?>)value : java.util.Arrays.asList((Object[])value);
            JSONArray json = new JSONArray();
            for(Object item : items)
                json.put(toJson(item));
            return json;
        }
        return value.toString();
    }

    /**
     * A deep copy; null copies to null.
     */
    public static JSONObject copy(JSONObject json)
    {
        try
        {
            // Reparsing the text builds new nested objects and arrays, so changing the copy leaves
            // the original as it was, and a parse failure yields null.
            return json == null ? null : new JSONObject(json.toString());
        }
        catch(JSONException e)
        {
            return null;
        }
    }

    /**
     * The array's elements as a list; null for a null array.
     */
    public static List<?> toList(JSONArray array)
    {
        if(array == null)
            return null;
        List<Object> list = new ArrayList<Object>(array.length());
        for(int i = 0; i < array.length(); i++)
            list.add(array.opt(i));
        return list;
    }
}
