/*
 * Static registry of jobs plus a background dispatcher. initialize reloads the stored jobs from
 * the job directory and resets the monitor values. enable creates a pool of 20 RunnableJob workers
 * and starts a thread that calls dispatch every 500 ms. Each pass publishes memory, disk and OS
 * figures, starts the first waiting job that ICSServerDB grants servers to, and removes jobs in
 * state 4. shutdown interrupts the dispatcher and puts running jobs back into the waiting state.
 * initialize must run before the other methods, since it creates the job list and the id counter.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * JobQueue implementation
 *
 */
public class JobQueue implements Runnable
{
   /**
    * Only the starting capacity of the vector; it grows as needed.
    */
   private final static int INITIAL_QUEUE_SIZE=10;

   private static String       jobDir;
   private static Vector       jobs;
   /**
    * The last id handed out, kept in the lastjob file.
    */
   private static Integer      nextId;
   /**
    * These four counters are mirrored to the monitor by their setters.
    */
   private static int          jobCount;
   private static int          waitCount;
   private static int          stopCount;
   private static int          executeCount;

   /**
    * The dispatcher thread; null means the queue is disabled.
    */
   private static Thread jq=null;

   private static ThreadPool tp=null;

   public static int getJobCount()
   {
      return jobCount;
   }

   public static void setJobCount(int count)
   {
      jobCount=count;
      GeoShopServer.app.setMonitorValue("finished_jobs",""+count);
   }

   public static int getExecutingCount()
   {
      return executeCount;
   }

   public static void setExecuteCount(int count)
   {
      executeCount=count;
      GeoShopServer.app.setMonitorValue("executing_jobs",""+count);
   }

   public static int getWaitCount()
   {
      return waitCount;
   }

   public static void setWaitCount(int count)
   {
      waitCount=count;
      GeoShopServer.app.setMonitorValue("waiting_jobs",""+count);
   }

   public static int getStoppedCount()
   {
      return stopCount;
   }

   public static void setStopCount(int count)
   {
      stopCount=count;
      GeoShopServer.app.setMonitorValue("stopped_jobs",""+count);
   }

   /**
    * A missing or unreadable lastjob file gives 0, so the first job gets id 1.
    */
   private static void loadLastJobId()
   {
      if (FileUtil.fileExists(jobDir+"/lastjob"))
      {
         nextId = (Integer)SerialInputStream.loadObject(jobDir+"/lastjob");
         if (nextId==null) nextId = new Integer(0);
      }
      else nextId = new Integer(0);
   }

   public synchronized static int getNextId()
   {
      // Saved before returning, so ids after a restart continue from the stored value.
      nextId = new Integer(nextId.intValue()+1);
      SerialOutputStream.saveObject(jobDir+"/lastjob",nextId);
      return nextId;
   }

   /**
    * The last osinfo output, with keys prefixed by "os_".
    */
   private static Map osinfo = new Map(10);
   private static int os_info_count = 0;
   public static void setOsInfo(boolean cache)
   {
      try
      {
         String tag;
         String value;
         Process p;

         // Counted even while monitoring is off.
         os_info_count++;
         if (!GeoShopServer.app.getOptionNVL("AppServer","MONITOR","OFF").equals("ON")) return;
         // update every 1 min (every 120 * 500 ms)
         if (cache && (os_info_count%120)!=1)
         {
            Enumeration e=osinfo.keys();
            while (e.hasMoreElements())
            {
               tag=(String)e.nextElement();
               value=(String)osinfo.get(tag);
               GeoShopServer.app.setMonitorValue(tag,value);
            }
            return;
         }
         p=Runtime.getRuntime().exec(ConfigDB.getBinDir()+"/osinfo.exe all");
         if (p==null) return;

         BufferedInputStream bi=new BufferedInputStream(p.getInputStream());
         while (true)
         {
            String buffer=TextFile.readln(bi);
            // The end of the output also ends the process.
            if (buffer==null) {p.destroy(); return;}
            tag=buffer.substring(0,buffer.indexOf(" "));
            value=buffer.substring(buffer.indexOf(" ")+1);
            osinfo.put("os_"+tag,value);
            GeoShopServer.app.setMonitorValue("os_"+tag,value);
         }
      }
      catch (Exception e)
      {
         Log.error(e.toString());
      }
   }

