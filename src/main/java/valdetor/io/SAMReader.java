/*
 * Reads values from a buffered binary file in the layout SAMWriter uses: an int as four bytes, a
 * date as a flag and then epoch millis, and bytes or UTF-8 text as a length and then the bytes.
 * Nothing in the file marks a value's type, so calls must repeat the writer's order exactly.
 */
package valdetor.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Reads back what SAMWriter wrote, in the same order.
 */
public class SAMReader
{
    DataInputStream in;

    public SAMReader( File file ) throws IOException
    {
        in=new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
    }

    public String readString() throws IOException
    {
        byte[] bytes=readBytes();
        return bytes==null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    public int readInteger() throws IOException
    {
        return in.readInt();
    }

    public Date readDate() throws IOException
    {
        return in.readBoolean() ? new Date( in.readLong() ) : null;
    }

    public byte[] readBytes() throws IOException
    {
        int nLength=in.readInt();
        // A negative length stands for null. Otherwise readFully reads exactly nLength bytes, or
        // throws EOFException if the file ends first.
        if( nLength<0 )
            return null;
        byte[] bytes=new byte[nLength];
        in.readFully( bytes );
        return bytes;
    }

    public void close() throws IOException
    {
        in.close();
    }
}
