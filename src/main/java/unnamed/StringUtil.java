/*
 * String helpers for comma-separated lists: splitting into a Vector, exact membership testing,
 * single substring replacement, and two pattern matchers. In both matchers an entry prefixed with
 * '-' excludes. Both walk the list in order and let the last matching entry decide, so later
 * entries override earlier ones.
 */
package unnamed;

import ch.tormelia.util.WildCardMatcher;

import java.util.Vector;

public class StringUtil
{
  /**
   * Splits on commas. Text after each comma is left-trimmed, but the first element and trailing
   * spaces before a comma are kept, so "a, b,c" gives [a, b, c]. An empty string gives an empty
   * Vector, and "a," gives just [a].
   */
  public static Vector toVector (String list) 
  {
    Vector result = new Vector(5);
    String value = "";
    while (list.compareTo("") != 0)
    {
      int i = list.indexOf(",");
      if (i == -1)
      {
        value = list;
        list = "";
      }  
      else
      {
        value = list.substring(0,i);
        list = list.substring(i+1).trim();
      }    
      result.addElement(value);
    } 
    return result;
  }   

  /**
   * Compares without trimming, so "b" is not found in "a, b" because the element is " b".
   */
  public static boolean isInStringList (String value, String list) 
  {
    String remaining = list;
    String elem = null;
    int index = -1;
    while (true)
    {
      index = remaining.indexOf(",");
      if (index < 0)
      {
        if (remaining.compareTo(value)==0)
          return true;
        return false;  
      }
      elem = remaining.substring(0,index);
      if (elem.compareTo(value)==0)
        return true;
      remaining = remaining.substring(index+1);
    }
  }
  
  /**
   * Replaces only the first occurrence; the input is returned unchanged when the substring is
   * absent.
   */
  public static String replace (String input, String substring, String replacement)
  {
    int index = input.indexOf(substring);
    if (index < 0)
      return input;
    String output = input.substring(0,index);
    output += replacement;
    output += input.substring(index+substring.length());
    return output;
  }
  
  // matches patterns, that do not contain '*'
  private static boolean matches (String fname, String patternText)
  {
    // Compares character by character over the pattern's length, with '?' matching any character.
    // This makes it a prefix match: "ab?" matches "abcdef". The name must be at least as long as
    // the pattern, which matchesRegex checks before calling.
    boolean m = true;
    String pattern = patternText;
    String p = null;
    if (pattern.startsWith("-"))
      p = pattern.substring(1);
    else
      p = pattern;    
    for (int j=0; j<p.length(); j++)
    {
       if (fname.charAt(j) != p.charAt(j) && p.charAt(j) != '?')
       {
         m = false;
         break;
       }
    }    
    return m;
  }
  
  public static boolean matchesRegex (String fname, String patternText)
  {
    Vector patternList = StringUtil.toVector(patternText);
    boolean matched = false;
    for (int i=0; i<patternList.size(); i++)
    {
      String pattern = (String)patternList.elementAt(i);
      String p = pattern;
      if (p.startsWith("-"))
        p = p.substring(1);
      // Skips patterns longer than the name, which also guards the charAt calls in matches.
      if (p.length() > fname.length())
        continue;  
      boolean m = true;
      if (pattern.indexOf('*') == -1)
        m = matches (fname, pattern);
      // pattern contains '*', check it now
      else
      {    
        String testPattern = pattern;
        if (testPattern.startsWith("-"))
          testPattern = testPattern.substring(1);
        // '?' becomes ".?" (zero or one character) and '*' becomes ".*?". Other characters keep
        // their regex meaning, and String.matches requires the whole name to match.
        m = fname.matches(testPattern.replace("?",".?").replace("*",".*?"));
      }
      // The last matching entry wins: with "*.itf,-tmp*", the name "tmp1.itf" ends up false.
      if (m)  
      {  
        if (pattern.startsWith("-"))
          matched = false;
        else
          matched = true;  
      }
    }
    return matched;      
  }
  
  /**
   * matches a wildcard pattern list (use "*" and "?" as jokers)
   */
  public static boolean matchesWithWildcards (String value, String patternText)
  {
    // A null value never matches, and a null pattern list matches everything.
    if (value == null)
      return false;
    if (patternText == null)
      return true;  
    Vector patterns = StringUtil.toVector(patternText);
    boolean matched = false;
    for (int i = 0; i < patterns.size(); i++)
    {
      String pattern = (String)patterns.elementAt(i);
      pattern = pattern.trim();
      if (pattern.length() > 0)
      {
        WildCardMatcher wc = new WildCardMatcher(pattern);
        if (wc.matches(value))
          matched = true;
        else if (wc.matches("-"+value))
          matched = false;
      }
    }
    return matched;
  }
}
