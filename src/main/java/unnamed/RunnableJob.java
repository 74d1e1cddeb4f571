/*
 * Wraps one Job as the Runnable that a ThreadPool worker creates for it, and keeps the shared set
 * of jobs that callers wait on.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs one dispatched job on a thread of the ThreadPool: creates its log, executes it, closes
 * the log, gives back its ICS servers and sets the end state: 4 (finished, removed by the
 * dispatcher) on success, 1 (stopped) on failure. A job whose state was changed meanwhile (stop,
 * shutdown) keeps that state.
 * A job that a caller waits on (JobQueue.waitJob, registered with addWaiter) keeps state 3 on
 * success, so the dispatcher does not delete its files before the caller has read its output
 * and set state 4 itself; the caller is then woken up.
 */
public class RunnableJob implements Runnable
{
   /**
    * Static and shared by all pool threads, so addWaiter and removeWaiter lock it.
    */
   private static Vector waited = new Vector(10);

   private Job job;

   public RunnableJob(Job job)
   {
      this.job = job;
   }

   /** marks the job as waited on; call before the job is added to the queue */
   public static void addWaiter(Job j)
   {
      synchronized (waited)
      {
         waited.addElement(j);
      }
   }

   private static boolean removeWaiter(Job j)
   {
      synchronized (waited)
      {
         return waited.removeElement(j);
      }
   }

   public void run()
   {
      int status;
      Log.message("executing job " + job.getId() + ": " + job.getInfo());
      job.createLog();
      try
      {
         status = job.execute();
      }
      catch (Exception e)
      {
         Log.error("job " + job.getId() + " aborted", e);
         status = -1;
      }
      job.closeLog();
      // The ICS servers are given back on every outcome, also after an exception, before the state
      // is set.
      ICSServerDB.revokeServersFrom(job);

      // The job is removed from waited whatever its state, so the list keeps no finished job.
      boolean isWaited = removeWaiter(job);
      if (job.getState() == 3)
      {
         if (status != 0) job.setState(1);
         else if (!isWaited) job.setState(4);
      }
      if (status == 0) Log.message("job " + job.getId() + " done.");
      else Log.error("job " + job.getId() + " failed, see " + job.getLogFile());
      // wakeup comes after the final state and the log, so a woken caller sees both.
      job.wakeup();
   }
}
