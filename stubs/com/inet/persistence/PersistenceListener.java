package com.inet.persistence;

/**
 * Stand-in for the host program's listener of events that other cluster nodes send.
 *
 * @param <T> the type of the event
 */
public interface PersistenceListener<T>
{
    /**
     * Called for each event received
     *
     * @param event the event
     */
    void eventReceived( T event );
}
