package com.inet.persistence.mongodb;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.ne;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.PersistenceEntry;
import com.mongodb.MongoGridFSException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

public class MongoDbPersistenceTest extends MongoDbTestBase
{
    /** An event sent between the persistences */
    public static class Note
    {
        /**
         * Set by the sender and compared after the event reaches the other persistence.
         */
        String text;

        int count;
    }

    /**
     * Random is seeded with the length, so two calls with the same length give equal arrays and a
     * test can rebuild the expected content instead of keeping it.
     */
    private static byte[] bytes( int length )
    {
        byte[] data = new byte[length];
        new Random( length ).nextBytes( data );
        return data;
    }

    /**
     * Sorting makes the assertions independent of the order in which the persistence returns
     * entries.
     */
    private static List<String> paths( Iterable<PersistenceEntry> entries )
    {
        List<String> paths = new ArrayList<>();
        entries.forEach( entry -> paths.add( entry.getPath() ) );
        paths.sort( null );
        return paths;
    }

    /**
     * Counts documents with the entry's filename that also have a chunkNumber field, that is the
     * chunk documents of a large value; an inline value gives 0, so the entry's own document is
     * not counted.
     */
    private static long chunks( String path )
    {
        return MongoDbPersistence.getFileSystem().countDocuments( and( eq( "filename", path ), exists( "chunkNumber" ) ) );
    }

    @Test
    public void startCreatesIndexesAndChannel()
    {
        // The constructor run in start() must have created these four indexes and the inet-events
        // channel collection.
        List<String> indexes = new ArrayList<>();
        MongoDbPersistence.getFileSystem().listIndexes().forEach( index -> indexes.add( index.getString( "name" ) ) );
        assertTrue( indexes.containsAll( List.of( "filename_1", "metadata.parent_1", "chunkNumber_1", "chunkId_1" ) ), indexes.toString() );
        assertTrue( MongoDbPersistence.getDatabase().listCollectionNames().into( new ArrayList<>() ).contains( "inet-events" ) );
    }

    @Test
    public void storeAndReadValues()
    {
        PersistenceEntry entry = persistence.resolve( "/store/text" );
        assertFalse( entry.exists() );
        assertNull( entry.getString() );
        long before = System.currentTimeMillis();
        entry.setString( "hello" );
        assertTrue( entry.exists() );
        assertEquals( "hello", persistence.resolve( "/store/text" ).getString() );
        assertEquals( 5, entry.size() );
        // Allows the stored time to be up to one second earlier than the local time taken before
        // the save.
        assertTrue( entry.lastModified() >= before - 1000 );

        PersistenceEntry stream = persistence.resolve( "/store/stream" );
        stream.setInputStream( new ByteArrayInputStream( bytes( 100 ) ) );
        assertArrayEquals( bytes( 100 ), stream.getBytes() );
    }

    @Test
    public void largeValuesAreChunkedAndReadBackWhole()
    {
        // 499999 bytes stay inline with no chunk documents, while 500000 bytes give two chunks;
        // both must read back whole, and size() gives the full length.
        persistence.resolve( "/size/inline" ).setBytes( bytes( 499999 ) );
        persistence.resolve( "/size/chunked" ).setBytes( bytes( 500000 ) );
        assertEquals( 0, chunks( "/size/inline" ) );
        assertEquals( 2, chunks( "/size/chunked" ) );
        assertArrayEquals( bytes( 499999 ), persistence.resolve( "/size/inline" ).getBytes() );
        assertArrayEquals( bytes( 500000 ), persistence.resolve( "/size/chunked" ).getBytes() );
        assertEquals( 500000, persistence.resolve( "/size/chunked" ).size() );
    }

