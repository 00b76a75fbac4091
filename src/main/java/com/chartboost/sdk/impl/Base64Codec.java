/*
 * Wraps android.util.Base64 in static helpers, so callers choose only between the standard and
 * URL-safe encodings and can decode either text or bytes.
 */
package com.chartboost.sdk.impl;

import android.util.Base64;

/**
 * Base64 through android.util.Base64, without line breaks.
 */
public final class Base64Codec
{
    private Base64Codec() {}

    public static String encode(byte[] bytes)
    {
        return encode(bytes, false);
    }

    /**
     * With urlSafe, the URL and file name alphabet without padding.
     */
    public static String encode(byte[] bytes, boolean urlSafe)
    {
        // Example: bytes that standard Base64 writes with + or / and a trailing = come out with -
        // or _ and no =.
        int flags = urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING : Base64.NO_WRAP;
        return Base64.encodeToString(bytes, flags);
    }

    public static byte[] decode(String text)
    {
        // Decoding throws IllegalArgumentException on input that is not Base64.
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static byte[] decode(byte[] bytes)
    {
        return Base64.decode(bytes, Base64.DEFAULT);
    }
}
