package com.inet.search.index;

/**
 * Stand-in for the host program's search engine that works on a search index. The plug-in only hands it on.
 *
 * @param <ID> the type of the IDs
 */
public interface IndexSearchEngine<ID>
{
}
