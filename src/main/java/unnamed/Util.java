/*
 * Copies entries from one Hashtable into another.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * small helpers for Hashtables.
 */
public class Util
{
   /** puts every entry of source into target; a null source changes nothing */
   public static void mergeHashtables(Hashtable target, Hashtable source)
   {
      if (source == null) return;
      Enumeration e = source.keys();
      while (e.hasMoreElements())
      {
         Object key = e.nextElement();
         // An existing key is overwritten, so over repeated merges the last source wins for that
         // key.
         target.put(key, source.get(key));
      }
   }
}
