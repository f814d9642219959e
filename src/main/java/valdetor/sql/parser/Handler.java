package valdetor.sql.parser;

import valdetor.sql.parser.definition.DeleteDefinition;
import valdetor.sql.parser.definition.InsertDefinition;
import valdetor.sql.parser.definition.UpdateDefinition;

/**
 * Called by Parser for each INSERT, UPDATE or DELETE it reads.
 */
public interface Handler
{
    public void evaluateInsert( InsertDefinition insert ) throws Exception;

    public void evaluateUpdate( UpdateDefinition update ) throws Exception;

    public void evaluateDelete( DeleteDefinition delete ) throws Exception;
}
