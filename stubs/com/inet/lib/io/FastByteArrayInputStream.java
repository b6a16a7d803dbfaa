package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for the host program's unsynchronized byte array input stream.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
    public FastByteArrayInputStream( byte[] buf )
    {
        super( buf );
    }
}
