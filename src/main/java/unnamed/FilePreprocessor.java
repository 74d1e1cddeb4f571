/*
 * Fills text templates. process and processHTML read the whole template as UTF-8, pass it to
 * replace with or without HTML escaping, and write the result as UTF-8 to the output path. Any
 * read or write failure is logged and swallowed, so callers get no exception.
 */
package unnamed;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * writes a template file with each %name% replaced by the value of name.
 */
public class FilePreprocessor
{
   /**
    * Copies template to output, replacing each %name% whose value in values is a String by that
    * value. Other %...% text (unknown names, values of other types) stays as it is. Inserted
    * values are not scanned again.
    */
   public static void process(String template, String output, Hashtable values)
   {
      write(template, output, values, false);
   }

   /** as process, with the values escaped for HTML (&amp; &lt; &gt; &quot;) */
   public static void processHTML(String template, String output, Hashtable values)
   {
      write(template, output, values, true);
   }

   private static void write(String template, String output, Hashtable values, boolean html)
   {
      try
      {
         String text = new String(Files.readAllBytes(Paths.get(template)), StandardCharsets.UTF_8);
         // The whole file is held in memory as one String before any replacement.
         String result = replace(text, values, html);
         FileOutputStream out = new FileOutputStream(output);
         out.write(result.getBytes(StandardCharsets.UTF_8));
         out.close();
      }
      catch (Exception e)
      {
         Log.error("unable to process template " + template + " into " + output, e);
      }
   }

   /**
    * Scans pairs of % signs. For "50% %x%" with x = "1", it first tries the name " " between
    * positions 2 and 4, which is not found. It keeps "50%" and restarts at the space, then finds
    * %x% and returns "50% 1".
    */
   static String replace(String text, Hashtable values, boolean html)
   {
      StringBuffer b = new StringBuffer(text.length());
      int pos = 0;
      while (true)
      {
         int start = text.indexOf('%', pos);
         if (start < 0) break;
         int end = text.indexOf('%', start + 1);
         // A lone % with no closing partner is copied through by the final append.
         if (end < 0) break;
         Object value = values.get(text.substring(start + 1, end));
         if (value instanceof String)
         {
            b.append(text, pos, start);
            b.append(html ? escapeHTML((String)value) : (String)value);
            // Scanning resumes after the closing %, so an inserted value is never looked at again.
            pos = end + 1;
         }
         else
         {
            // not a placeholder: keep the first %, the second may open one
            b.append(text, pos, start + 1);
            pos = start + 1;
         }
      }
      b.append(text.substring(pos));
      return b.toString();
   }

   private static String escapeHTML(String s)
   {
      StringBuffer b = new StringBuffer(s.length());
      // Each character is examined once, so entities produced here are never escaped a second
      // time.
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         if (c == '&') b.append("&amp;");
         else if (c == '<') b.append("&lt;");
         else if (c == '>') b.append("&gt;");
         else if (c == '"') b.append("&quot;");
         else b.append(c);
      }
      return b.toString();
   }
}
