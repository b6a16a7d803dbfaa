/*
 * Declares, all abstract here, the entry operations that the MongoDB persistence implements and
 * the tests call.
 */
package com.inet.persistence;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Stand-in for the host program's entry of a persistence: a value at a path in a tree.
 */
public abstract class PersistenceEntry
{
    public abstract String getPath();

    public abstract PersistenceEntry resolve( String child );

    public abstract PersistenceEntry getParent();

    public abstract boolean exists();

    public abstract List<PersistenceEntry> getChildren();

    public abstract Iterable<PersistenceEntry> search( String pattern );

    public abstract String getString();

    public abstract byte[] getBytes();

    public abstract InputStream getInputStream();

    public abstract void setString( String value );

    public abstract void setBytes( byte[] value );

    public abstract void setInputStream( InputStream value );

    public abstract OutputStream getOutputStream();

    public abstract void deleteTree();

    public abstract void deleteValue();

    public abstract long size();

    public abstract long lastModified();
}
