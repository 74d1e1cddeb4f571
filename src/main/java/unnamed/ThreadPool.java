/*
 * Workers loop on nextJob, which blocks on the pool's monitor until doWork adds a job; jobs are
 * taken first in, first out.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * A fixed number of threads that run the jobs handed to doWork. Each job is run by a new
 * instance of the runner class, a Runnable whose constructor takes the Job. When all threads
 * are busy, doWork queues the job and returns; the next free thread takes it.
 */
public class ThreadPool
{
   private Vector pending = new Vector(10);
   private Constructor runner;

   public ThreadPool(int size, Class runnerClass) throws Exception
   {
      // Looking up the (Job) constructor here makes a runner class without one fail at
      // construction, before any thread starts.
      runner = runnerClass.getConstructor(new Class[] {Job.class});
      for (int i = 0; i < size; i++)
      {
         Thread t = new Thread(new Worker(), "ThreadPool-" + (i + 1));
         // Daemon threads do not keep the JVM running at exit.
         t.setDaemon(true);
         t.start();
      }
   }

   public synchronized void doWork(Job j)
   {
      pending.addElement(j);
      notify();
   }

   private synchronized Job nextJob() throws InterruptedException
   {
      while (pending.size() == 0) wait();
      Job j = (Job)pending.elementAt(0);
      pending.removeElementAt(0);
      return j;
   }

   private class Worker implements Runnable
   {
      public void run()
      {
         while (true)
         {
            Job j;
            try
            {
               j = nextJob();
            }
            catch (InterruptedException e)
            {
               // An interrupt while waiting ends this worker; no job has been taken at that point.
               return;
            }
            try
            {
               ((Runnable)runner.newInstance(new Object[] {j})).run();
            }
            catch (Exception e)
            {
               // A failing job is logged and the worker goes on to the next one.
               Log.error("unable to run job " + j.getId(), e);
            }
         }
      }
   }
}
