package mongostub;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.AbstractCursor;
import de.bwaldvogel.mongo.backend.Cursor;
import de.bwaldvogel.mongo.backend.QueryParameters;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Stand-in for a MongoDB server: the in-memory server of mongo-java-server, extended so that capped
 * collections can be created and tailable cursors deliver the documents inserted later. The size
 * cap of a capped collection is ignored: it keeps all its documents.
 */
public class TailableMongoServer extends MongoServer
{
    /**
     * A waiting getMore holds its event loop thread, so there are enough threads for the other connections.
     */
    private static final int WORKER_THREADS = 64;

    public TailableMongoServer()
    {
        super( new TailableBackend() );
    }

    /**
     * Serve on the loopback address
     *
     * @param port the port, 0 for a free one
     * @return the address of the server, e.g. mongodb://127.0.0.1:27017
     */
    public String start( int port )
    {
        bind( new InetSocketAddress( "127.0.0.1", port ), 1, WORKER_THREADS );
        return "mongodb://127.0.0.1:" + getLocalAddress().getPort();
    }

    /**
     * Serve until the process is stopped
     *
     * @param args the port, 27017 if not given
     */
    public static void main( String[] args )
    {
        System.out.println( "serving " + new TailableMongoServer().start( args.length > 0 ? Integer.parseInt( args[0] ) : 27017 ) );
    }

    /**
     * The in-memory backend with capped collections and tailable cursors
     */
    private static class TailableBackend extends MemoryBackend
    {
        @Override
        public Document handleCommand( Channel channel, String databaseName, String command, Document query )
        {
            if( command.equalsIgnoreCase( "create" ) )
            {
                // a capped collection is created as a plain one
                query.remove( "capped" );
                query.remove( "size" );
            }
            else if( command.equalsIgnoreCase( "find" ) && Utils.isTrue( query.get( "tailable" ) ) )
            {
                // Any collection takes a tailable find here, since capped collections are created
                // as plain ones; MongoDB refuses a tailable cursor on a collection that is not
                // capped.
                MongoCollection<?> collection = resolveDatabase( databaseName ).resolveCollection( (String)query.get( command ), false );
                if( collection != null )
                {
                    TailingCursor cursor = new TailingCursor( getCursorRegistry().generateCursorId(), collection, query );
                    getCursorRegistry().add( cursor );
                    return cursorResponse( collection.getFullName(), "firstBatch", cursor.takeDocuments( batchSize( query ) ), cursor.getId() );
                }
            }
            else if( command.equalsIgnoreCase( "getMore" ) )
            {
                Cursor cursor = getCursorRegistry().getCursor( ((Number)query.get( command )).longValue() );
                if( cursor instanceof TailingCursor )
                {
                    TailingCursor tailing = (TailingCursor)cursor;
                    long end = System.currentTimeMillis() + ((Number)query.getOrDefault( "maxTimeMS", 1000 )).longValue();
                    List<Document> documents = tailing.takeDocuments( batchSize( query ) );
                    // New documents are found by polling every 10 ms, whereas MongoDB answers a
                    // waiting getMore as soon as a matching document is inserted.
                    while( documents.isEmpty() && tailing.awaitData && System.currentTimeMillis() < end )
                    {
                        try
                        {
                            Thread.sleep( 10 );
                        }
                        catch( InterruptedException e )
                        {
                            break;
                        }
                        documents = tailing.takeDocuments( batchSize( query ) );
                    }
                    return cursorResponse( databaseName + '.' + query.get( "collection" ), "nextBatch", documents, cursor.getId() );
                }
            }
            return super.handleCommand( channel, databaseName, command, query );
        }

        private static int batchSize( Document query )
        {
            return ((Number)query.getOrDefault( "batchSize", 0 )).intValue();
        }

        private static Document cursorResponse( String ns, String batchKey, List<Document> documents, long cursorId )
        {
            Document cursor = new Document( "id", cursorId ).append( "ns", ns ).append( batchKey, documents );
            return new Document( "cursor", cursor ).append( "ok", 1.0 );
        }
    }

    /**
     * A cursor that stays open and returns the matching documents in natural order, each once.
     * Capped collections are never shrunk here, so the documents returned so far stay the first
     * ones that match.
     */
    private static class TailingCursor extends AbstractCursor
    {
        private final MongoCollection<?> collection;

        private final Document querySelector;

        private final boolean awaitData;

        private int returned;

        TailingCursor( long id, MongoCollection<?> collection, Document query )
        {
            super( id );
            this.collection = collection;
            this.querySelector = new Document( "$query", query.getOrDefault( "filter", new Document() ) ).append( "$orderby", new Document( "$natural", 1 ) );
            this.awaitData = Utils.isTrue( query.get( "awaitData" ) );
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public synchronized List<Document> takeDocuments( int numberToReturn )
        {
            List<Document> documents = collection.handleQuery( new QueryParameters( querySelector, returned, numberToReturn ) ).collectDocuments();
            returned += documents.size();
            return documents;
        }
    }
}
