package com.inet.persistence.mongodb;

import static com.inet.persistence.mongodb.MongoDbSearchIndexPersistence.ID;
import static com.inet.persistence.mongodb.MongoDbSearchIndexPersistence.TAG;
import static com.inet.persistence.mongodb.MongoDbSearchIndexPersistence.VALUE;
import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.HashSet;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * The values of one search tag, stored as one document per tag, value and ID in the collection of
 * a search index
 */
public class MongoDbTagIndex<ID> implements TagIndex<ID>
{
    private final String tag;

    /**
     * Not final because setNewCollection moves this object onto the collection of the copy that
     * replaced the index.
     */
    private MongoCollection<Document> collection;

    /**
     * Create a tag index
     *
     * @param collection the collection of the search index
     * @param tag the tag
     * @param engine the search engine, may be null; it is not needed to store the values
     */
    MongoDbTagIndex( MongoCollection<Document> collection, SearchTag tag, IndexSearchEngine<ID> engine )
    {
        this.collection = collection;
        this.tag = tag.getKey();
    }

    /**
     * Work on the collection that replaced the collection of the search index
     *
     * @param collection the new collection
     */
    void setNewCollection( MongoCollection<Document> collection )
    {
        this.collection = collection;
    }

    @Override
    public void add( String value, ID id )
    {
        Bson filter = filter( value, id );
        Document doc = new Document( TAG, tag ).append( VALUE, value ).append( ID, id );
        // The upsert filters on all three fields, so adding the same value and ID twice leaves one
        // document, e.g. adding ("red", 1) twice yields {1}.
        collection.replaceOne( filter, doc, new ReplaceOptions().upsert( true ) );
    }

    @Override
    public void remove( String value, ID id )
    {
        // Removes every matching document; nothing happens when none matches.
        collection.deleteMany( filter( value, id ) );
    }

    @Override
    public Set<ID> get( String value )
    {
        // Empty, never null, when no document has this tag and value.
        Set<ID> ids = new HashSet<>();
        for( Document doc : collection.find( and( eq( TAG, tag ), eq( VALUE, value ) ) ) )
        {
            // An unchecked cast of whatever the driver decoded from the stored ID field.
            ids.add( (ID)doc.get( ID ) );
        }
        return ids;
    }

    private Bson filter( String value, ID id )
    {
        // All three fields must match, so the same value under another tag or with another ID is
        // not touched.
        return and( eq( TAG, tag ), eq( VALUE, value ), eq( ID, id ) );
    }
}