   private double mb(long bytes)
   {
      // Rounds to one decimal place: 1,600,000 bytes is about 1.526 MB, 15.26 + 0.5 truncates to
      // 15, giving 1.5.
      return (int)(bytes/1024.0/1024.0*10.0+0.5)/10.0;
   }

   /**
    * At most one job is started per pass. After a start the loop stops early and the counters keep
    * their previous values until a later pass completes.
    */
   private synchronized void dispatch()
   {
      try
      {
         Job j;
         int execute=0;
         int wait=0;
         int stop=0;
         boolean breaked=false;

         // performance
         GeoShopServer.app.setMonitorValue("errors",""+Log.getErrorCount());
         GeoShopServer.app.setMonitorValue("pending_imagerequests",""+GeoShopServer.imageRequests);
         GeoShopServer.app.setMonitorValue("used_memory",""+mb(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
         GeoShopServer.app.setMonitorValue("maxused_memory",""+mb(GeoShopServer.maxMemory));
         GeoShopServer.app.setMonitorValue("free_memory",""+mb(Runtime.getRuntime().freeMemory()));
         GeoShopServer.app.setMonitorValue("total_memory",""+mb(Runtime.getRuntime().totalMemory()));
         GeoShopServer.app.setMonitorValue("free_diskspace",""+(int)(new File(ConfigDB.getDataDir()).getUsableSpace()/1024/1024));
         GeoShopServer.app.setMonitorValue("processors",""+Runtime.getRuntime().availableProcessors());
         setOsInfo(true);

         for (int i=0;i<jobs.size();i++)
         {
            j=(Job)jobs.elementAt(i);
            if (j.getState()==2)
            {
               wait++;
               // If no servers are granted, the scan goes on and a later waiting job may still
               // start.
               if (ICSServerDB.grantServersTo(j))
               {
                  j.setState(3);
                  tp.doWork(j);
                  breaked=true;
                  break;
               }
            }
            else if (j.getState()==3) execute++;
            else if (j.getState()==1) stop++;
            else if (j.getState()==4) if(deleteJob(j.getId())) {setJobCount(getJobCount()+1); i--;}
         }
         if (!breaked)
         {
            setExecuteCount(execute);
            setStopCount(stop);
            setWaitCount(wait);
         }
      }
      catch (Exception e)
      {
         Log.error("JobQueue exception",e);
      }
   }

   public void run()
   {
      // An interrupt during the sleep ends the loop, which is how shutdown stops the thread.
      while (true)
      {
         dispatch();
         try {Thread.sleep(500);} // 0.5 sec.
         catch (InterruptedException e) {break;}
         catch (Exception e) {Log.error("unexpected exception in dispatch loop",e);}
      }
   }

   public static void initialize()
   {
      Job j;
      String [] files;
      File f;

      Log.message("initializing JobQueue ...");
      Log.incNestLevel();

      jobDir=ConfigDB.getJobDir();
      jobs=new Vector(INITIAL_QUEUE_SIZE);
      loadLastJobId();

      setExecuteCount(0);
      setWaitCount(0);
      setStopCount(0);
      setJobCount(0);
      GeoShopServer.app.setMonitorValue("errors","0");
      GeoShopServer.app.setMonitorValue("pending_imagerequests","0");
      GeoShopServer.app.setMonitorValue("used_memory","0");
      GeoShopServer.app.setMonitorValue("maxused_memory","0");
      GeoShopServer.app.setMonitorValue("free_memory","0");
      GeoShopServer.app.setMonitorValue("total_memory","0");
      GeoShopServer.app.setMonitorValue("free_diskspace","0");
      GeoShopServer.app.setMonitorValue("processors","0");
      setOsInfo(true);

      f=new File(jobDir);
      files=f.list();
      if (files==null)
      {
         Log.error("directory "+jobDir+" not found");
         return;
      }
      // Every entry except lastjob is read as a job id.
      for (int i=0;i<files.length;i++)
      {
         if (files[i].compareTo("lastjob")==0) continue;
         j=Job.load(Integer.parseInt(files[i]));
         if (j==null) Log.error("job "+files[i]+" not loaded.");
         else
         {
            // A job found executing at startup has no worker, so it is set to 1, which saves it
            // and runs the state script.
            if (j.getState()==3)
            {
               j.setState(1);
               Log.syserr("job "+j.getId()+" has been stopped at server startup");
            }
            jobs.addElement(j);
            Log.message("job "+files[i]+" loaded.");
         }
      }
      Log.decNestLevel();
   }

   public static void enable()
   {
      try
      {
         // The pool is created only once and reused after a later enable.
         if (tp==null) tp=new ThreadPool(20,Class.forName("unnamed.RunnableJob"));
      }
      catch (Exception e)
      {
         Log.error("class RunnableJob not found.");
         SysUtil.exit();
      }
      // Each enable starts a new dispatcher thread.
      jq=new Thread(new JobQueue());
      jq.start();
      ConfigDB.setOption("JOBQUEUE","ON");
      Log.message("JobQueue enabled.");
   }

   public static void shutdown()
   {
      if (jq!=null) jq.interrupt();
      jq=null;

      // put running jobs back into the waiting state
      for (int i=0;i<jobs.size();i++)
      {
         Job j=(Job)jobs.elementAt(i);
         if (j.getState()==3)
         {
            // Set to 2 so the next dispatcher can grant servers and start it again.
            j.stop();
            j.setState(2);
         }
      }
   }

   public static void disable()
   {
      shutdown();
      ConfigDB.setOption("JOBQUEUE","OFF");
      Log.message("JobQueue disabled.");
   }

   public synchronized static int addJob(Job j)
   {
      // State 2 makes the job eligible on the next dispatch pass; mkdir leaves an existing
      // directory as it is. The result is always 0.
      j.setState(2);
      // create temp dir
      File f=new File(j.getTempDir());
      f.mkdir();
      jobs.addElement(j);
      Log.message("adding job "+j.getId()+": "+j.getInfo());
      return 0;
   }

   public static int waitJob(Job j)
   {
      try
      {
         // Blocks until wakeup is called on this job. A final state of 1 returns 1, and any other
         // state returns 0. The job's lock is held until sleep waits, so a job that ends at once
         // cannot wake the caller before it sleeps.
         synchronized (j)
         {
            RunnableJob.addWaiter(j);
            addJob(j);
            j.sleep();
         }
         if (j.getState()!=1) return 0;
         else return 1;
      }
      catch (Exception e)
      {
         // An exception is reported as 1, the same as a stopped job.
         Log.error("waitJob:",e);
         return 1;
      }
   }

   /**
    * Returns false for an unknown id, for a running job, and when its files cannot be deleted; in
    * the last two cases the job stays listed.
    */
   public synchronized static boolean deleteJob(int id)
   {
      Job j;
      for (int i=0;i<jobs.size();i++)
      {
         j=(Job)jobs.elementAt(i);
         if (j.getId()==id)
         {
            // job still running -> should stop job
            if (j.getState()==3) return false;
            else if (j.deleteFiles())
            {
               jobs.removeElementAt(i);
               return true;
            }
            else return false;
         }
      }
      return false;
   }

   public synchronized static Job getJob(int id)
   {
      for (int i=0;i<jobs.size();i++)
      {
         Job j=(Job)jobs.elementAt(i);
         if (j.getId()==id) return j;
      }
      return null;
   }

   public synchronized static Vector getJobs()
   {
      // Returns the shared vector itself; later access by the caller is outside this lock.
      return jobs;
   }

   public static boolean isEnabled()
   {
      return jq!=null;
   }
}
