/*
 * Holds the table name that Parser read from an INSERT, for Handler.evaluateInsert.
 */
package valdetor.sql.parser.definition;

public class InsertDefinition
{
    String strTableName;

    public InsertDefinition( String strTableName )
    {
        this.strTableName=strTableName;
    }

    public String getTableName()
    {
        return strTableName;
    }
}
