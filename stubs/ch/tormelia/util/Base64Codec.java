/** Stand-in for the maker's library ch.tormelia.util (not the real one). */
package ch.tormelia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding, as HTTP basic authentication needs it.
 */
public class Base64Codec
{
   /**
    * Decodes Base64 text and returns the bytes as UTF-8 text.
    */
   public static String decode(String s)
   {
      return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
   }
}
