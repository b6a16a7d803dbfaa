package com.inet.persistence.spi;

/**
 * Stand-in for the host program's logger of the persistence: writes to standard error.
 */
public class PersistenceLogger
{
    public static final PersistenceLogger LOGGER = new PersistenceLogger();

    /**
     * Log an error
     *
     * @param th the error
     */
    public void error( Throwable th )
    {
        th.printStackTrace();
    }
}
