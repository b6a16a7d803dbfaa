package example;

import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.mongodb.MongoDbPersistence;
import com.inet.search.SearchTag;
import com.inet.search.index.TagIndex;

import mongostub.TailableMongoServer;

/**
 * Does the host program's part: starts the persistence on a database and uses each of its jobs.
 */
public class Example
{
    /**
     * @param args the mongodb:// address of a database; without it the MongoDB stand-in is started
     * @throws Exception if a job fails
     */
    public static void main( String[] args ) throws Exception
    {
        TailableMongoServer server = args.length > 0 ? null : new TailableMongoServer();
        // The URL must name a database, since the persistence opens the database part of the
        // connection string.
        String url = server == null ? args[0] : server.start( 0 ) + "/example";
        // Two persistences on one database: events sent by the second reach the listener of the
        // first, while a persistence's own listeners get none of its own events.
        MongoDbPersistence first = new MongoDbPersistence( url );
        MongoDbPersistence second = new MongoDbPersistence( url );

        PersistenceEntry folder = second.resolve( "/example" );
        // Empties the folder first, so a second run against the same database starts from nothing.
        folder.deleteTree();
        folder.resolve( "short" ).setString( "hello" );
        // 600000 bytes is above the 500000 byte limit, so this value is stored in chunks and still
        // reads back whole.
        folder.resolve( "large" ).setBytes( new byte[600000] );
        System.out.println( "short: " + folder.resolve( "short" ).getString() );
        System.out.println( "large: " + folder.resolve( "large" ).getBytes().length + " bytes" );
        for( PersistenceEntry child : folder.getChildren() )
        {
            System.out.println( "child: " + child.getPath() );
        }
        // Searched from the root: '*' matches any run of characters, '/' included, and '?' exactly
        // one, so this finds /example/short.
        for( PersistenceEntry found : second.resolve( "/" ).search( "ex*/s?ort" ) )
        {
            System.out.println( "found: " + found.getPath() );
        }
        folder.resolve( "short" ).deleteValue();
        // The entry had a value and no children, so deleting the value removes the entry and this
        // prints false.
        System.out.println( "short exists after delete: " + folder.resolve( "short" ).exists() );

        first.addListener( String.class, event -> System.out.println( "event: " + event ) );
        Thread.sleep( 500 ); // the listener starts after the newest event already there
        second.sendEvent( "sent from the second persistence" );
        // Gives the listener time to print the event before the persistences are closed.
        Thread.sleep( 500 );

        SearchIndexPersistence<String> index = second.getSearchIndexPersistence( "example" );
        TagIndex<String> tag = index.createTag( new SearchTag( "color" ) );
        tag.add( "red", "apple" );
        System.out.println( "tag color=red: " + tag.get( "red" ) );
        // Removes what the tag stored, so a rerun starts with an empty index.
        index.delete();

        second.close();
        first.close();
        if( server != null )
        {
            server.shutdownNow();
        }
    }
}
