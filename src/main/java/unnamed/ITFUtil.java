/*
 * Parses INTERLIS 1 transfer files line by line. getModel scans the file as plain text for the
 * MODL line. open wraps a file in ITFInputStream, whose next and pushed fields carry lookahead
 * between calls, so readObject must only be given streams from open. readLine joins CONT lines and
 * keeps the first line that follows in next. readObject turns each joined line into a Hashtable
 * and gathers the geometry lines after an OBJE, pushing back the line that ends them.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * reads INTERLIS 1 transfer files (.itf): a line starts with its label (MODL, TOPI, TABL, OBJE,
 * STPT, LIPT, ARCP, ELIN, ETAB, ...); a CONT line continues the line before it.
 */
public class ITFUtil
{
   /**
    * an open transfer file: remembers the current table, the raw line read ahead (next) and a
    * whole line put back (pushed).
    */
   private static class ITFInputStream extends FileInputStream
   {
      /**
       * Set by each TABL line and reported on every following object until the next TABL.
       */
      String table = null;
      /**
       * One raw line already read while looking for CONT lines; it has not been joined yet.
       */
      String next = null;
      /**
       * A line already joined by readLine and handed back by readObject; the next read returns it
       * as is.
       */
      String pushed = null;

      ITFInputStream(String file) throws IOException
      {
         super(file);
      }
   }

   /** the name on the MODL line, "" when there is none or the file can't be read */
   public static String getModel(String file)
   {
      FileInputStream f = TextFile.open(file);
      if (f == null)
      {
         Log.error("unable to read " + file);
         return "";
      }
      try
      {
         while (true)
         {
            String line = TextFile.readln(f);
            if (line == null) break;
            line = line.trim();
            // "MODL M1" gives "M1"; a tab may also follow the label. The first MODL line wins.
            if (line.startsWith("MODL ") || line.startsWith("MODL\t")) return line.substring(5).trim();
         }
      }
      catch (Exception e)
      {
         Log.error("unable to read " + file, e);
      }
      finally
      {
         // Runs in finally, so the file is also closed after the early return with the model.
         TextFile.close(f);
      }
      Log.error("no model found in " + file);
      return "";
   }

   /** opens a transfer file for readObject, null when it can't be read */
   public static FileInputStream open(String file)
   {
      try
      {
         return new ITFInputStream(file);
      }
      catch (Exception e)
      {
         Log.error("unable to open " + file);
         // The caller must check for null before passing the result to readObject.
         return null;
      }
   }

   public static void close(FileInputStream f)
   {
      try
      {
         f.close();
      }
      catch (Exception e)
      {
      }
   }

   private static String readLine(ITFInputStream f)
   {
      String line;
      if (f.pushed != null)
      {
         line = f.pushed;
         f.pushed = null;
         return line;
      }
      if (f.next != null)
      {
         line = f.next;
         f.next = null;
      }
      else line = TextFile.readln(f);
      if (line == null) return null;
      // CONT lines continue this line
      while (true)
      {
         // The end of a line is only known by reading the line after it, hence the lookahead kept
         // in next.
         String cont = TextFile.readln(f);
         if (cont == null) break;
         if (cont.startsWith("CONT"))
         {
            // the text after "CONT " goes on where the line before ended
            line = line + (cont.length() > 5 ? cont.substring(5) : "");
            continue;
         }
         f.next = cont;
         break;
      }
      return line;
   }

   private static boolean isGeometry(String label)
   {
      return label.equals("STPT") || label.equals("LIPT") || label.equals("ARCP") || label.equals("ELIN");
   }

   /**
    * reads the next line or object: a Hashtable with LABEL (the line's first word), TABLE (the
    * table of the last TABL line, missing before the first) and VALUES (a Vector of the other
    * words). The geometry lines that follow an OBJE line (STPT, LIPT, ARCP up to ELIN) are added
    * to its VALUES as one String, the lines joined with newlines. Empty lines are skipped.
    * @return null at the end of the file
    */
   public static Hashtable readObject(FileInputStream fin)
   {
      // Streams not created by open make this cast throw ClassCastException.
      ITFInputStream f = (ITFInputStream)fin;
      while (true)
      {
         String line = readLine(f);
         if (line == null) return null;
         StringTokenizer st = new StringTokenizer(line);
         // Blank lines give no token and are skipped.
         if (!st.hasMoreTokens()) continue;
         String label = st.nextToken();
         Vector values = new Vector(10);
         while (st.hasMoreTokens()) values.addElement(st.nextToken());
         // A TABL line without a name leaves the current table unchanged.
         if (label.equals("TABL") && values.size() > 0) f.table = (String)values.elementAt(0);
         if (label.equals("OBJE"))
         {
            StringBuffer geometry = null;
            while (true)
            {
               String g = readLine(f);
               if (g == null) break;
               String gl = g.trim();
               // Lines shorter than four characters are compared whole.
               String glabel = gl.length() >= 4 ? gl.substring(0, 4) : gl;
               if (!isGeometry(glabel))
               {
                  // The first non-geometry line is returned by the next readObject call.
                  f.pushed = g;
                  break;
               }
               if (geometry == null) geometry = new StringBuffer(gl);
               else geometry.append("\n").append(gl);
               // ELIN closes the geometry; lines after it belong to the next object, even if they
               // are geometry lines.
               if (glabel.equals("ELIN")) break;
            }
            // An OBJE with no geometry lines gets no extra value.
            if (geometry != null) values.addElement(geometry.toString());
         }
         Hashtable o = new Hashtable(3);
         o.put("LABEL", label);
         if (f.table != null) o.put("TABLE", f.table);
         o.put("VALUES", values);
         return o;
      }
   }
}
