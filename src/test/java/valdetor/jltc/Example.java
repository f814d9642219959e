/*
 * Shows how a caller uses the cache. It wraps an in-memory H2 connection, creates and fills a
 * table through the wrapped statement, then runs a query three times. The query's leading
 * "--cache" comment names its tables and an hour's lifetime. Before the third run a row is
 * inserted through the same wrapped statement, so that change goes through the wrapper.
 */
package valdetor.jltc;

import java.sql.DriverManager;
import java.sql.ResultSet;

import valdetor.jltc.cache.Cache;

/**
 * A caller's part: wrap an H2 connection and run one hinted query three times.
 */
public class Example
{
    public static void main( String[] args ) throws Exception
    {
        // Set before the wrapped connection is built, since its constructor fetches the connection
        // cache for its key.
        Cache.getInstance().setConnectionCacheDirectory( "target/example-cache" );
        Connection conn=new Connection( DriverManager.getConnection( "jdbc:h2:mem:example" ), "example" );
        java.sql.Statement stmt=conn.createStatement();
        stmt.executeUpdate( "CREATE TABLE orders (id INT, item VARCHAR(20))" );
        stmt.executeUpdate( "INSERT INTO orders VALUES (1,'apple'),(2,'pear')" );

        String strSQL="--cache tables=orders;hours=1\nSELECT id, item FROM orders ORDER BY id";
        for( int nRun=1; nRun<=3; nRun++ )
        {
            if( nRun==3 )
                stmt.executeUpdate( "INSERT INTO orders VALUES (3,'plum')" );
            System.out.println( "Run "+nRun+":" );
            ResultSet res=stmt.executeQuery( strSQL );
            while( res.next() )
                System.out.println( "  "+res.getInt( 1 )+" "+res.getString( "ITEM" ) );
            res.close();
        }
    }
}
