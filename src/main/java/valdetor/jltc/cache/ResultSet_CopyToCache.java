/*
 * Copies a driver result into one cache entry while the caller reads it. The constructor writes
 * column metadata to the entry's MD file and opens its data file; next writes each returned row
 * column by column according to its SQL type. close records the row count, marks the entry ready
 * and schedules a save only when all rows were read.
 */
package valdetor.jltc.cache;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import valdetor.io.SAMWriter;
import valdetor.jltc.ResultSet;

/**
 * Passes rows through to the caller while appending each one to the query's data file. The entry
 * becomes ready only when this result set is closed after its last row was read.
 */
public class ResultSet_CopyToCache extends ResultSet
{
	SAMWriter swDAT;
	
	ConnectionCache cc;

	QueryDefinition qd;

	ResultSetMetaData rsmd;

	int nRow=0;

	/**
	 * True only after next() has returned false; close checks it.
	 */
	boolean bComplete=false;
	
	public ResultSet_CopyToCache(ConnectionCache cc, Statement stmt, java.sql.ResultSet res, File fileConnection, QueryDefinition qd) throws SQLException
	{
		super(stmt,res);
		
		this.cc=cc;
		this.qd=qd;

	        File fileMD = new File( fileConnection, qd.getMDFileName() );
	        File fileDAT = new File( fileConnection, qd.getDataFileName() );
		try
		{
			// Metadata is read and saved before the first row, and any failure here aborts
			// construction with SQLState "FAIL".
			rsmd=new ResultSetMetaData(res);
			rsmd.save(fileMD);

			swDAT = new SAMWriter( fileDAT );
		}
		catch(Exception ex)
		{
        	throw new SQLException("Cache error", "FAIL", ex);
		}
	}

	public boolean next() throws SQLException
	{
		boolean b=super.next();
		// Recomputed on every call, so it reflects only the latest next() result.
		bComplete=!b;

		if (b)
		try
		{
			// Only rows that next() actually returns are counted. close() stores this count in the
			// definition once next() has returned false.
			nRow++;
			for (int nIndex = 0; nIndex < rsmd.getColumnCount(); nIndex++)
			{
				// JDBC columns are numbered from 1.
				int nCol = nIndex + 1;

				switch (rsmd.getColumnType(nCol))
				{
					case Types.BLOB:
					case Types.LONGVARBINARY:
					{
						// Binary types are stored as raw bytes.
						swDAT.write(getBytes(nCol));
						break;
					}
					case Types.BINARY:
					{
						swDAT.write(getBytes(nCol));
						break;
					}
					case Types.LONGVARCHAR:
					case Types.VARCHAR:
					case Types.CHAR:
					case Types.CLOB:
					case Types.NCLOB:
					{
						swDAT.writeString(getString(nCol));
						break;
					}
					case Types.NUMERIC:
					case Types.DECIMAL:
					{
						// Numbers are stored in their string form, as are the character types
						// above.
						swDAT.writeString(getString(nCol));
						break;
					}
					case Types.INTEGER:
					case Types.SMALLINT:
					{
						swDAT.writeString(getString(nCol));
						break;
					}
					case Types.BIGINT:
					{
						swDAT.writeString(getString(nCol));
						break;
					}
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
					{
						// DATE and TIME values are also read and stored as full timestamps.
						swDAT.writeDate(getTimestamp(nCol));
						break;
					}
					default:
					{
						// Any type code not listed ends the copy; the handler below wraps the
						// exception into an SQLException.
						String strError = "Unsupported type " + rsmd.getColumnType(nCol) + " for column " + rsmd.getColumnName(nCol) + " " + rsmd.getColumnTypeName(nCol);
						System.out.println(strError);
						throw new UnsupportedOperationException(strError);
					}
				}
			}
		}
        catch(Exception ex)
        {
        	throw new SQLException("Cache error", "FAIL", ex);
        }
		return b;
	}
	
	public void close() throws SQLException
	{
		// The driver result closes first; the data file is closed whether or not the read was
		// complete.
		super.close();
		
		try
		{
			swDAT.close();
			
			// A three-row result read until next() returns false gives nRow 3; if the caller
			// stopped early, the definition is left unchanged, so a stale entry stays stale and is
			// refilled next time.
			if (bComplete)
			{
				qd.setRowCount(nRow);
				qd.setReady(true);
				cc.save();
			}
		}
        catch(Exception ex)
        {
        	throw new SQLException("Cache error", "FAIL", ex);
        }
	}

	public boolean previous() throws SQLException
	{
		// Rows are appended to the data file in read order, so moving backwards is refused.
		throw new UnsupportedOperationException("previous() not allowed on JLTC (cache) connections.");
	}

}
