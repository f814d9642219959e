/*
 * Replays one cached query. The constructor loads the column types from the metadata file and
 * opens the data file. Each next call reads one value per column into row, choosing readBytes,
 * readDate or readString by the column's SQL type. Every getter goes through get, which also sets
 * the wasNull state. Typed getters rebuild numbers from the stored text through BigDecimal and
 * dates from their epoch millis. The row count stored in qd, not the end of the file, ends the
 * result.
 */
package valdetor.jltc.cache;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import valdetor.io.SAMReader;
import valdetor.jltc.ResultSet;

/**
 * Answers a query from the files that ResultSet_CopyToCache wrote, without a driver result.
 * Numbers come back from their stored strings, SQL NULL as null (0 for numbers).
 */
public class ResultSet_CopyFromCache extends ResultSet
{
    /**
     * Positioned at the next row's first value. Values must be read in column order, because the
     * file has no column marks.
     */
    SAMReader srDAT;

    QueryDefinition qd;

    ResultSetMetaData rsmd;

    /**
     * Null before the first next and after the last row, so get then throws "No current row".
     */
    Object[] row;

    /**
     * The number of rows read so far, compared against qd.getRowCount() to stop.
     */
    int nRow=0;

    /**
     * Set by every get call, so wasNull reports on the column read last.
     */
    boolean bNull=false;

    public ResultSet_CopyFromCache(Statement stmt, File fileConnection, QueryDefinition qd) throws IOException
    {
        // There is no driver result behind this one. Every value comes from the files, while
        // getStatement still returns stmt.
        super(stmt,null);

        this.qd=qd;
        // Loaded before the data file is read, because next needs each column's type to pick the
        // reader call.
        rsmd=new ResultSetMetaData(new File(fileConnection,qd.getMDFileName()));
        srDAT=new SAMReader(new File(fileConnection,qd.getDataFileName()));
    }

