package com.inet.lib.io;

import java.io.InputStream;

/**
 * Stand-in for the host program's stream over a sequence of chunks: the first chunk given to the
 * constructor, then each chunk that {@link #nextChunk()} returns, until it returns null.
 */
public abstract class ChunkedInputStream extends InputStream
{
    private byte[] chunk;

    private int pos;

    /**
     * Create the stream
     *
     * @param first the first chunk
     */
    public ChunkedInputStream( byte[] first )
    {
        chunk = first;
    }

    /**
     * Get the next chunk
     *
     * @return the chunk or null at the end of the stream
     */
    protected abstract byte[] nextChunk();

    /**
     * Move to the next chunk that has data
     *
     * @return false at the end of the stream
     */
    private boolean fill()
    {
        while( chunk != null && pos >= chunk.length )
        {
            chunk = nextChunk();
            pos = 0;
        }
        return chunk != null;
    }

    @Override
    public int read()
    {
        return fill() ? chunk[pos++] & 0xFF : -1;
    }

    @Override
    public int read( byte[] b, int off, int len )
    {
        if( len == 0 )
        {
            return 0;
        }
        if( !fill() )
        {
            return -1;
        }
        int count = Math.min( len, chunk.length - pos );
        System.arraycopy( chunk, pos, b, off, count );
        pos += count;
        return count;
    }
}
