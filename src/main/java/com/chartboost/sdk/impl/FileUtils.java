/*
 * Reads and writes whole files in one call, closing the stream even when reading or writing fails.
 * write truncates an existing file first, and read holds the entire file in memory.
 */
package com.chartboost.sdk.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils
{
    private FileUtils() {}

    public static void write(File file, byte[] bytes) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(bytes);
        }
        finally
        {
            StreamUtils.close(out);
        }
    }

    public static byte[] read(File file) throws IOException
    {
        return StreamUtils.readAll(new FileInputStream(file));
    }
}
