/** Stand-in for the host application server's Logger (not the real one): timestamped lines to the console and a log file. */
package ch.tormelia.appserver.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Logger
{
   private String name;
   private String file;

   /** @param file log file the lines are appended to (null: console only) */
   public Logger(String name, String file)
   {
      this.name = name;
      this.file = file;
   }

   /** writes one timestamped line to the console and the log file. */
   public synchronized void log(String line)
   {
      String text = SysUtil.getDateAndTime() + " " + name + " " + line;
      System.out.println(text);
      if (file == null)
         return;
      try
      {
         FileOutputStream out = new FileOutputStream(file, true);
         try
         {
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException e)
      {
         System.err.println("unable to write log file " + file + ": " + e);
      }
   }
}
