package com.inet.shared.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the host program's map whose values are held weakly, so that they can be collected
 * while they are in it.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class WeakValueMap<K, V>
{
    private final Map<K, WeakReference<V>> map;

    /**
     * Create the map
     *
     * @param map the map that holds the references
     */
    public WeakValueMap( Map<K, WeakReference<V>> map )
    {
        this.map = map;
    }

    /**
     * Get a value
     *
     * @param key the key
     * @return the value or null if there is none or it was collected
     */
    public V get( K key )
    {
        WeakReference<V> ref = map.get( key );
        return ref == null ? null : ref.get();
    }

    /**
     * Put a value
     *
     * @param key the key
     * @param value the value
     * @return the previous value or null
     */
    public V put( K key, V value )
    {
        WeakReference<V> ref = map.put( key, new WeakReference<>( value ) );
        return ref == null ? null : ref.get();
    }

    /**
     * Get the values; collected values are null
     *
     * @return the values
     */
    public Collection<V> values()
    {
        Collection<V> values = new ArrayList<>();
        for( WeakReference<V> ref : map.values() )
        {
            values.add( ref.get() );
        }
        return values;
    }
}
