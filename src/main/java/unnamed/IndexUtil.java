/*
 * Static, stateless helpers that read length-prefixed strings from .idx headers and test whether
 * two boxes overlap.
 */
package unnamed;

import ch.tormelia.io.BufferedRandomAccessFile;

import java.io.IOException;

/**
 * helpers for the binary .idx files.
 */
public class IndexUtil
{
   /**
    * reads a string of the .idx header: its length in bytes as an int (big-endian), then the
    * bytes in UTF-8.
    */
   public static String readString(BufferedRandomAccessFile f) throws IOException
   {
      int length = f.readInt();
      // A negative length makes the array allocation throw NegativeArraySizeException.
      byte[] b = new byte[length];
      f.readFully(b);
      return new String(b, "UTF-8");
   }

   /** true when the two boxes overlap or touch */
   public static boolean boxOverlap(double minx1, double miny1, double maxx1, double maxy1,
                                    double minx2, double miny2, double maxx2, double maxy2)
   {
      // Comparisons are strict, so boxes that only touch count as overlapping: maxx1 = 5 and minx2
      // = 5 give true.
      return !(maxx1 < minx2 || maxx2 < minx1 || maxy1 < miny2 || maxy2 < miny1);
   }
}
