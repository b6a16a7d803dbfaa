/*
 * Tests the MongoDB search index storage through its interface: tag values kept apart by tag,
 * removal and deletion, the reindex marker and attributes, and swapping in a copy.
 */
package com.inet.persistence.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchTag;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class MongoDbSearchIndexPersistenceTest extends MongoDbTestBase
{
    @Test
    public void tagValuesAreFoundByTagAndValue()
    {
        SearchIndexPersistence<Integer> index = persistence.getSearchIndexPersistence( "tags" );
        TagIndex<Integer> color = index.createTag( new SearchTag( "color" ) );
        TagIndex<Integer> shape = index.createTag( new SearchTag( "shape" ) );
        color.add( "red", 1 );
        color.add( "red", 1 );
        color.add( "red", 2 );
        // The same value under the shape tag must stay out of color's results, and the reverse.
        shape.add( "red", 3 );
        assertEquals( Set.of( 1, 2 ), color.get( "red" ) );
        assertEquals( Set.of( 3 ), shape.get( "red" ) );
        assertEquals( Set.of(), color.get( "blue" ) );

        color.remove( "red", 1 );
        assertEquals( Set.of( 2 ), color.get( "red" ) );
        index.delete();
        // After delete, a tag newly created on the same index finds nothing.
        assertEquals( Set.of(), index.createTag( new SearchTag( "color" ) ).get( "red" ) );
    }

    @Test
    public void reindexMarkerAndAttributes() throws IOException
    {
        SearchIndexPersistence<String> index = persistence.getSearchIndexPersistence( "attributes" );
        // A new index needs no reindex until marked; the second save replaces the first, as a
        // fresh instance found by name reads back.
        assertFalse( index.needReindex() );
        index.markForReindex();
        assertTrue( index.needReindex() );

        index.saveIndexAttributes( Map.of( "version", "1" ) );
        index.saveIndexAttributes( Map.of( "version", "2" ) );
        assertEquals( Map.of( "version", "2" ), persistence.getSearchIndexPersistence( "attributes" ).loadIndexAttributes() );
        index.delete();
    }

    @Test
    public void replaceWithCopyMovesTagIndexes() throws IOException
    {
        SearchIndexPersistence<String> index = persistence.getSearchIndexPersistence( "replace" );
        SearchTag tag = new SearchTag( "name" );
        TagIndex<String> original = index.createTag( tag );
        original.add( "old", "a" );

        SearchIndexPersistence<String> copy = index.copy();
        copy.createTag( tag ).add( "new", "b" );
        // After replaceWith the tag index object of the old index reads the copy's data: "new"
        // finds b and "old" nothing.
        index.replaceWith( copy, Map.of( tag, original ) );
        assertEquals( Set.of( "b" ), original.get( "new" ) );
        assertEquals( Set.of(), original.get( "old" ) );
        index.delete();
    }
}
