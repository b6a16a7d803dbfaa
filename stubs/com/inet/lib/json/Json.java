package com.inet.lib.json;

import com.google.gson.Gson;

/**
 * Stand-in for the host program's JSON class: hands on to Gson.
 */
public class Json
{
    private static final Gson GSON = new Gson();

    /**
     * Encode an object as JSON
     *
     * @param object the object
     * @return the JSON text
     */
    public String toJson( Object object )
    {
        return GSON.toJson( object );
    }

    /**
     * Decode a JSON text
     *
     * @param <T> the type of the result
     * @param json the JSON text
     * @param type the class of the result
     * @return the decoded object
     */
    public <T> T fromJson( String json, Class<T> type )
    {
        return GSON.fromJson( json, type );
    }
}
