/*
 * Stream helpers that never leave a stream open. readAll closes what it reads, and close ignores
 * null and swallows close failures, so it can sit in finally blocks without hiding the real
 * exception.
 */
package com.chartboost.sdk.impl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils
{
    private StreamUtils() {}

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1.
            for(int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
        finally
        {
            close(in);
        }
    }

    public static void close(Closeable closeable)
    {
        try
        {
            if(closeable != null)
                closeable.close();
        }
        catch(IOException e)
        {
        }
    }
}
