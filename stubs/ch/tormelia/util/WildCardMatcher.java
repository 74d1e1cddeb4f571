/** Stand-in for the maker's library ch.tormelia.util (not the real one). */
package ch.tormelia.util;

/**
 * Matches a whole text against a pattern in which "*" stands for any run of characters (also
 * none) and "?" for exactly one character.
 */
public class WildCardMatcher
{
   private String pattern;

   public WildCardMatcher(String pattern)
   {
      this.pattern = pattern;
   }

   public boolean matches(String text)
   {
      if (text == null) return false;
      int p = 0, t = 0;
      int star = -1, mark = 0;
      while (t < text.length())
      {
         if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t)))
         {
            p++;
            t++;
         }
         else if (p < pattern.length() && pattern.charAt(p) == '*')
         {
            star = p++;
            mark = t;
         }
         else if (star >= 0)
         {
            p = star + 1;
            t = ++mark;
         }
         else
            return false;
      }
      while (p < pattern.length() && pattern.charAt(p) == '*') p++;
      return p == pattern.length();
   }
}
