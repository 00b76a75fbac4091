/*
 * Decides deep equality of parsed JSON values for JsonBuilder.isOneOf. It recurses through objects
 * and arrays, compares any two Numbers through doubleValue, and uses equals for everything else.
 */
package com.chartboost.sdk.Libraries;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deep equality of JSON values. Numbers compare by value, so 5 equals 5.0.
 */
public final class JsonComparer
{
    private JsonComparer() {}

    public static boolean areEqual(Object a, Object b)
    {
        // Two nulls, or the same reference, are equal. A null against JSONObject.NULL falls to the
        // next check and is unequal.
        if(a == b)
            return true;
        if(a == null || b == null)
            return false;
        // Integer 5 and Double 5.0 both become 5.0 and match, whereas the string "5" against 5
        // reaches equals and fails.
        if(a instanceof Number && b instanceof Number)
            return ((Number)a).doubleValue() == ((Number)b).doubleValue();
        if(a instanceof JSONObject && b instanceof JSONObject)
        {
            JSONObject x = (JSONObject)a;
            JSONObject y = (JSONObject)b;
            // Equal sizes, together with every key of x being present in y, mean the two objects
            // have the same key sets.
            if(x.length() != y.length())
                return false;
            for(Iterator<String> keys = x.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                if(!y.has(key) || !areEqual(x.opt(key), y.opt(key)))
                    return false;
            }
            return true;
        }
        if(a instanceof JSONArray && b instanceof JSONArray)
        {
            JSONArray x = (JSONArray)a;
            JSONArray y = (JSONArray)b;
            if(x.length() != y.length())
                return false;
            for(int i = 0; i < x.length(); i++)
            {
                if(!areEqual(x.opt(i), y.opt(i)))
                    return false;
            }
            return true;
        }
        return a.equals(b);
    }
}
