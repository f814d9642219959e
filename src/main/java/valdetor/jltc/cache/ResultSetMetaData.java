/*
 * Holds the name, type name and SQL type of each column, taken either from a live driver result or
 * from a file that save wrote. The file holds a column count and then, for each column, name, type
 * name and type. The reading constructor consumes them in exactly that order, and save must write
 * them in that order.
 */
package valdetor.jltc.cache;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import valdetor.io.SAMReader;
import valdetor.io.SAMWriter;

/**
 * The columns of a cached result, one ColumnDefinition each. nCol is 1-based.
 */
public class ResultSetMetaData
{
    ColumnDefinition[] cols;

    public ResultSetMetaData( java.sql.ResultSet res ) throws SQLException
    {
        java.sql.ResultSetMetaData md=res.getMetaData();
        // One entry per driver column. Each ColumnDefinition gets the metadata and its 1-based
        // column number.
        cols=new ColumnDefinition[md.getColumnCount()];
        for( int nIndex=0; nIndex<cols.length; nIndex++ )
            cols[nIndex]=new ColumnDefinition( md, nIndex+1 );
    }

    /**
     * Reads a file written by save.
     */
    public ResultSetMetaData( File file ) throws IOException
    {
        SAMReader sr=new SAMReader( file );
        try
        {
            // A count of 0 gives an empty array, and nothing more is read.
            cols=new ColumnDefinition[sr.readInteger()];
            for( int nIndex=0; nIndex<cols.length; nIndex++ )
            {
                cols[nIndex]=new ColumnDefinition( nIndex+1 );
                cols[nIndex].setColumnName( sr.readString() );
                cols[nIndex].setColumnTypeName( sr.readString() );
                cols[nIndex].setColumnType( sr.readInteger() );
            }
        }
        finally
        {
            // Closed in finally, so a short or broken file still releases the stream.
            sr.close();
        }
    }

    public void save( File file ) throws IOException
    {
        SAMWriter sw=new SAMWriter( file );
        sw.writeInteger( cols.length );
        for( ColumnDefinition cd:cols )
        {
            sw.writeString( cd.getColumnName() );
            sw.writeString( cd.getColumnTypeName() );
            sw.writeInteger( cd.getColumnType() );
        }
        sw.close();
    }

    public int getColumnCount()
    {
        return cols.length;
    }

    public int getColumnType( int nCol )
    {
        // A column number of 0 or above the count throws ArrayIndexOutOfBoundsException.
        return cols[nCol-1].getColumnType();
    }

    public String getColumnName( int nCol )
    {
        return cols[nCol-1].getColumnName();
    }

    public String getColumnTypeName( int nCol )
    {
        return cols[nCol-1].getColumnTypeName();
    }
}
