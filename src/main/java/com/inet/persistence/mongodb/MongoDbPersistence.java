package com.inet.persistence.mongodb;

import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import java.util.UUID;

import org.bson.Document;

/**
 * Persistence stored in a MongoDB database. The entries are documents in the files collection of
 * a GridFS bucket, beside the legacy entries stored as GridFS files.
 */
public class MongoDbPersistence
{
    private static MongoDatabase database;

    private static GridFSBucket gridFS;

    private static MongoCollection<Document> fileSystem;

    private final MongoClient client;

    private final PersistenceListenerContainer listeners = new PersistenceListenerContainer();

    private final MongoDbPublishSubscribe publishSubscribe = new MongoDbPublishSubscribe( listeners );

    private final String clientID = UUID.randomUUID().toString();

    /**
     * Connect to a database and start to listen to the events of the other cluster nodes
     *
     * @param url the address of the database, e.g. mongodb://127.0.0.1:27017/inet
     */
    public MongoDbPersistence( String url )
    {
        ConnectionString connection = new ConnectionString( url );
        client = MongoClients.create( connection );
        database = client.getDatabase( connection.getDatabase() );
        gridFS = GridFSBuckets.create( database );
        // The files collection of the bucket, "fs.files" for the default bucket; the entries,
        // their chunks and the legacy GridFS files all live in it.
        fileSystem = database.getCollection( gridFS.getBucketName() + ".files" );
        // Creates the indexes on filename, metadata.parent, chunkNumber and chunkId that the
        // lookups by path, parent and chunk use.
        MongoDbPersistenceEntry.createIndexes( fileSystem );
        // create the channel here and not from the listener's thread
        publishSubscribe.getCollection();
        // The same clientID is passed to send, which is how a persistence's own events are told
        // apart from those of other nodes.
        publishSubscribe.start( clientID );
    }

    static MongoDatabase getDatabase()
    {
        return database;
    }

    static MongoCollection<Document> getFileSystem()
    {
        return fileSystem;
    }

    static GridFSBucket getGridFS()
    {
        return gridFS;
    }

    /**
     * Get the entry at a path
     *
     * @param path the path, e.g. /folder/name
     * @return the entry
     */
    public PersistenceEntry resolve( String path )
    {
        return new MongoDbPersistenceEntry( path );
    }

    /**
     * Get a search index
     *
     * @param <ID> the type of the IDs that the index finds
     * @param name the name of the index
     * @return the index
     */
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( String name )
    {
        // A new object on each call; its state is in the database, so two objects with the same
        // name see the same attributes and tags.
        return new MongoDbSearchIndexPersistence<>( name );
    }

    /**
     * Register a listener for the events of a class that other cluster nodes send
     *
     * @param <T> the type of the events
     * @param type the class of the events
     * @param listener the listener
     */
    public <T> void addListener( Class<T> type, PersistenceListener<T> listener )
    {
        // Listeners may be added after the constructor has started listening; later events reach
        // them.
        listeners.add( type, listener );
    }

    /**
     * Send an event to the other cluster nodes
     *
     * @param <T> the type of the event
     * @param event the event
     */
    public <T> void sendEvent( T event )
    {
        publishSubscribe.send( event, clientID );
    }

    /**
     * Stop listening to events and close the connection
     */
    public void close()
    {
        // Stop listening before the client closes, so the listener does not go on reading through
        // a closed connection.
        publishSubscribe.stop();
        client.close();
    }
}
