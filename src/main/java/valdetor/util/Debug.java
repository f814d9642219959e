/*
 * Creates one shared instance on the first getInstance call and returns that same one afterwards.
 */
package valdetor.util;

/**
 * Writes errors and messages to System.err.
 */
public class Debug
{
    static Debug instance = null;

    public static Debug getInstance()
    {
        if( instance == null )
            instance = new Debug();

        return instance;
    }

    public void log( Exception ex )
    {
        // printStackTrace also writes to System.err.
        ex.printStackTrace();
    }

    public void log( String str )
    {
        System.err.println( str );
    }
}
