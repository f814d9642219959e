/*
 * Holds the table name that Parser read from a DELETE, for Handler.evaluateDelete.
 */
package valdetor.sql.parser.definition;

public class DeleteDefinition
{
    String strTableName;

    public DeleteDefinition( String strTableName )
    {
        this.strTableName=strTableName;
    }

    public String getTableName()
    {
        return strTableName;
    }
}
