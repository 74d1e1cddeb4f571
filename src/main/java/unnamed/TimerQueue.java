/*
 * Runs each timer as an ICS run of its script, with one log file per timer name. The thread keeps
 * a due time per timer and checks them all once a second.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A background thread that runs each timer's ICS script every interval seconds, the first time
 * one interval after enable.
 */
public class TimerQueue implements Runnable
{
   private static Thread timer = null;

   private static void runTimer(Hashtable t)
   {
      String name = (String)t.get("name");
      String script = (String)t.get("script");
      String logfile = ConfigDB.getServerLogDir() + "/timer_" + name + ".log";
      ICS ics = new ICS();
      ics.setOpt("geoshop", "");
      ics.setOpt("script", script);
      ics.setOpt("log", logfile);
      if (ics.run()) Log.message("timer " + name + " done.");
      else Log.error("timer " + name + " aborted by error, see logfile " + logfile + " for details");
   }

   public void run()
   {
      // The list is read once when the thread starts; timers that TimerDB.initialize loads later
      // are not seen.
      Vector timers = TimerDB.getTimers();
      long[] due = new long[timers.size()];
      long now = System.currentTimeMillis();
      for (int i = 0; i < due.length; i++)
         due[i] = now + ((Integer)((Hashtable)timers.elementAt(i)).get("interval")).intValue() * 1000L;
      while (true)
      {
         try
         {
            for (int i = 0; i < due.length; i++)
            {
               if (System.currentTimeMillis() < due[i]) continue;
               Hashtable t = (Hashtable)timers.elementAt(i);
               try
               {
                  runTimer(t);
               }
               catch (Exception e)
               {
                  Log.error("timer " + t.get("name") + " exception", e);
               }
               // The next due time counts from the end of the run, so a run longer than its
               // interval is not repeated at once.
               due[i] = System.currentTimeMillis() + ((Integer)t.get("interval")).intValue() * 1000L;
            }
            // Polling each second means a run may start up to about a second late.
            Thread.sleep(1000);
         }
         catch (InterruptedException ie)
         {
            return;
         }
      }
   }

   public static void enable()
   {
      timer = new Thread(new TimerQueue());
      timer.start();
      ConfigDB.setOption("TIMERQUEUE", "ON");
      Log.message("TimerQueue enabled.");
   }
}
