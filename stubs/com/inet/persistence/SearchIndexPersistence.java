package com.inet.persistence;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the host program's storage of a search index.
 *
 * @param <ID> the type of the IDs the index finds
 */
public interface SearchIndexPersistence<ID>
{
    TagIndex<ID> createTag( SearchTag searchTag );

    void setEngine( IndexSearchEngine<ID> engine );

    boolean needReindex();

    void markForReindex() throws IOException;

    Map<String, String> loadIndexAttributes();

    void saveIndexAttributes( Map<String, String> attrs ) throws IOException;

    String getName();

    void saveOutstanding();

    SearchIndexPersistence<ID> copy() throws IOException;

    void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException;

    void delete();
}
