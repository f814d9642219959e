/*
 * Splits SQL text into statements at semicolons outside quotes, and drops "--" comments. For each
 * statement it reads the verb and table name and calls the matching Handler method. The character
 * loop keeps the quote state and the previous character, and evaluate works on the tokens of one
 * finished statement.
 */
package valdetor.sql.parser;

import java.io.Reader;

import valdetor.sql.parser.definition.DeleteDefinition;
import valdetor.sql.parser.definition.InsertDefinition;
import valdetor.sql.parser.definition.UpdateDefinition;
import valdetor.util.NString;

/**
 * Reads SQL text statement by statement and reports each INSERT, UPDATE and DELETE with its
 * table name to the handler. Other statements are skipped.
 */
public class Parser
{
    Handler h;

    public Parser( Handler h )
    {
        this.h=h;
    }

    public void parse( Reader rdr ) throws Exception
    {
        StringBuilder sb=new StringBuilder();
        char cQuote=0;
        int c;
        int nLast=0;
        while( (c=rdr.read())>=0 )
        {
            // Inside quotes every character is kept, ';' and "--" included, until the same quote
            // character comes again. A doubled quote closes and reopens the quote, so the text
            // stays whole.
            if( cQuote!=0 )
            {
                if( c==cQuote )
                    cQuote=0;
                sb.append( (char)c );
            }
            else if( c=='-' && nLast=='-' )
            {
                // A "--" comment runs to the end of the line.
                sb.setLength( sb.length()-1 );
                while( c>=0 && c!='\n' )
                    c=rdr.read();
                // The space keeps apart the words on either side of the comment. For example
                // "DELETE--x\nFROM t" becomes "DELETE FROM t".
                sb.append( ' ' );
                c=' ';
            }
            else if( c==';' )
            {
                // The ';' itself is not kept in the statement.
                evaluate( sb.toString() );
                sb.setLength( 0 );
            }
            else
            {
                if( c=='\'' || c=='"' )
                    cQuote=(char)c;
                sb.append( (char)c );
            }
            nLast=c;
        }
        // Text after the last ';' is a statement too. If that rest is empty it yields no tokens
        // and is ignored.
        evaluate( sb.toString() );
    }

    void evaluate( String strStatement ) throws Exception
    {
        // Splitting on '(' as well separates a table from its column list, so "orders(a)" gives
        // "orders".
        String[] strs=NString.tokenize( strStatement, " \t\r\n(" );
        if( strs.length==0 )
            return;
        String strVerb=strs[0].toUpperCase();
        if( !strVerb.equals( "INSERT" ) && !strVerb.equals( "UPDATE" ) && !strVerb.equals( "DELETE" ) )
            return;
        int nTable=1;
        // INTO and FROM are skipped, so both "DELETE FROM t" and "DELETE t" give t.
        if( strs.length>1 && (strs[1].equalsIgnoreCase( "INTO" ) || strs[1].equalsIgnoreCase( "FROM" )) )
            nTable=2;
        // "DELETE FROM " gives two tokens and no table, so it throws.
        if( strs.length<=nTable )
            throw new Exception( "No table name in: "+strStatement );

        String strTable=strs[nTable];
        // For "PUBLIC"."Orders" this keeps the text after the last '.', which is "Orders" with its
        // quotes, then removes the quotes to give Orders.
        strTable=strTable.substring( strTable.lastIndexOf( '.' )+1 ).replace( "\"", "" );
        if( strVerb.equals( "INSERT" ) )
            h.evaluateInsert( new InsertDefinition( strTable ) );
        else if( strVerb.equals( "UPDATE" ) )
            h.evaluateUpdate( new UpdateDefinition( strTable ) );
        else
            h.evaluateDelete( new DeleteDefinition( strTable ) );
    }
}
