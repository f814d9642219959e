/*
 * Wraps a driver java.sql.Statement (stmt) and forwards nearly every call to it, adding two cache
 * hooks through conn.cc. A query goes first to conn.cc.getForQuery, and only when that yields
 * nothing is the driver's result wrapped in a ResultSet bound to this statement. Each method that
 * can change data (executeUpdate, execute and addBatch) passes its SQL to conn.cc.evalUpdate
 * before the driver sees it. Result sets from getResultSet and getGeneratedKeys are wrapped the
 * same way, and getConnection hands back the wrapping conn rather than the driver's connection.
 */
package valdetor.jltc;

import java.sql.SQLException;
import java.sql.SQLWarning;

import valdetor.util.Debug;

public class Statement implements java.sql.Statement
{

    /* (non-Javadoc)
     * @see java.sql.Statement#closeOnCompletion()
     */
    public void closeOnCompletion() throws SQLException
    {
        stmt.closeOnCompletion();
    }

    /* (non-Javadoc)
     * @see java.sql.Statement#isCloseOnCompletion()
     */
    public boolean isCloseOnCompletion() throws SQLException
    {
        return stmt.isCloseOnCompletion();
    }

    static final int THRESHOLD=20;
    Connection conn;
    java.sql.Statement stmt;
    
    /* (non-Javadoc)
     * @see java.sql.Statement#isPoolable()
     */
    public boolean isPoolable() throws SQLException
    {
        return stmt.isPoolable();
    }

    /* (non-Javadoc)
     * @see java.sql.Statement#setPoolable(boolean)
     */
    public void setPoolable(boolean b) throws SQLException
    {
        stmt.setPoolable( b );
    }

    /* (non-Javadoc)
     * @see java.sql.Statement#isClosed()
     */
    public boolean isClosed() throws SQLException
    {
        return stmt.isClosed();
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return stmt.unwrap( iface );
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return stmt.isWrapperFor( iface );
    }

    /**
     * The two references are kept as given: conn supplies the cache hooks and the result of
     * getConnection, and stmt receives every delegated call.
     */
    public Statement( Connection conn, java.sql.Statement stmt )
    {
        this.conn=conn;
        this.stmt=stmt;
    }
    
    public java.sql.ResultSet executeQuery(String sql) throws SQLException
    {
        // Stays null unless the cache supplies a result set, which decides whether the fallback
        // below runs.
        java.sql.ResultSet res=null;
        
        try
        {
            // Any exception from the cache lookup is logged and dropped, so a cache failure turns
            // into an ordinary driver query rather than an error for the caller.
            res=conn.cc.getForQuery(stmt,sql);
        }
        catch(Exception ex)
        {
            Debug.getInstance().log(ex);
        }
        // Null here means the cache declined the SQL or failed; the query then runs on the driver
        // and its result is wrapped.
        if (res == null)
        {
            res=new ResultSet(this,stmt.executeQuery(sql));
        }
        return res;
    }

    public int executeUpdate(String sql) throws SQLException
    {
        // Invalidation is requested before the update runs, so matching cache entries are marked
        // stale even if the driver then rejects the statement.
        conn.cc.evalUpdate(sql);
        
        return stmt.executeUpdate(sql);
    }

    public void close() throws SQLException
    {
        // Closes only the driver statement; conn stays open.
        if (stmt!=null)
            stmt.close();
    }

    public int getMaxFieldSize() throws SQLException
    {
        return stmt.getMaxFieldSize();
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        stmt.setMaxFieldSize(max);
    }

    public int getMaxRows() throws SQLException
    {
        return stmt.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException
    {
        stmt.setMaxRows(max);
    }

    public void setEscapeProcessing(boolean b) throws SQLException
    {
        stmt.setEscapeProcessing( b );
    }

    public int getQueryTimeout() throws SQLException
    {
        return stmt.getQueryTimeout();
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        stmt.setQueryTimeout(seconds);
    }

    public void cancel() throws SQLException
    {
        stmt.cancel();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return stmt.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        stmt.clearWarnings();
    }

    public void setCursorName(String name) throws SQLException
    {
        stmt.setCursorName( name );
    }

    public boolean execute(String sql) throws SQLException
    {
        // The SQL is evaluated for invalidation even when there is no driver statement, and in
        // that case false is reported as if no result set were produced.
        conn.cc.evalUpdate(sql);
        if (stmt==null)
            return false;
        return stmt.execute(sql);
    }

    public ResultSet getResultSet() throws SQLException
    {
        java.sql.ResultSet res=stmt.getResultSet();
        // A null from the driver (no current result, or the result is an update count) stays null
        // instead of being wrapped.
        return res==null ? null : new ResultSet(this,res);
    }

    public int getUpdateCount() throws SQLException
    {
        return stmt.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException
    {
        return stmt.getMoreResults();
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        stmt.setFetchDirection( direction );
    }

    public int getFetchDirection() throws SQLException
    {
        return stmt.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException
    {
        stmt.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException
    {
        return stmt.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return stmt.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException
    {
        return stmt.getResultSetType();
    }

    public void addBatch(String sql) throws SQLException
    {
        // Invalidation happens when the SQL is added, not when executeBatch later runs it.
        conn.cc.evalUpdate(sql);
        stmt.addBatch(sql);
    }

    public void clearBatch() throws SQLException
    {
        stmt.clearBatch();
    }

    public int[] executeBatch() throws SQLException
    {
        // Passes straight through; each batched statement already went through evalUpdate in
        // addBatch.
        return stmt.executeBatch();
    }

    public java.sql.Connection getConnection() throws SQLException
    {
        // Returns the wrapping conn, not the driver connection behind stmt.
        return conn;
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        return stmt.getMoreResults(current);
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        return new ResultSet(this,stmt.getGeneratedKeys());
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        // Like the plain executeUpdate, each key-returning variant below evaluates the SQL for
        // invalidation before delegating.
        conn.cc.evalUpdate(sql);
        return stmt.executeUpdate( sql, autoGeneratedKeys );
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        conn.cc.evalUpdate(sql);
        return stmt.executeUpdate( sql, columnIndexes );
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        conn.cc.evalUpdate(sql);
        return stmt.executeUpdate( sql, columnNames );
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        conn.cc.evalUpdate(sql);
        return stmt.execute( sql, autoGeneratedKeys );
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        conn.cc.evalUpdate(sql);
        return stmt.execute( sql, columnIndexes );
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        conn.cc.evalUpdate(sql);
        return stmt.execute( sql, columnNames );
    }

    public int getResultSetHoldability() throws SQLException
    {
        return stmt.getResultSetHoldability();
    }
    
}
