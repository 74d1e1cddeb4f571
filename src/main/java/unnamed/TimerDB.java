/*
 * Loads timer definitions from the timer directory into the list that TimerQueue reads. Each file
 * is checked, given its name and an Integer interval, and skipped with an error when incomplete.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Timers are files <name>.tim in the timer directory, each a Hashtable in the serial format:
 * <pre>
 *    { "script" "the ICS script to run" "interval" 3600 }
 * </pre>
 * interval: seconds between two runs (Integer, or a String holding the number).
 */
public class TimerDB
{
   /**
    * Within this class only replaced as a whole by initialize.
    */
   private static Vector timers = new Vector(5);

   public static void initialize()
   {
      Log.message("initializing TimerDB ...");
      Log.incNestLevel();
      Vector loaded = new Vector(5);
      String[] files = new File(ConfigDB.getTimerDir()).list();
      if (files == null) Log.error("directory " + ConfigDB.getTimerDir() + " not found");
      else
      {
         for (int i = 0; i < files.length; i++)
         {
            if (!files[i].endsWith(".tim")) continue;
            String name = files[i].substring(0, files[i].length() - 4);
            Object o = SerialInputStream.loadObject(ConfigDB.getTimerDir() + "/" + files[i]);
            if (!(o instanceof Hashtable))
            {
               Log.error("timer " + name + " not loaded.");
               continue;
            }
            Hashtable t = (Hashtable)o;
            int interval;
            try
            {
               // Both 3600 and " 3600 " give 3600; a missing key becomes the text null, fails to
               // parse and gives 0.
               interval = Integer.parseInt(("" + t.get("interval")).trim());
            }
            catch (NumberFormatException e)
            {
               interval = 0;
            }
            if (!(t.get("script") instanceof String) || interval <= 0)
            {
               Log.error("timer " + name + " needs a script and an interval > 0, not loaded.");
               continue;
            }
            t.put("name", name);
            // Stored back as an Integer so TimerQueue can cast it without parsing.
            t.put("interval", new Integer(interval));
            loaded.addElement(t);
            Log.message("timer " + name + " loaded: " + t.get("script") + " every " + interval + " s.");
         }
      }
      // The new list replaces the old one only when complete, so getTimers never returns a
      // half-filled list.
      timers = loaded;
      Log.decNestLevel();
   }

   /** the loaded timers: Hashtables with name, script and interval (Integer seconds) */
   public static Vector getTimers()
   {
      return timers;
   }
}
