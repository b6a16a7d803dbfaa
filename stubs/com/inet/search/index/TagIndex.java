package com.inet.search.index;

import java.util.Set;

/**
 * Stand-in for the host program's index of one search tag: the IDs stored for each value.
 *
 * @param <ID> the type of the IDs
 */
public interface TagIndex<ID>
{
    void add( String value, ID id );

    void remove( String value, ID id );

    Set<ID> get( String value );
}
