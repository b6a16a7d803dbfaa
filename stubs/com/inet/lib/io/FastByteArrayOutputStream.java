package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the host program's unsynchronized byte array output stream.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream
{
}
