package com.inet.persistence.spi.events;

import com.inet.persistence.PersistenceListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host program's registry of the event listeners, by the class name of their events.
 */
public class PersistenceListenerContainer
{
    private final Map<String, ListenerDescription> listeners = new ConcurrentHashMap<>();

    /**
     * Register a listener
     *
     * @param <T> the type of the events
     * @param type the class of the events
     * @param listener the listener
     */
    public <T> void add( Class<T> type, PersistenceListener<T> listener )
    {
        listeners.computeIfAbsent( type.getName(), name -> new ListenerDescription( type ) ).listeners.add( listener );
    }

    /**
     * Get the listeners of a class
     *
     * @param className the class name of the events
     * @return the listeners or null if there are none
     */
    public ListenerDescription get( String className )
    {
        return listeners.get( className );
    }

    /**
     * The class of an event and its listeners
     */
    public static class ListenerDescription implements Iterable<PersistenceListener>
    {
        private final Class<?> type;

        private final List<PersistenceListener> listeners = new CopyOnWriteArrayList<>();

        private ListenerDescription( Class<?> type )
        {
            this.type = type;
        }

        public Class<?> getType()
        {
            return type;
        }

        @Override
        public Iterator<PersistenceListener> iterator()
        {
            return listeners.iterator();
        }
    }
}
