/*
 * Holds the description of one result column: its 1-based position, name, database type name and
 * java.sql.Types code.
 */
package valdetor.jltc.cache;

import java.sql.SQLException;

public class ColumnDefinition
{
    int nCol;
    String strColumnName;
    String strColumnTypeName;
    int nType;

    /**
     * Leaves name and types unset (null and 0) for the setters to fill in.
     */
    public ColumnDefinition( int nCol )
    {
        this.nCol=nCol;
    }

    /**
     * Copies the three values from driver metadata; nCol is the JDBC column index, so the first
     * column is 1.
     */
    public ColumnDefinition( java.sql.ResultSetMetaData md, int nCol ) throws SQLException
    {
        this.nCol=nCol;
        this.strColumnName = md.getColumnName( nCol );
        this.strColumnTypeName = md.getColumnTypeName( nCol );
        this.nType = md.getColumnType( nCol );
    }

    public String getColumnName()
    {
        return strColumnName;
    }

    public void setColumnName(String name)
    {
        this.strColumnName=name;
    }

    public String getColumnTypeName()
    {
        return strColumnTypeName;
    }

    public void setColumnTypeName(String typeName)
    {
        this.strColumnTypeName=typeName;
    }

    public int getColumnType()
    {
        return nType;
    }

    public void setColumnType(int type)
    {
        this.nType=type;
    }
}
