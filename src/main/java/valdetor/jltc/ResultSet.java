package valdetor.jltc;

import org.jooq.tools.jdbc.DefaultResultSet;

/**
 * Wraps a driver result. getStatement returns the statement given here.
 */
public class ResultSet extends DefaultResultSet
{
    public ResultSet( java.sql.Statement stmt, java.sql.ResultSet res )
    {
        super( res, stmt );
    }
}
