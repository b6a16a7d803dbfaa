/*
 * Keeps a named search index in its own MongoDB collection "index.<name>", which is opened lazily
 * and indexed on first use. Tag indexes made by createTag share that collection together with the
 * engine set beforehand. Documents with an attributes field hold the reindex markers and the
 * JSON-encoded attribute map. A rebuild fills the collection of a "_copy" instance, then
 * replaceWith renames it over this collection and points the given tag indexes at it.
 */
package com.inet.persistence.mongodb;

import com.inet.lib.json.Json;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;
import com.mongodb.MongoNamespace;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.ReplaceOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.Document;

/**
 * Implementation of a search index stored in a MongoDB collection
 *
 */
public class MongoDbSearchIndexPersistence<ID> implements SearchIndexPersistence<ID>
{
    /**
     * Its value "reindex" or "index" marks the special documents; tag data lacks this field, hence
     * the sparse index.
     */
    final static String ATTRIBUTES = "attributes";

    final static String ATTR_DATA = "data";

    final static String TAG = "tag";

    final static String ID = "id";

    final static String VALUE = "value";

    private String indexName;

    /**
     * Passed to each tag index created afterwards; null until setEngine is called.
     */
    private IndexSearchEngine<ID> engine;

    private MongoCollection<Document> collection;

    /**
     * Create a MongoDbSearchIndexPersistence
     *
     * @param indexName The name of the index
     */
    MongoDbSearchIndexPersistence( String indexName )
    {
        this.indexName = indexName;
    }

    private String getCollectionName()
    {
        return "index." + indexName;
    }

    /**
     * Get the mongodb collection of this table index
     *
     * @return collection the collection
     */
    @Nonnull
    MongoCollection<Document> getCollection()
    {
        // The indexes are created once per instance, when the collection handle is first fetched.
        if( collection == null )
        {
            MongoDatabase db = MongoDbPersistence.getDatabase();
            collection = db.getCollection( getCollectionName() );
            createIndex();
        }
        return collection;
    }

    private void createIndex()
    {
        // Compound index that serves lookups by tag and value.
        collection.createIndex( Indexes.ascending( TAG, VALUE ) );
        collection.createIndex( Indexes.ascending( ATTRIBUTES ), new IndexOptions().sparse( true ) );
    }

    @Override
    public MongoDbTagIndex<ID> createTag( SearchTag searchTag )
    {
        return new MongoDbTagIndex<>( getCollection(), searchTag, engine );
    }

    @Override
    public void setEngine( IndexSearchEngine<ID> engine )
    {
        this.engine = engine;
    }

    @Override
    public boolean needReindex()
    {
        // markForReindex inserts a new marker on each call, so several can exist; they are removed
        // with the old collection when replaceWith drops it.
        FindIterable<Document> find = getCollection().find().filter( Filters.eq( ATTRIBUTES, "reindex" ) ).limit( 1 );
        return find.iterator().hasNext();
    }

    @Override
    public void markForReindex() throws IOException
    {
        Document doc = new Document();
        doc.put( ATTRIBUTES, "reindex" );
        getCollection().insertOne( doc );
    }

    @Override
    public Map<String, String> loadIndexAttributes()
    {
        FindIterable<Document> find = getCollection().find().filter( Filters.eq( ATTRIBUTES, "index" ) ).limit( 1 );
        Document doc = find.first();
        if( doc != null )
        {
            // A missing data field or JSON that does not parse gives the same empty map as a
            // missing document.
            try
            {
                String data = doc.getString( ATTR_DATA );
                if( data != null )
                {
                    return new Json().fromJson( data, Map.class );
                }
            }
            catch( Throwable th )
            {
                // continue
            }
        }
        // create a new empty map
        return new HashMap<>();
    }

    @Override
    public void saveIndexAttributes( Map<String, String> attrs ) throws IOException
    {
        Document doc = new Document();
        doc.put( ATTRIBUTES, "index" );
        doc.put( ATTR_DATA, new Json().toJson( attrs ) );
        // Replaces the one index attributes document, so loadIndexAttributes reads the last saved.
        getCollection().replaceOne( Filters.eq( ATTRIBUTES, "index" ), doc, new ReplaceOptions().upsert( true ) );
    }

    @Override
    public String getName()
    {
        return indexName;
    }

    @Override
    public void saveOutstanding()
    {
        // data will be written directly so nothing to do
    }

    @Override
    public SearchIndexPersistence<ID> copy() throws IOException
    {
        // Only a new instance with a derived name is created; its collection and indexes are set
        // up on first use.
        return new MongoDbSearchIndexPersistence<>( indexName + "_copy" );
    }

    @Override
    public void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException
    {
        MongoDbSearchIndexPersistence<ID> source = (MongoDbSearchIndexPersistence<ID>)copy;
        // The copy's collection takes over this collection's name and drops the old one. The
        // handle cached here is looked up by name, so it now reaches the copied data.
        source.getCollection().renameCollection( new MongoNamespace( MongoDbPersistence.getDatabase().getName(), getCollectionName() ),
                                                 new RenameCollectionOptions().dropTarget( true ) );
        for( TagIndex<ID> tagIndex : searchTags.values() )
        {
            ((MongoDbTagIndex<ID>)tagIndex).setNewCollection( getCollection() );
        }
    }

    @Override
    public void delete()
    {
        MongoDatabase db = MongoDbPersistence.getDatabase();
        // Drops the whole collection, including tag data and attribute documents.
        db.getCollection( getCollectionName() ).drop();
    }
}
