/*
 * Holds the table name that Parser read from an UPDATE, for Handler.evaluateUpdate.
 */
package valdetor.sql.parser.definition;

public class UpdateDefinition
{
    String strTableName;

    public UpdateDefinition( String strTableName )
    {
        this.strTableName=strTableName;
    }

    public String getTableName()
    {
        return strTableName;
    }
}
