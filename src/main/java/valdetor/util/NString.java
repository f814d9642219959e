package valdetor.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class NString
{
    /**
     * Replaces every occurrence of strFrom.
     */
    public static String replace( String str, String strFrom, String strTo )
    {
        return str.replace( strFrom, strTo );
    }

    /**
     * The non-empty pieces between any of the delimiter characters.
     */
    public static String[] tokenize( String str, String strDelims )
    {
        ArrayList<String> al=new ArrayList<String>();
        StringTokenizer st=new StringTokenizer( str, strDelims );
        while( st.hasMoreTokens() )
            al.add( st.nextToken() );
        return al.toArray( new String[al.size()] );
    }
}
