/*
 * Stores a tree of path-named entries as documents in the single collection returned by
 * MongoDbPersistence.getFileSystem(). Each entry is a main document with filename, uploadDate and
 * metadata.parent; if it has a value, it also holds a length and either inline data or a chunkId
 * pointing at separate chunk documents that share its filename and carry a chunkNumber. Reads load
 * the main document lazily and cache it in mongoDbFile. Writes go through getOutputStream, which
 * first creates missing ancestor documents and saves the buffered value on close. A static map
 * from path to instance lets deletes clear the cached documents of other instances, and legacy
 * GridFS entries are rewritten as regular entries the first time they are read.
 */
package com.inet.persistence.mongodb;

import static com.inet.persistence.spi.PersistenceHelper.searchPatternToRegex;
import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;

import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.shared.utils.WeakValueMap;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoGridFSException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

/**
 * Persistence entry stored as document in a MongoDB collection
 */
class MongoDbPersistenceEntry extends PersistenceEntry
{
    /**
     * Maps each path to the instance last registered by putReference; deletes and new
     * registrations use it to clear that instance's cached document.
     */
    private static final WeakValueMap<String, MongoDbPersistenceEntry> REFS_FOR_DELETE = new WeakValueMap<>(new ConcurrentHashMap<>());

    private static final String FILENAME = "filename";

    private static final String PARENT = "parent";

    private static final String METADATA = "metadata";

    /**
     * Dotted field path into the metadata subdocument, used to query for the direct children of a
     * path.
     */
    private static final String PARENT_FIELD = METADATA + '.' + PARENT;

    private static final String LENGTH = "length";

    private static final String UPLOAD_DATE = "uploadDate";

    private static final String DATA = "data";

    private static final String CHUNK_ID = "chunkId";

    /**
     * Only chunk documents carry this field, so main documents are selected by requiring that it
     * is absent.
     */
    private static final String CHUNK_NUMBER = "chunkNumber";

    /**
     * Key inside the metadata of a legacy GridFS entry that marks the entry as having no GridFS
     * data.
     */
    @Deprecated
    private static final String NO_DATA = "nodata";

    /**
     * The presence of this field marks a legacy entry whose value lives in GridFS.
     */
    @Deprecated
    private static final String CHUNKSIZE_COL = "chunkSize";

    /**
     * Bytes per chunk document; values of at least twice this size are split into chunks. For
     * example, 500000 bytes are chunked, while 499999 bytes are stored inline.
     */
    private static final int CHUNK_SIZE = 250000;

    @Nonnull
    private final String path;

    /**
     * Cached main document; null means not loaded yet, invalidated, or not existing, so
     * getMongoDbFile queries again.
     */
    private Document mongoDbFile;

    /**
     * Create a file instance
     *
     * @param path the path of the file
     */
    MongoDbPersistenceEntry( String path )
    {
        this.path = PersistenceHelper.checkName( path );
    }

    /**
     * Create a file instance
     *
     * @param file mongodb entry
     */
    public MongoDbPersistenceEntry( Document file )
    {
        // The filename of the given document becomes the path, so the document must be a main
        // document with a filename.
        this( file.getString( FILENAME ) );
        this.mongoDbFile = file;
        // Registers this instance so that later deletes of this path also clear the document
        // cached here.
        putReference();
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public PersistenceEntry resolve( String child )
    {
        String childPath = PersistenceHelper.resolve( path, child );
        // No query is run here; the child's document is loaded on first access.
        return new MongoDbPersistenceEntry( childPath );
    }

    @Override
    public MongoDbPersistenceEntry getParent()
    {
        String parentPath = PersistenceHelper.getParentPath( path );
        if( parentPath == null )
        {
            return null; // root
        }
        return new MongoDbPersistenceEntry( parentPath );
    }

    @Override
    public boolean exists()
    {
        // Value-less ancestor documents created by getOutputStream also count as existing.
        return getMongoDbFile() != null;
    }

    @Override
    public List<PersistenceEntry> getChildren()
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        // Children are matched by their stored parent path, which gives only direct children;
        // chunk documents have no metadata and are never matched.
        FindIterable<Document> children = fs.find( eq( PARENT_FIELD, path ) );
        ArrayList<PersistenceEntry> entries = new ArrayList<>();
        for( Document child : children )
        {
            entries.add( new MongoDbPersistenceEntry( child ) );
        }
        return entries;
    }

