package com.inet.persistence.mongodb;

import com.inet.lib.json.Json;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.spi.PersistenceLogger;
import com.inet.persistence.spi.events.PersistenceListenerContainer;
import com.mongodb.BasicDBObject;
import com.mongodb.CursorType;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Implementation of publish-subscribe system using mongo db
 */
class MongoDbPublishSubscribe
{

    private static final String CHANNEL = "inet-events";

    private static final String CLIENT = "client";

    private static final String TYPE = "type";

    private static final String MESSAGE = "message";

    private final PersistenceListenerContainer listeners;

    private MongoCollection<Document> collection;

    private volatile boolean stopped;

    private volatile MongoCursor<Document> cursor;

    /**
     * Create a publish subscribe instance
     *
     * @param listeners listeners
     */
    MongoDbPublishSubscribe( PersistenceListenerContainer listeners )
    {
        this.listeners = listeners;
    }

    /**
     * Start to listen to channel events.<br>
     *
     * @param clientID the client id to identify this client from all other clients
     */
    void start( String clientID )
    {
        Thread thread = new Thread( () -> {
            try
            {
                // find last time stamp
                MongoCursor<Document> iterator = getCollection().find().sort( new BasicDBObject( "$natural", -1 ) ).limit( 1 ).iterator();
                // Tailing starts after the newest existing message, so older messages are not
                // replayed. The smallest ObjectId is used as the lower bound when the collection
                // is empty.
                Object id = iterator.hasNext() ? iterator.next().get( "_id" ) : new ObjectId( new byte[12] );

                // Skips this client's own messages, so a sender does not receive its own events.
                Bson filter = Filters.and( Filters.gt( "_id", id ), Filters.ne( CLIENT, clientID ) );
                // A tailable-await cursor blocks on hasNext until new documents arrive. It needs
                // the capped collection created in getCollection.
                FindIterable<Document> find = getCollection().find( filter ) //
                                                             .cursorType( CursorType.TailableAwait ) //
                                                             .sort( new BasicDBObject( "$natural", 1 ) );
                iterator = find.iterator();
                cursor = iterator;
                // stop sets the flag and closes the cursor, which ends the loop with an error.
                while( !stopped && iterator.hasNext() )
                {
                    Document doc = iterator.next();
                    onMessage( doc );
                }
            }
            catch( Throwable th )
            {
                // Errors after stop are expected when the cursor is closed, so they are not
                // logged.
                if( !stopped )
                {
                    // The listener thread ends after any error and does not reconnect.
                    PersistenceLogger.LOGGER.error( th );
                }
            }
        } , CHANNEL );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Stop listen to channel events.
     */
    void stop()
    {
        stopped = true;
        MongoCursor<Document> cursor = this.cursor;
        if( cursor != null )
        {
            cursor.close();
        }
    }

    /**
     * Dispatch a message doc
     *
     * @param doc the message doc
     */
    private void onMessage( Document doc )
    {
        // Errors from one message or listener are logged and swallowed, so they do not end the
        // tailing loop.
        try
        {
            String type = doc.getString( TYPE );
            if( type == null )
            {
                return;
            }
            PersistenceListenerContainer.ListenerDescription desc = listeners.get( type );
            if( desc == null )
            {
                return;
            }
            String message = doc.getString( MESSAGE );
            if( message == null )
            {
                return;
            }
            Object event = new Json().fromJson( message, desc.getType() );
            for( PersistenceListener listener : desc )
            {
                listener.eventReceived( event );
            }
        }
        catch( Throwable th )
        {
            PersistenceLogger.LOGGER.error( th );
        }

    }

    /**
     * Get the collection for this channel
     *
     * @return the collection
     */
    MongoCollection<Document> getCollection()
    {
        if( collection == null )
        {
            MongoDatabase db = MongoDbPersistence.getDatabase();
            boolean created = false;
            try
            {
                // The collection must be capped to support tailable cursors. Old messages are
                // discarded once 100000 bytes are used. This call throws if the collection already
                // exists.
                db.createCollection( CHANNEL, new CreateCollectionOptions().capped( true ).sizeInBytes( 100000 ) );
                created = true;
            }
            catch( Exception ex )
            {
                // maybe the collection exists
            }

            collection = db.getCollection( CHANNEL );
            if( created )
            {
                // insert empty dummy doc to init the time stamps for tailable
                send( "", "" );
            }
        }
        return collection;
    }

    /**
     * Send a object to the event channel.
     *
     * @param <T> the type of the object
     * @param object the object
     * @param clientID the client id to identify this client from all other clients
     */
    <T> void send( T object, String clientID )
    {
        // The receiver uses the class name to look up listeners and the JSON target type.
        String type = object.getClass().getName();
        String message = new Json().toJson( object );
        Document doc = new Document();
        doc.append( CLIENT, clientID );
        doc.append( TYPE, type );
        doc.append( MESSAGE, message );
        getCollection().insertOne( doc );
    }

}
