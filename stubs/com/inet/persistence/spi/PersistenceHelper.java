package com.inet.persistence.spi;

/**
 * Stand-in for the host program's helpers on persistence paths. Paths are separated by '/', the root is "/".
 */
public class PersistenceHelper
{
    /**
     * Check the name of a path
     *
     * @param path the path
     * @return the path
     */
    public static String checkName( String path )
    {
        return path;
    }

    /**
     * Resolve a child path
     *
     * @param path the parent path
     * @param child the name of the child
     * @return the child path
     */
    public static String resolve( String path, String child )
    {
        return path.endsWith( "/" ) ? path + child : path + '/' + child;
    }

    /**
     * Get the parent of a path
     *
     * @param path the path
     * @return the parent path or null for the root
     */
    public static String getParentPath( String path )
    {
        int idx = path.lastIndexOf( '/' );
        if( path.length() <= 1 || idx < 0 )
        {
            return null;
        }
        return idx == 0 ? "/" : path.substring( 0, idx );
    }

    /**
     * Convert a search pattern into a regular expression that must match the whole name: '*' is any
     * run of characters, '/' included; '?' is one character; the rest is literal.
     *
     * @param pattern the pattern
     * @return the regular expression
     */
    public static String searchPatternToRegex( String pattern )
    {
        StringBuilder regex = new StringBuilder( "^" );
        for( char c : pattern.toCharArray() )
        {
            regex.append( c == '*' ? ".*" : c == '?' ? "." : Character.isLetterOrDigit( c ) ? String.valueOf( c ) : "\\" + c );
        }
        return regex.append( '$' ).toString();
    }
}