    @Override
    public Iterable<PersistenceEntry> search( String pattern )
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        // A one-character path is used as is, and longer paths get a trailing slash so the pattern
        // only applies below this entry; for example, path "/a" with pattern "x*" searches
        // "/a/x*".
        String base = path.length() == 1 ? path : (path + '/');
        // Only main documents: chunk documents share the filename of their value.
        Bson filter = and( regex( FILENAME, searchPatternToRegex( base + pattern ) ), Filters.exists( CHUNK_NUMBER, false ) );
        FindIterable<Document> files = fs.find( filter );
        // Each call of iterator() opens a new cursor over the same query, and every returned entry
        // registers itself in REFS_FOR_DELETE.
        return () -> {
            MongoCursor<Document> iterator = files.iterator();
            return new Iterator<PersistenceEntry>()
            {
                @Override
                public PersistenceEntry next()
                {
                    Document file = iterator.next();
                    return new MongoDbPersistenceEntry( file );
                }

                @Override
                public boolean hasNext()
                {
                    return iterator.hasNext();
                }
            };
        };
    }

    @Override
    public String getString()
    {
        byte[] bytes = getBytes();
        if( bytes == null )
        {
            return null;
        }
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    @Override
    public byte[] getBytes()
    {
        try
        {
            // The whole value is read into memory; a null stream means the entry has no value.
            InputStream inputStream = getInputStream();
            if( inputStream == null )
            {
                return null;
            }
            return IOFunctions.readBytes( inputStream );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
            return null;
        }
    }

    @Override
    public InputStream getInputStream()
    {
        // Checks three storage forms in order: inline data, chunk documents, then legacy GridFS.
        // Otherwise, for example for a value-less ancestor document or a missing entry, it returns
        // null.
        Document file = getMongoDbFile();
        if( file != null )
        {
            Binary data = (Binary)file.get( DATA );
            if( data != null )
            {
                return new FastByteArrayInputStream( data.getData() );
            }
            Object chunkId = file.get( CHUNK_ID );
            if( chunkId != null )
            {
                // Chunk documents are fetched lazily in chunkNumber order through the cursor;
                // nextChunk returns null once the cursor is exhausted, which ends the stream.
                return new ChunkedInputStream( new byte[0] )
                {
                    private long length = file.getLong( LENGTH );

                    // Matching the chunkId of this main document skips the chunks of other saves
                    // of the same path that have not been deleted yet.
                    private Bson filter = Filters.and( eq( FILENAME, path ), eq( CHUNK_ID, chunkId ), Filters.exists( CHUNK_NUMBER ) );

                    private MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();

                    private MongoCursor<Document> it = fs //
                                                         .find( filter ) //
                                                         .sort( Sorts.ascending( CHUNK_NUMBER ) ) //
                                                         .iterator();

                    private long size;

                    @Override
                    protected byte[] nextChunk()
                    {
                        if( it.hasNext() )
                        {
                            Document next = it.next();
                            if( next != null )
                            {
                                byte[] bytes = ((Binary)next.get( DATA )).getData();
                                size += bytes.length;
                                return bytes;
                            }
                        }
                        // Detects missing chunks. If a newer save's cleanup removes this value's
                        // chunks mid-read, the stored length of 600000 may face only 500000 bytes
                        // read, which throws with "(500000/600000)".
                        if( size != length )
                        {
                            ErrorCode.throwAny( new EOFException( "Unexpected end of stream. (" + size + '/' + length + ')' ) );
                        }
                        return null;
                    }
                };
            }
            if( file.containsKey( CHUNKSIZE_COL ) )
            {
                // Legacy entry whose data is stored via GridFS, only a few meta data fields are stored directly in the entry
                Document doc = (Document)file.get( METADATA );
                if( doc != null && doc.containsKey( NO_DATA ) )
                {
                    // the entry has no GridFS data
                    return null;
                }
                try
                {
                    // Reads the whole GridFS file, deletes it, and then saves the bytes as a
                    // regular entry under the same path; save also clears the cached document.
                    ObjectId id = file.getObjectId( "_id" );
                    InputStream stream = MongoDbPersistence.getGridFS().openDownloadStream( id );
                    byte[] bytes = IOFunctions.readBytes( stream );

                    // convert the GridFS file on the fly into a regular entry
                    MongoDbPersistence.getGridFS().delete( id );
                    save( path, PersistenceHelper.getParentPath( path ), bytes );
                    return new FastByteArrayInputStream( bytes );
                }
                catch( MongoGridFSException | IOException e )
                {
                    // the GridFS data could not be read; reload the entry and try again
                    mongoDbFile = null;
                    // Another node may have moved the entry meanwhile. If the reloaded document is
                    // still the legacy one, a new try fails the same way.
                    Document reloaded = getMongoDbFile();
                    // Retries only when the reloaded document is no longer legacy, so the
                    // recursion does not repeat the same failure. If the document is gone, the
                    // retry finds nothing and returns null.
                    if( reloaded != null && reloaded.containsKey( CHUNKSIZE_COL ) )
                    {
                        ErrorCode.throwAny( e );
                    }
                    return getInputStream();
                }
            }
        }
        return null;
    }

    @Override
    public void setString( String value )
    {
        // Encodes the text as UTF-8, the same charset that getString decodes with.
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public void setBytes( byte[] value )
    {
        setInputStream( new FastByteArrayInputStream( value ) );
    }

    @Override
    public void setInputStream( InputStream value )
    {
        // Closing the stream at the end of the try block is what performs the save.
        try(OutputStream output = getOutputStream())
        {
            IOFunctions.copyData( value, output );
        }
        catch( IOException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    @Override
    public OutputStream getOutputStream()
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        String parentPath = PersistenceHelper.getParentPath( path );
        // Walks up from the parent and creates a value-less document for each missing ancestor
        // until it reaches an existing one or the root. For example, writing "/a/b/c" when only
        // "/a" exists creates "/a/b".
        for( String parent = parentPath; //
             parent != null && !exists( fs, parent ); //
             parent = PersistenceHelper.getParentPath( parent ) )
        {
            save( parent, PersistenceHelper.getParentPath( parent ), null ); // create also the parents
        }
        return new FastByteArrayOutputStream()
        {
            // Makes close save only once, and makes writes after close throw an IOException.
            private boolean isClosed;

            @Override
            public void write( int b )
            {
                if( isClosed )
                {
                    ErrorCode.throwAny( new IOException( "Stream closed" ) );
                }
                super.write( b );
            }

            @Override
            public void write( byte[] b, int off, int len )
            {
                if( isClosed )
                {
                    ErrorCode.throwAny( new IOException( "Stream closed" ) );
                }
                super.write( b, off, len );
            }

            @Override
            public void close()
            {
                if( !isClosed )
                {
                    isClosed = true;
                    // The whole value is buffered in memory and saved with the parent path
                    // computed when the stream was created.
                    byte[] data = toByteArray();
                    save( path, parentPath, data );
                }
            }
        };
    }

    /**
     * Builds a full replacement main document; null data gives a value-less node without length or
     * data.
     */
    private void save( String path, String parentPath, @Nullable byte[] data )
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        Document doc = new Document();
        doc.put( FILENAME, path );
        doc.put( UPLOAD_DATE, new Date() );
        Document metadata = new Document();
        metadata.put( PARENT, parentPath );
        doc.put( METADATA, metadata );
        if( data != null )
        {
            doc.put( LENGTH, (long)data.length );
            // Uses the twice-chunk-size threshold: 600000 bytes become three chunk documents,
            // while 400000 bytes stay inline.
            if( data.length >= CHUNK_SIZE * 2 )
            {
                saveChunks( doc, data );
            }
            else
            {
                doc.put( DATA, data );
            }
        }
        // The chunks are already inserted when the main document is upserted, so a reader never
        // sees a chunkId whose chunks are missing. The filter matches only the main document,
        // never chunk documents.
        fs.replaceOne( filter( path ), doc, new ReplaceOptions().upsert( true ) );
        // Clears this instance's cache even when another path, such as an ancestor, was saved.
        mongoDbFile = null;

        // An inline value gets a fresh id to compare with. ObjectIds grow from save to save, so
        // only the chunks of earlier saves are older than this id.
        Object chunkId = doc.containsKey( CHUNK_ID ) ? doc.get( CHUNK_ID ) : new ObjectId();
        // The cleanup runs on the common pool after a short pause, so save returns before the old
        // chunks are gone.
        ForkJoinPool.commonPool().execute( () -> {
            // delete the chunk documents of earlier saves of the same path
            Bson filter = and( eq( FILENAME, path ), Filters.exists( CHUNK_NUMBER ), lt( CHUNK_ID, chunkId ) );
            try
            {
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
                // continue
            }
            MongoDbPersistence.getFileSystem().deleteMany( filter );
        } );
    }

    /**
     * All chunks of one save share a new ObjectId, which is also stored in the main document; each
     * chunk is inserted separately.
     */
    private static void saveChunks( Document mainDoc, @Nonnull byte[] data )
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        ObjectId id = new ObjectId();
        mainDoc.put( CHUNK_ID, id );

        int length = data.length;
        // Rounds up: 600000 bytes give (600000 + 249999) / 250000 = 3 chunks of 250000, 250000 and
        // 100000 bytes.
        int chunks = (length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        for( int i = 0; i < chunks; i++ )
        {
            Document chunkDoc = new Document();
            chunkDoc.put( FILENAME, mainDoc.get( FILENAME ) );
            chunkDoc.put( CHUNK_ID, id );
            chunkDoc.put( CHUNK_NUMBER, i );
            int from = CHUNK_SIZE * i;
            // The last chunk ends at the data length, so it may be shorter than CHUNK_SIZE.
            int to = i == chunks - 1 ? length : from + CHUNK_SIZE;
            chunkDoc.put( DATA, Arrays.copyOfRange( data, from, to ) );
            fs.insertOne( chunkDoc );
        }
    }

    @Override
    public void deleteTree()
    {
        deleteFile( MongoDbPersistence.getFileSystem(), path, true );
        // After the subtree is removed, ancestors that are left without children and without a
        // value are removed too.
        deleteParentIfEmpty();
    }

    @Override
    public void deleteValue()
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        // Matching on the filename alone also removes the chunk documents of this path.
        deleteFile( fs, path, false );

        // If the entry still has children, a value-less document is written back so that the node
        // stays in the tree.
        if( hasChildren( fs, path ) )
        {
            String parentPath = PersistenceHelper.getParentPath( path );
            save( path, parentPath, null );
        }
        else
        {
            deleteParentIfEmpty();
        }
    }

    /**
     * Walks up the ancestors and deletes each one that has no children, no length above zero, and
     * no legacy GridFS data. It stops at the root or at the first ancestor that is missing or
     * still needed; for example, deleting "/a/b/c" removes "/a/b" if that was its only content and
     * then checks "/a".
     */
    private void deleteParentIfEmpty()
    {
        MongoCollection<Document> fs = MongoDbPersistence.getFileSystem();
        String parent = path;
        while( true )
        {
            parent = PersistenceHelper.getParentPath( parent );
            if( parent == null )
            {
                break;
            }
            if( hasChildren( fs, parent ) )
            {
                break;
            }
            Document file = find( fs, parent );
            if( file == null )
            {
                break;
            }
            Long length = file.getLong( LENGTH );
            if( length != null && length > 0 )
            {
                break;
            }
            if( file.get( CHUNKSIZE_COL ) != null )
            {
                // Legacy entry whose data is stored via GridFS; it is not empty if it has GridFS data
                Document doc = (Document)file.get( METADATA );
                if( doc != null && !doc.containsKey( NO_DATA ) )
                {
                    break;
                }
            }
            // delete helper object reference if needed
            MongoDbPersistenceEntry entry = REFS_FOR_DELETE.get( file.getString( FILENAME ) );
            if( entry != null )
            {
                entry.mongoDbFile = null;
            }
            // Deletes only the main document by its id.
            fs.deleteOne( eq( "_id", file.getObjectId( "_id" ) ) );
        }
    }

    private static boolean hasChildren( MongoCollection<Document> fs, String path )
    {
        // Fetching at most one document is enough to answer the question.
        return fs.find( eq( PARENT_FIELD, path ) ).limit( 1 ).iterator().hasNext();
    }

    @Override
    public long size()
    {
        Document file = getMongoDbFile();
        if( file != null )
        {
            // Value-less documents have no length and report 0.
            Long size = file.getLong( LENGTH );
            if( size != null )
            {
                return size;
            }
        }
        return 0;
    }

    private static boolean deleteFile( MongoCollection<Document> fs, String path, boolean tree )
    {
        Bson filter = eq( FILENAME, path );
        if( tree )
        {
            String base = path.length() == 1 ? path : (path + '/');
            // Adds every filename under the path to the filter; chunk documents match too, since
            // they share the filename of their entry.
            filter = or( filter, regex( FILENAME, searchPatternToRegex( base + '*' ) ) );
        }
        DeleteResult result = fs.deleteMany( filter );
        // delete helper object references if needed
        if( tree )
        {
            // A tree delete clears the cached document of every registered instance, not only
            // those below the path.
            for( MongoDbPersistenceEntry entry : REFS_FOR_DELETE.values() )
            {
                if( entry != null )
                {
                    entry.mongoDbFile = null;
                }
            }
        }
        else
        {
            MongoDbPersistenceEntry entry = REFS_FOR_DELETE.get( path );
            if( entry != null )
            {
                entry.mongoDbFile = null;
            }
        }
        return result.getDeletedCount() > 0;
    }

    private static boolean exists( MongoCollection<Document> fs, String path )
    {
        return find( fs, path ) != null;
    }

    @Nonnull
    private static Bson filter( String path )
    {
        // Matches only the main document of a path, never its chunk documents.
        return and( eq( FILENAME, path ), Filters.exists( CHUNK_NUMBER, false ) );
    }

    @Nullable
    private static Document find( MongoCollection<Document> fs, String path )
    {
        return fs.find( filter( path ) ).limit( 1 ).first();
    }

    @Override
    public long lastModified()
    {
        Document file = getMongoDbFile();
        // uploadDate is set on every save, so this is the time of the last write; a missing entry
        // gives 0.
        return file == null ? 0 : file.getDate( UPLOAD_DATE ).getTime();
    }

    /**
     * get the mongodb file for this entry
     *
     * @return the file
     */
    @Nullable
    private Document getMongoDbFile()
    {
        Document file = mongoDbFile;
        if( file == null )
        {
            // If no document exists, the field stays null and the next call queries again.
            mongoDbFile = file = find( MongoDbPersistence.getFileSystem(), path );
            putReference();
        }
        return file;
    }

    private void putReference()
    {
        // The instance that put returns as previously registered for this path has its cached
        // document cleared, so it reloads on its next access.
        MongoDbPersistenceEntry entry = REFS_FOR_DELETE.put( path, this );
        if( entry != null )
        {
            entry.mongoDbFile = null;
        }
    }

    /**
     * Create the indexes for the file system
     *
     * @param fs file system to create the indexes
     */
    static void createIndexes( MongoCollection<Document> fs )
    {
        // Filename serves exact lookups and regex searches, and parent serves child queries; the
        // chunk fields are sparse, so documents without them are left out of those indexes.
        fs.createIndex( new BasicDBObject( FILENAME, 1 ) );
        fs.createIndex( new BasicDBObject( PARENT_FIELD, 1 ) );
        fs.createIndex( new BasicDBObject( CHUNK_NUMBER, 1 ), new IndexOptions().sparse( true ) );
        fs.createIndex( new BasicDBObject( CHUNK_ID, 1 ), new IndexOptions().sparse( true ) );
    }

}
