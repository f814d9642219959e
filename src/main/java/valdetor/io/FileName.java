package valdetor.io;

public class FileName
{
    /**
     * Each character that is not a letter, digit, '.', '-' or '_' becomes '_'.
     */
    public static String zapBadCharacters( String str )
    {
        return str.replaceAll( "[^\\p{L}\\p{N}.\\-_]", "_" );
    }
}
