package com.inet.search;

/**
 * Stand-in for the host program's search tag: a tag by its key.
 */
public class SearchTag
{
    private final String key;

    /**
     * Create a tag
     *
     * @param key the key of the tag
     */
    public SearchTag( String key )
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
