/*
 * Funnels all server messages through one synchronized write. It goes to the host Logger once
 * setLogger has set one, and to standard output before that. Each line is indented by the shared
 * nestLevel and tagged with its kind. error and syserr also count toward getErrorCount, and the
 * Job variants copy the tagged text into the job's own log.
 */
package unnamed;

import ch.tormelia.appserver.util.Logger;

/**
 * Log writes the server's messages through the host's Logger, indented by the nesting level.
 */
public class Log
{
   private static Logger logger = null;
   private static int nestLevel = 0;
   private static int errorCount = 0;

   public static void setLogger(Logger l)
   {
      logger = l;
   }

   public static synchronized void incNestLevel()
   {
      nestLevel++;
   }

   public static synchronized void decNestLevel()
   {
      // Floors at zero, so an extra decrement cannot produce negative indentation.
      if (nestLevel > 0) nestLevel--;
   }

   /** number of errors (error and syserr) logged since the start */
   public static int getErrorCount()
   {
      return errorCount;
   }

   private static String indent(String text)
   {
      StringBuffer b = new StringBuffer();
      // Three spaces per level: at level 2, "ERROR: x" is written with six leading spaces.
      for (int i = 0; i < nestLevel; i++) b.append("   ");
      b.append(text);
      return b.toString();
   }

   private static synchronized void write(String line)
   {
      // Synchronized, so lines from different threads are not interleaved.
      if (logger == null) System.out.println(line);
      else logger.log(line);
   }

   public static void message(String text)
   {
      write(indent(text));
   }

   public static void warning(String text)
   {
      write(indent("WARNING: " + text));
   }

   public static void error(String text)
   {
      // Counted before writing. error(text, e) and error(text, Job) both route through here, so
      // each error counts once.
      errorCount++;
      write(indent("ERROR: " + text));
   }

   public static void error(String text, Exception e)
   {
      error(text + " " + e);
   }

   /** logs the error and appends it to the job's log too */
   public static void error(String text, Job j)
   {
      error(text);
      // The job's copy carries the tag but no indentation.
      if (j != null) j.appendToLog("ERROR: " + text);
   }

   public static void security(String text)
   {
      write(indent("SECURITY: " + text));
   }

   /** logs the security message and appends it to the job's log too */
   public static void security(String text, Job j)
   {
      security(text);
      if (j != null) j.appendToLog("SECURITY: " + text);
   }

   public static void syserr(String text)
   {
      errorCount++;
      write(indent("SYSERR: " + text));
   }

   public static void syserr(String text, Exception e)
   {
      syserr(text + " " + e);
   }

   /** logged only when the option DEBUG is ON */
   public static void debug(String text)
   {
      // Checked first, so ConfigDB is not consulted before the server app exists.
      if (GeoShopServer.app == null) return;
      if (!ConfigDB.getDebug().equals("ON")) return;
      write(indent("DEBUG: " + text));
   }
}
