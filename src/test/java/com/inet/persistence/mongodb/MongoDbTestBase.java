package com.inet.persistence.mongodb;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import mongostub.TailableMongoServer;

/**
 * Starts the MongoDB stand-in once and a persistence on it for each test.
 */
abstract class MongoDbTestBase
{
    static final String URL = new TailableMongoServer().start( 0 ) + "/test";

    MongoDbPersistence persistence;

    @BeforeEach
    void start()
    {
        // A new persistence per test, but the data of earlier tests stays in the shared database.
        persistence = new MongoDbPersistence( URL );
    }

    @AfterEach
    void stop()
    {
        // the cleanups that saves leave in the background need the open connection
        ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );
        persistence.close();
    }
}
