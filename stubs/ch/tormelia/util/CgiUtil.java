/** Stand-in for the maker's library ch.tormelia.util (not the real one). */
package ch.tormelia.util;

import java.nio.charset.StandardCharsets;

/**
 * Makes a link safe inside a URL.
 */
public class CgiUtil
{
   private static final String KEEP = ":/?#[]@!$&'()*+,;=-._~";
   private static final String HEX = "0123456789ABCDEF";

   /**
    * Keeps letters, digits, the scheme, host, path and query separators and existing %XX escapes;
    * every other character (blanks, quotes, non-ASCII ...) is percent-encoded as UTF-8 bytes.
    */
   public static String encodeURL(String url)
   {
      if (url == null) return null;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < url.length(); i++)
      {
         char c = url.charAt(i);
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0)
            sb.append(c);
         else if (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2)))
            sb.append(c);
         else
         {
            int end = i + 1;
            if (Character.isHighSurrogate(c) && end < url.length()) end++;
            byte[] b = url.substring(i, end).getBytes(StandardCharsets.UTF_8);
            for (int j = 0; j < b.length; j++)
            {
               sb.append('%');
               sb.append(HEX.charAt((b[j] >> 4) & 0xf));
               sb.append(HEX.charAt(b[j] & 0xf));
            }
            i = end - 1;
         }
      }
      return sb.toString();
   }

   private static boolean isHex(char c)
   {
      return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
   }
}
