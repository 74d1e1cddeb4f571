/*
 * Static helpers for the process exit, shell commands and date formatting; exitStatus is the
 * shared state that setExitStatus writes and exit reads.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * system utilities: running commands, the exit status, date and time as text.
 */
public class SysUtil
{
   private static int exitStatus = 1;

   /** status for exit(); 1 until the server has started */
   public static void setExitStatus(int status)
   {
      exitStatus = status;
   }

   public static void exit()
   {
      System.exit(exitStatus);
   }

   /** runs the command line and logs its output; true when it exits with 0 */
   public static boolean execSync(String command)
   {
      return execSync(command, 0, true);
   }

   /**
    * runs the command line through /bin/sh and waits for it. True when it exits with 0 or with
    * success. The shell passes on only the low 8 bits of an exit status, so a success code above
    * 255 (ICS: 3501) also counts when the status equals its low 8 bits.
    * @param log true to log the command's output
    */
   public static boolean execSync(String command, int success, boolean log)
   {
      try
      {
         ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
         // stderr goes into the same stream, so the one reader below drains both and the child
         // cannot stall on a full error pipe.
         pb.redirectErrorStream(true);
         Process p = pb.start();
         // Closing stdin gives a command that reads input an immediate end of file instead of a
         // wait.
         p.getOutputStream().close();
         BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
         String line;
         while ((line = in.readLine()) != null)
         {
            if (log) Log.message(line);
         }
         in.close();
         // waitFor runs only after the output is read to its end, since the command can block
         // while its output pipe is full.
         int status = p.waitFor();
         // Example: success 3501 is 13*256+173, so a status of 173 also returns true; with success
         // 0, only status 0 does.
         if (status == 0 || status == success || status == (success & 0xff)) return true;
         if (log) Log.error("command exited with status " + status + ": " + command);
         return false;
      }
      catch (Exception e)
      {
         Log.error("unable to execute " + command, e);
         return false;
      }
   }

   public static String getDateAndTime()
   {
      return getDateAndTime(new Date());
   }

   /** date and time as dd.MM.yyyy HH:mm:ss */
   public static String getDateAndTime(Date d)
   {
      // A new SimpleDateFormat per call, as instances of that class must not be shared between
      // threads.
      return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d);
   }

   /** time of day as HH:mm:ss */
   public static String getTime()
   {
      return new SimpleDateFormat("HH:mm:ss").format(new Date());
   }
}
