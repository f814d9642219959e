/*
 * Parses a cache hint: after removing "--cache ", it splits the text on ";" and, for a part that
 * starts with "tables=", skips the leading keyword token and collects each following table name in
 * upper case, so "tables=orders,items" yields ORDERS and ITEMS.
 */
package valdetor.jltc.cache;

import java.util.ArrayList;

import valdetor.util.NString;

public class CacheOperation
{
    public static final int DEFAULT_HOURS=48;
    
    boolean bFlush=false;
    
    ArrayList<String> alTables=new ArrayList<String>();
    
    int nHours=DEFAULT_HOURS;

    public CacheOperation( String strHint )
    {
        strHint=NString.replace(strHint,"--cache ","");
        for(String part:NString.tokenize(strHint,";"))
        {
            if( part.startsWith("tables=") )
            {
                boolean bKeyword=true;
                for(String strTable:NString.tokenize(part,"=,"))
                {
                    if (bKeyword)
                    {
                        bKeyword=false;
                    }
                    else
                    {
                        alTables.add(strTable.toUpperCase());
                    }
                }
            }
        }
    }
}
