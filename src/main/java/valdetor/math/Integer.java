package valdetor.math;

public class Integer
{
    /**
     * The whole number in the text, 0 when the text is not one.
     */
    public static int parse( String str )
    {
        try
        {
            return java.lang.Integer.parseInt( str.trim() );
        }
        catch(Exception ex)
        {
            return 0;
        }
    }
}
