/** Stand-in for the maker's library ch.tormelia.io (not the real one). */
package ch.tormelia.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile (big-endian readInt, readDouble, seek, read, readFully, close); the buffer size
 * is accepted and not used.
 */
public class BufferedRandomAccessFile extends RandomAccessFile
{
   public BufferedRandomAccessFile(File file, String mode, int bufsize) throws IOException
   {
      super(file, mode);
   }
}