    public boolean next() throws SQLException
    {
        // Cleared first, so once the rows run out any getter throws instead of returning the last
        // row.
        row=null;
        if (nRow>=qd.getRowCount())
            return false;
        try
        {
            nRow++;
            row=new Object[rsmd.getColumnCount()];
            for (int nIndex = 0; nIndex < row.length; nIndex++)
            {
                // The same type groups that ResultSet_CopyToCache.next() writes.
                switch (rsmd.getColumnType(nIndex + 1))
                {
                    case Types.BLOB:
                    case Types.LONGVARBINARY:
                    case Types.BINARY:
                    {
                        row[nIndex]=srDAT.readBytes();
                        break;
                    }
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                    {
                        row[nIndex]=srDAT.readDate();
                        break;
                    }
                    // Text, numbers, CLOBs and every other type were stored as strings.
                    default:
                    {
                        row[nIndex]=srDAT.readString();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // An I/O failure partway through a row leaves row partly filled. nRow has already been
            // counted.
            throw new SQLException("Cache error", "FAIL", ex);
        }
        return true;
    }

    public void close() throws SQLException
    {
        try
        {
            srDAT.close();
        }
        catch(Exception ex)
        {
            throw new SQLException("Cache error", "FAIL", ex);
        }
    }

    /**
     * nCol is 1-based, so 0 gives index -1 and throws ArrayIndexOutOfBoundsException.
     */
    Object get(int nCol) throws SQLException
    {
        if (row==null)
            throw new SQLException("No current row");
        Object o=row[nCol-1];
        bNull=(o==null);
        return o;
    }

    public boolean wasNull() throws SQLException
    {
        return bNull;
    }

    /**
     * Matches the stored column names ignoring case, and the first match wins. For example "d"
     * finds column D, and an unknown label throws SQLException.
     */
    public int findColumn(String strLabel) throws SQLException
    {
        for (int nCol = 1; nCol <= rsmd.getColumnCount(); nCol++)
        {
            if (rsmd.getColumnName(nCol).equalsIgnoreCase(strLabel))
                return nCol;
        }
        throw new SQLException("Unknown column " + strLabel);
    }

    /**
     * The null check comes first, so SQL NULL gives null here rather than the 0 from getInt. The
     * value is then rebuilt by type: INTEGER and SMALLINT become Integer, BIGINT becomes Long,
     * NUMERIC and DECIMAL become BigDecimal, and the three date types become their SQL classes.
     * Any other type returns the stored String or byte[] as it is.
     */
    public Object getObject(int nCol) throws SQLException
    {
        if (get(nCol)==null)
            return null;
        switch (rsmd.getColumnType(nCol))
        {
            case Types.INTEGER:
            case Types.SMALLINT:
                return getInt(nCol);
            case Types.BIGINT:
                return getLong(nCol);
            case Types.NUMERIC:
            case Types.DECIMAL:
                return getBigDecimal(nCol);
            case Types.DATE:
                return getDate(nCol);
            case Types.TIME:
                return getTime(nCol);
            case Types.TIMESTAMP:
                return getTimestamp(nCol);
            default:
                return get(nCol);
        }
    }

    /**
     * Goes through getObject, so dates print in the form of their SQL type. A TIMESTAMP, for
     * example, prints as 2024-02-29 13:14:15.123.
     */
    public String getString(int nCol) throws SQLException
    {
        Object o=getObject(nCol);
        return o==null ? null : o.toString();
    }

    public BigDecimal getBigDecimal(int nCol) throws SQLException
    {
        Object o=get(nCol);
        // Text that is not a number throws NumberFormatException, not SQLException.
        return o==null ? null : new BigDecimal(o.toString());
    }

    public int getInt(int nCol) throws SQLException
    {
        BigDecimal bd=getBigDecimal(nCol);
        // intValue drops the fraction, so a stored "12.50" gives 12. NULL gives 0, and wasNull
        // tells the two apart.
        return bd==null ? 0 : bd.intValue();
    }

    public long getLong(int nCol) throws SQLException
    {
        BigDecimal bd=getBigDecimal(nCol);
        // A stored "9000000000" gives 9000000000L, which exceeds the range of int.
        return bd==null ? 0 : bd.longValue();
    }

    public byte[] getBytes(int nCol) throws SQLException
    {
        // Meant for binary columns, whose stored value is a byte[]. For NULL it returns null.
        return (byte[])get(nCol);
    }

    public Date getDate(int nCol) throws SQLException
    {
        java.util.Date d=(java.util.Date)get(nCol);
        // The stored java.util.Date is turned into the SQL type through its epoch millis. getTime
        // and getTimestamp below do the same.
        return d==null ? null : new Date(d.getTime());
    }

    public Time getTime(int nCol) throws SQLException
    {
        java.util.Date d=(java.util.Date)get(nCol);
        return d==null ? null : new Time(d.getTime());
    }

    public Timestamp getTimestamp(int nCol) throws SQLException
    {
        java.util.Date d=(java.util.Date)get(nCol);
        return d==null ? null : new Timestamp(d.getTime());
    }

    /**
     * Each label form looks up the column with findColumn and then calls the index form, so an
     * unknown label throws before any value is read.
     */
    public Object getObject(String strLabel) throws SQLException
    {
        return getObject(findColumn(strLabel));
    }

    public String getString(String strLabel) throws SQLException
    {
        return getString(findColumn(strLabel));
    }

    public BigDecimal getBigDecimal(String strLabel) throws SQLException
    {
        return getBigDecimal(findColumn(strLabel));
    }

    public int getInt(String strLabel) throws SQLException
    {
        return getInt(findColumn(strLabel));
    }

    public long getLong(String strLabel) throws SQLException
    {
        return getLong(findColumn(strLabel));
    }

    public byte[] getBytes(String strLabel) throws SQLException
    {
        return getBytes(findColumn(strLabel));
    }

    public Date getDate(String strLabel) throws SQLException
    {
        return getDate(findColumn(strLabel));
    }

    public Time getTime(String strLabel) throws SQLException
    {
        return getTime(findColumn(strLabel));
    }

    public Timestamp getTimestamp(String strLabel) throws SQLException
    {
        return getTimestamp(findColumn(strLabel));
    }
}
