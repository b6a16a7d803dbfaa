package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host program's stream helpers.
 */
public class IOFunctions
{
    /**
     * Read a stream to its end and close it
     *
     * @param input the stream
     * @return all its bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream input ) throws IOException
    {
        try( InputStream in = input )
        {
            return in.readAllBytes();
        }
    }

    /**
     * Copy a stream to its end into another
     *
     * @param input the source
     * @param output the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream input, OutputStream output ) throws IOException
    {
        input.transferTo( output );
    }
}
