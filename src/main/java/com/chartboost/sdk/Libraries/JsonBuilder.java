/*
 * Builds small composable checkers for the shape of parsed org.json values. Each Validator's check
 * returns null on success or a message. Combinators such as isObject, isArrayOf and isDictionaryOf
 * prefix the inner message with the failing key or index, so a nested failure reads as a path, for
 * example "'items' [2] 'price' must be a number". anyOf, allOf, optional and withMessage combine
 * or relabel checks, and isOneOf compares values with JsonComparer.
 */
package com.chartboost.sdk.Libraries;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validators for the expected shape of JSON values. A validator answers null when a value fits,
 * else a message that says why it does not.
 */
public final class JsonBuilder
{
    private JsonBuilder() {}

    public abstract static class Validator
    {
        /**
         * Returns null when the value fits, otherwise a message that combinators may prefix.
         */
        public abstract String check(Object value);

        /**
         * The same check, failing with the given message instead of its own.
         */
        public Validator withMessage(final String message)
        {
            final Validator inner = this;
            return new Validator()
            {
                public String check(Object value)
                {
                    // Only the message changes: isOneOf(200).withMessage("status must be 200")
                    // still passes 200 and 200.0, and fails anything else with the given text.
                    return inner.check(value) == null ? null : message;
                }
            };
        }
    }

    /**
     * Pairs an object key with the validator that isObject applies to that key's value.
     */
    public static class Field
    {
        final String key;
        final Validator validator;

        Field(String key, Validator validator)
        {
            this.key = key;
            this.validator = validator;
        }
    }

    public static Field field(String key, Validator validator)
    {
        return new Field(key, validator);
    }

    private static boolean isAbsent(Object value)
    {
        return value == null || value == JSONObject.NULL;
    }

    /**
     * An object whose listed fields each pass their validator; an absent field is checked as null.
     */
    public static Validator isObject(final Field... fields)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                // JSONObject.NULL and absent values fail here, so optional must wrap isObject to
                // allow them.
                if(!(value instanceof JSONObject))
                    return "must be an object";
                for(Field field : fields)
                {
                    // opt gives null for a missing key, so a required field fails with, for
                    // example, "'name' must be a string", while optional fields pass. Fields are
                    // checked in the order given, and the first failure wins.
                    String problem = field.validator.check(((JSONObject)value).opt(field.key));
                    if(problem != null)
                        return "'" + field.key + "' " + problem;
                }
                return null;
            }
        };
    }

    /**
     * Absent or null passes; anything else must pass the validator.
     */
    public static Validator optional(final Validator validator)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                return isAbsent(value) ? null : validator.check(value);
            }
        };
    }

    public static Validator any()
    {
        return new Validator()
        {
            // Accepts every value, null and JSONObject.NULL included.
            public String check(Object value)
            {
                return null;
            }
        };
    }

    /**
     * Equal, as JSON, to one of the given values.
     */
    public static Validator isOneOf(final Object... allowed)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                // JsonComparer compares numbers by value, so isOneOf(200) accepts 200, 200L and
                // 200.0. On failure the message lists the allowed values as a JSON array, for
                // example "must be one of [200]".
                for(Object candidate : allowed)
                {
                    if(JsonComparer.areEqual(candidate, value))
                        return null;
                }
                return "must be one of " + new JSONArray(java.util.Arrays.asList(allowed));
            }
        };
    }

    public static Validator anyOf(final Validator... validators)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                // Returns as soon as one validator passes. Otherwise it reports the last
                // validator's message, or this default when no validators were given.
                String problem = "matches no allowed form";
                for(Validator validator : validators)
                {
                    String failure = validator.check(value);
                    if(failure == null)
                        return null;
                    problem = failure;
                }
                return problem;
            }
        };
    }

    public static Validator allOf(final Validator... validators)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                // Runs the validators in order and stops at the first failure, and with no
                // validators every value passes.
                for(Validator validator : validators)
                {
                    String problem = validator.check(value);
                    if(problem != null)
                        return problem;
                }
                return null;
            }
        };
    }

    private static Validator isInstance(final Class<?> type, final String message)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                // Class.isInstance is false for null, and JSONObject.NULL is not a String, Number
                // or Boolean, so both fail the type checks.
                return type.isInstance(value) ? null : message;
            }
        };
    }

    public static Validator isString()
    {
        return isInstance(String.class, "must be a string");
    }

    public static Validator isNumber()
    {
        return isInstance(Number.class, "must be a number");
    }

    public static Validator isBoolean()
    {
        return isInstance(Boolean.class, "must be a boolean");
    }

    public static Validator isArrayOf(final Validator validator)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                // Elements are checked in order, and the first failure is reported with its index,
                // for example "[0] must be a string".
                if(!(value instanceof JSONArray))
                    return "must be an array";
                JSONArray array = (JSONArray)value;
                for(int i = 0; i < array.length(); i++)
                {
                    String problem = validator.check(array.opt(i));
                    if(problem != null)
                        return "[" + i + "] " + problem;
                }
                return null;
            }
        };
    }

    /**
     * An object whose every value passes the validator.
     */
    public static Validator isDictionaryOf(final Validator validator)
    {
        return new Validator()
        {
            public String check(Object value)
            {
                if(!(value instanceof JSONObject))
                    return "must be an object";
                JSONObject json = (JSONObject)value;
                // Keys are visited in the JSONObject's own iteration order, so when several values
                // fail, which key is reported depends on that order.
                for(Iterator<String> keys = json.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    String problem = validator.check(json.opt(key));
                    if(problem != null)
                        return "'" + key + "' " + problem;
                }
                return null;
            }
        };
    }
}