    @Test
    public void overwriteReadsNewestValueAfterCleanup()
    {
        // Each pair is a first and a second size: large to small, large to larger and small to
        // large, covering switches between inline and chunked storage.
        int[][] sequences = { { 600000, 5 }, { 600000, 700000 }, { 5, 600000 } };
        for( int[] sizes : sequences )
        {
            String path = "/overwrite/" + sizes[0] + '-' + sizes[1];
            persistence.resolve( path ).setBytes( bytes( sizes[0] ) );
            persistence.resolve( path ).setBytes( bytes( sizes[1] ) );
        }
        // A child written before its parent gets a large value checks that saving the parent's
        // chunks leaves the child alone.
        persistence.resolve( "/overwrite/parent/child" ).setString( "child" );
        persistence.resolve( "/overwrite/parent" ).setBytes( bytes( 600000 ) );
        // Waits for the cleanups that saves leave in the background, so the chunk counts below see
        // only the newest value.
        ForkJoinPool.commonPool().awaitQuiescence( 10, TimeUnit.SECONDS );

        for( int[] sizes : sequences )
        {
            String path = "/overwrite/" + sizes[0] + '-' + sizes[1];
            assertArrayEquals( bytes( sizes[1] ), persistence.resolve( path ).getBytes(), path );
            // Only the newest value may have chunks: 0 below 500000 bytes, else 3, for 600000 and
            // 700000 alike.
            assertEquals( sizes[1] < 500000 ? 0 : 3, chunks( path ), path );
        }
        assertArrayEquals( bytes( 600000 ), persistence.resolve( "/overwrite/parent" ).getBytes() );
        assertEquals( "child", persistence.resolve( "/overwrite/parent/child" ).getString() );
    }

    @Test
    public void walkTheTree()
    {
        persistence.resolve( "/tree/a/b/c" ).setString( "c" );
        persistence.resolve( "/tree/a/x" ).setString( "x" );
        PersistenceEntry a = persistence.resolve( "/tree" ).resolve( "a" );
        assertTrue( a.exists() );
        // An entry that exists only because of its descendants has no value.
        assertNull( a.getBytes() );
        assertEquals( List.of( "/tree/a/b", "/tree/a/x" ), paths( a.getChildren() ) );
        assertEquals( List.of( "/tree/a/b/c" ), paths( persistence.resolve( "/tree/a/b" ).getChildren() ) );
        assertEquals( "/tree/a", persistence.resolve( "/tree/a/b" ).getParent().getPath() );
        assertNull( persistence.resolve( "/" ).getParent() );

        // The pattern is relative to the entry and '*' also spans '/', so the grandchild
        // /tree/a/b/c is found too; '?' matches the one-character names b and x.
        assertEquals( List.of( "/tree/a/b", "/tree/a/b/c", "/tree/a/x" ), paths( a.search( "*" ) ) );
        assertEquals( List.of( "/tree/a/b", "/tree/a/x" ), paths( a.search( "?" ) ) );
        assertEquals( List.of( "/tree/a/b/c" ), paths( persistence.resolve( "/" ).search( "tree/*/c" ) ) );
    }

    @Test
    public void searchReturnsChunkedValueOnce()
    {
        // The chunks share the entry's filename, yet search must yield the entry once, readable
        // whole and with a modification time.
        persistence.resolve( "/search/big" ).setBytes( bytes( 600000 ) );
        List<PersistenceEntry> found = new ArrayList<>();
        persistence.resolve( "/search" ).search( "*" ).forEach( found::add );
        assertEquals( 1, found.size() );
        assertArrayEquals( bytes( 600000 ), found.get( 0 ).getBytes() );
        assertTrue( found.get( 0 ).lastModified() > 0 );
    }

    @Test
    public void deleteValueKeepsPlaceholderWhileChildrenRemain()
    {
        persistence.resolve( "/delete/a/b" ).setString( "b" );
        persistence.resolve( "/delete/a/b/c" ).setString( "c" );
        persistence.resolve( "/delete/keep" ).setString( "keep" );

        // b stays as a placeholder without a value because c is below it.
        persistence.resolve( "/delete/a/b" ).deleteValue();
        assertTrue( persistence.resolve( "/delete/a/b" ).exists() );
        assertNull( persistence.resolve( "/delete/a/b" ).getString() );

        // Deleting c also drops the now empty placeholders b and a, but /delete stays because
        // /delete/keep still holds a value.
        persistence.resolve( "/delete/a/b/c" ).deleteValue();
        assertFalse( persistence.resolve( "/delete/a/b/c" ).exists() );
        assertFalse( persistence.resolve( "/delete/a/b" ).exists() );
        assertFalse( persistence.resolve( "/delete/a" ).exists() );
        assertTrue( persistence.resolve( "/delete" ).exists() );
    }

