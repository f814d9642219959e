/*
 * Writes ints, dates, strings and byte arrays to a buffered binary file with no type marks, so the
 * reader must make the same calls in the same order. Strings go through write as UTF-8 bytes.
 * close flushes the buffer, and until then the file may lack the last values.
 */
package valdetor.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes a sequential binary record file that SAMReader reads back. Each value may be null.
 */
public class SAMWriter
{
    DataOutputStream out;

    public SAMWriter( File file ) throws IOException
    {
        out=new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) );
    }

    public void writeString( String str ) throws IOException
    {
        write( str==null ? null : str.getBytes( StandardCharsets.UTF_8 ) );
    }

    public void writeInteger( int n ) throws IOException
    {
        out.writeInt( n );
    }

    public void writeDate( Date date ) throws IOException
    {
        // The flag comes first, so a null date costs one byte and the reader knows whether a long
        // follows.
        out.writeBoolean( date!=null );
        if( date!=null )
            out.writeLong( date.getTime() );
    }

    /**
     * The length, -1 for null, then the bytes.
     */
    public void write( byte[] bytes ) throws IOException
    {
        // The -1 lets the reader tell null apart from an empty array, which is written as length
        // 0.
        out.writeInt( bytes==null ? -1 : bytes.length );
        if( bytes!=null )
            out.write( bytes );
    }

    public void close() throws IOException
    {
        out.close();
    }
}
