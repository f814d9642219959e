/*
 * Wraps a driver connection and looks up the connection cache for a key from the shared Cache when
 * built. All three createStatement forms hand the driver's statement to a Statement wrapper
 * together with this connection.
 */
package valdetor.jltc;

import java.sql.SQLException;

import org.jooq.tools.jdbc.DefaultConnection;

import valdetor.jltc.cache.Cache;
import valdetor.jltc.cache.ConnectionCache;

/**
 * Wraps a driver connection. Its statements are answered through the cache of the given key;
 * every other call passes to the driver's connection.
 */
public class Connection extends DefaultConnection
{
    ConnectionCache cc;

    public Connection( java.sql.Connection conn, String strKey ) throws SQLException
    {
        super( conn );
        try
        {
            // Any failure in the cache lookup becomes a SQLException with the cause kept, so the
            // constructor keeps a JDBC-style signature.
            cc=Cache.getInstance().getConnectionCache( strKey );
        }
        catch(Exception ex)
        {
            throw new SQLException( "Cache error", "FAIL", ex );
        }
    }

    public java.sql.Statement createStatement() throws SQLException
    {
        // Passing this lets the wrapper report this connection rather than the driver's, which the
        // test checks through getConnection.
        return new Statement( this, getDelegate().createStatement() );
    }

    public java.sql.Statement createStatement( int nType, int nConcurrency ) throws SQLException
    {
        return new Statement( this, getDelegate().createStatement( nType, nConcurrency ) );
    }

    public java.sql.Statement createStatement( int nType, int nConcurrency, int nHoldability ) throws SQLException
    {
        return new Statement( this, getDelegate().createStatement( nType, nConcurrency, nHoldability ) );
    }
}