    @Test
    public void deleteTreeRemovesSubtreeAndChunksAndLeavesSiblings()
    {
        persistence.resolve( "/prune/a/big" ).setBytes( bytes( 600000 ) );
        persistence.resolve( "/prune/a/b/c" ).setString( "c" );
        // /prune/ab begins with the string /prune/a, so this sibling must survive deleteTree of
        // /prune/a.
        persistence.resolve( "/prune/ab" ).setString( "sibling" );

        persistence.resolve( "/prune/a" ).deleteTree();
        assertFalse( persistence.resolve( "/prune/a" ).exists() );
        assertFalse( persistence.resolve( "/prune/a/b/c" ).exists() );
        assertEquals( 0, chunks( "/prune/a/big" ) );
        assertEquals( "sibling", persistence.resolve( "/prune/ab" ).getString() );
    }

    @Test
    public void legacyGridFsEntryIsReadAndMoved()
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        // Stores an entry the legacy way, as a GridFS file with its data in fs.chunks.
        ObjectId id = MongoDbPersistence.getGridFS().uploadFromStream( "/legacy/file", new ByteArrayInputStream( bytes( 1000 ) ),
                                                                       new GridFSUploadOptions().metadata( new Document( "parent", "/legacy" ) ) );
        assertArrayEquals( bytes( 1000 ), persistence.resolve( "/legacy/file" ).getBytes() );

        // After the first read the entry has no chunkSize field and no GridFS chunks left, and it
        // still reads the same.
        Document moved = fs.find( eq( "filename", "/legacy/file" ) ).first();
        assertFalse( moved.containsKey( "chunkSize" ) );
        assertEquals( 0, MongoDbPersistence.getDatabase().getCollection( "fs.chunks" ).countDocuments( eq( "files_id", id ) ) );
        assertArrayEquals( bytes( 1000 ), persistence.resolve( "/legacy/file" ).getBytes() );

        // A legacy file marked nodata reads as null and keeps its chunkSize field, so it is not
        // moved.
        MongoDbPersistence.getGridFS().uploadFromStream( "/legacy/empty", new ByteArrayInputStream( new byte[0] ),
                                                         new GridFSUploadOptions().metadata( new Document( "parent", "/legacy" ).append( "nodata", true ) ) );
        assertNull( persistence.resolve( "/legacy/empty" ).getString() );
        assertEquals( 1, fs.countDocuments( and( eq( "filename", "/legacy/empty" ), ne( "chunkSize", null ) ) ) );

        ObjectId broken = MongoDbPersistence.getGridFS().uploadFromStream( "/legacy/broken", new ByteArrayInputStream( bytes( 1000 ) ),
                                                                           new GridFSUploadOptions().metadata( new Document( "parent", "/legacy" ) ) );
        // With its GridFS chunks removed, reading the legacy file must throw the driver's
        // exception.
        MongoDbPersistence.getDatabase().getCollection( "fs.chunks" ).deleteMany( eq( "files_id", broken ) );
        assertThrows( MongoGridFSException.class, () -> persistence.resolve( "/legacy/broken" ).getBytes() );
    }

    @Test
    public void eventsReachOtherPersistenceOnly() throws InterruptedException
    {
        BlockingQueue<Note> received = new LinkedBlockingQueue<>();
        BlockingQueue<Note> own = new LinkedBlockingQueue<>();
        // This persistence receives; other sends and also listens, so own must stay empty because
        // a sender does not get its own events.
        persistence.addListener( Note.class, received::add );
        MongoDbPersistence other = new MongoDbPersistence( URL );
        try
        {
            other.addListener( Note.class, own::add );
            Note note = new Note();
            note.text = "hello";
            note.count = 42;
            Note event = null;
            // the listeners start after the newest event already there, so send until one arrives
            for( int i = 0; i < 50 && event == null; i++ )
            {
                other.sendEvent( note );
                event = received.poll( 100, TimeUnit.MILLISECONDS );
            }
            assertEquals( "hello", event.text );
            assertEquals( 42, event.count );
            assertNull( own.poll( 500, TimeUnit.MILLISECONDS ) );
        }
        finally
        {
            other.close();
        }
    }
}
