/** Stand-in for the maker's library ch.tormelia.util (not the real one). */
package ch.tormelia.util;

import java.util.Hashtable;

/**
 * A Hashtable; the serial format reads every { } back as one.
 */
public class Map extends Hashtable
{
   public Map()
   {
      super();
   }

   public Map(int size)
   {
      super(size);
   }
}
