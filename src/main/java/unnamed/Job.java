/*
 * Abstract base for queued jobs: it holds the id, state, info, message, temp directory, required
 * services, user and input size, and subclasses add execute(), stop() and their own fields. Each
 * change made through setState, setInfo or setMessage writes the job to a file in the job
 * directory named by its id. writeTo emits the base fields and then calls jobWriteTo, and readFrom
 * reads them back and then hands over to jobReadFrom, so both sides keep the same order. After
 * every state change an optional ON_JOB_STATE script runs. createLog and closeLog frame a per-job
 * log file and time the run between them.
 */
package unnamed;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * default Job class to be subclassed
 *
 */
public abstract class Job implements Serial
{
   /**
    * The thread in load(). On it save() does nothing, so a job is not written back to disk while
    * load() is still reading it.
    */
   private static Thread inLoad = null;

   /**
    * Names both the job file and the temp directory; an id of -1 is never saved.
    */
   private int          id;
   private String       info;
   private String       description;
   private String      message;
   /**
    * JobQueue treats 1 as stopped, 2 as waiting, 3 as executing and 4 as ready for removal.
    */
   private int         state;
   private String      tempDir;
   /**
    * Set by createLog; closeLog and onJobState measure elapsed seconds from it.
    */
   private long        startTime;
   private Hashtable   services = null;/* names of the services required by a job */
   private String      user = null;
   private String      user_base = null;
   private String      logCopy = null;
   protected long      inputsize = 0;

   public abstract int execute();

   public abstract void stop();

   public void setId(int id) {this.id=id;}
   public void setTempDir(String tempDir) {this.tempDir=tempDir;}
   public void setLogCopy(String logCopy) {this.logCopy=logCopy;}
   public String getTempDir() {return tempDir;}

   /**
    * A null name is ignored, and a repeated name only replaces its own key, so each service is
    * listed once with an empty value.
    */
   public void setService(String service)
   {
      if (service==null) return;
      if (services==null) services=new Map(5);
      services.put(service,"");
   }

   public Hashtable getServices()
   {
      return services;
   }

   public void stopAllServices()
   {
      String service;
      Enumeration e=services.keys();
      while (e.hasMoreElements())
      {
         service=(String)e.nextElement();
         try
         {
            // Exceptions are ignored so that one server that cannot be reached does not stop the
            // kill requests to the rest.
            // the keys are the service names, the values the servers granted for them
            new ClientSession(GeoShopServer.app.getServerURLByName((String)services.get(service))).killService(service);
         }
         catch (Exception e1) {}
      }
   }

   public boolean hasServices(String service)
   {
      // Any stored key counts, since the empty string set by setService is not null.
      return (services.get(service)==null)?false:true;
   }

   public long getInputSize()
   {
      return inputsize;
   }

   public void moveToTempDir(String dir,String fname,String fname2)
   {
      FileUtil.renameFTP(dir+"/"+fname,getTempDir()+"/"+fname2);
   }

   /**
    * Does nothing unless the ON_JOB_STATE option is set, and then passes the job's fields to the
    * script as options. The elapsed time is in whole seconds, so a start 90,500 ms ago gives 90.
    * Every job writes to the same onjobstate.log in the common temp directory.
    */
   private void onJobState()
   {
      String script=ConfigDB.getOption("ON_JOB_STATE");

      if (script==null) return;

      ICS ics=new ICS();
      ics.setOpt("geoshop","");
      ics.setOpt("script",script);
      ics.setOpt("jobid",""+getId());
      ics.setOpt("kind",this.getClass().getName());
      ics.setOpt("state",""+getState());
      ics.setOpt("user",getUser());
      ics.setOpt("info",""+getInfo());
      ics.setOpt("description",""+description);
      ics.setOpt("inputsize",""+getInputSize());
      ics.setOpt("elapsed_time",""+(System.currentTimeMillis()-startTime)/1000);

      String logfile=ConfigDB.getTempDir()+"/"+"onjobstate.log";
      ics.setOpt("log",logfile);

      if (!ics.run())
         Log.error("ON_JOB_STATE script "+script+" aborted by error, see logfile "+logfile+" for details");
   }

   /**
    * Both steps run on every call, even when the state is unchanged: the job file is rewritten
    * first, then the script is started.
    */
   public final void setState(int state)
   {
      this.state=state;
      save();
      onJobState();
   }

   public final int getState()
   {
      return state;
   }

   public final int getId()
   {
      return id;
   }

   public final void setInfo(String info)
   {
      this.info=info;
      save();
   }

   public final String getInfo()
   {
      return info;
   }

   /**
    * Reads the description from the given options, not from the field; a null map or a missing key
    * gives "unknown".
    */
   public final String getDescription(Hashtable options)
   {
      if (options==null) return "unknown";
      String description=(String)options.get("description");
      if (description==null) return "unknown";
      return description;
   }

   public final void setMessage(String message)
   {
      this.message=message;
      save();
   }

   public final String getMessage()
   {
      return message;
   }

   /**
    * Waits on this job's monitor until wakeup is called; JobQueue.waitJob pairs the two.
    */
   public synchronized void sleep() throws InterruptedException
   {
      wait();
   }

   public synchronized void wakeup()
   {
      notify();
   }

   /**
    * Skipped on the thread inside load() and for id -1; a failed write is only logged. Job 42 is
    * written to jobDir/42.
    */
   private synchronized void save()
   {
      if (inLoad==Thread.currentThread()) return;
      if (id==-1) return;
      if (!SerialOutputStream.saveObject(ConfigDB.getJobDir()+"/"+getId(),this))
         Log.syserr("unable to save job "+getId());
   }

   /**
    * Static and synchronized, so only one load runs at a time and inLoad names just that thread.
    */
   public static synchronized Job load(int id)
   {
      inLoad=Thread.currentThread();
      Job j=(Job)SerialInputStream.loadObject(ConfigDB.getJobDir()+"/"+id);
      inLoad=null;
      return j;
   }

   /**
    * The id comes from JobQueue, which stores its counter before returning it. The job starts in
    * state 1 with empty info and message, and a temp directory named after the id, created before
    * the first save.
    */
   public void create(String user)
   {
      id=JobQueue.getNextId();
      this.user=user;
      info="";
      message="";
      state=1;
      tempDir=ConfigDB.getTempDir()+"/"+id;
      FileUtil.createDirectory(tempDir);
      save();
   }

   public void create(String user,String baseUser)
   {
      // Set before create so the first save already includes the base user.
      this.user_base=baseUser;
      create(user);
   }

   public String getUser()
   {
      return user;
   }

   public String getUserBase()
   {
      return user_base;
   }

   public boolean hasPrivilege(String priv)
   {
      // A job without a user is granted every privilege.
      if (user==null) return true;
      return UserDB.getUser(user).hasPrivilege(priv);
   }

   /**
    * Overwrites this object's fields from its job file and leaves them unchanged if the file
    * cannot be read. The first token is consumed before readFrom, which matches the opening that
    * writeTo writes.
    */
   public synchronized void reload()
   {
      File fin=new File(ConfigDB.getJobDir()+"/"+id);
      if (!fin.canRead()) return;

      FileInputStream fi=null;
      try
      {
         fi=new FileInputStream(fin);
         SerialInputStream si=new SerialInputStream(fi);
         si.readNextToken();
         readFrom(si);
         fi.close();
      }
      catch (Exception e)
      {
         Log.error("unable to reload job "+id+" "+e);
         try {if (fi!=null) fi.close();} catch (Exception e1) {}
      }
   }

   public synchronized boolean deleteFiles()
   {
      String jobfile=ConfigDB.getJobDir()+"/"+id;
      // Because of the short circuit, the temp directory is kept when the job file cannot be
      // deleted.
      return FileUtil.deleteFile(jobfile) && FileUtil.deleteDirectory(tempDir);
   }

   public String getLogFile()
   {
      return ConfigDB.getJobLogDir()+"/"+id+".log";
   }

   public void createLog()
   {
      String logFile=getLogFile();
      // If the file cannot be created, startTime is not set either.
      if (!FileUtil.createFile(logFile))
      {
         Log.error("unable to create logfile "+logFile);
         return;
      }

      startTime=System.currentTimeMillis();

      FileUtil.appendLine(logFile,"##############################################################################");
      FileUtil.appendLine(logFile,"Job ID               : "+id);
      FileUtil.appendLine(logFile,"Info                 : "+getInfo());
      FileUtil.appendLine(logFile,"Start Time           : "+SysUtil.getDateAndTime());
   }

   public void closeLog()
   {
      String logFile=ConfigDB.getJobLogDir()+"/"+id+".log";
      long elapsedTime;
      long s,m,h;

      // Expects message to be non-null, as create sets it to "".
      if (message.length()>0)
      {
         FileUtil.appendLine(logFile,"");
         FileUtil.appendLine(logFile,message);
         FileUtil.appendLine(logFile,"");
      }

      // For 3725 seconds: s = 3725 % 60 = 5, then 62 minutes give m = 2 and h = 1, so the log
      // shows "1:2:5" without zero padding.
      elapsedTime=(System.currentTimeMillis()-startTime)/1000;

      s=elapsedTime % 60;
      elapsedTime=elapsedTime/60;
      m=elapsedTime % 60;
      elapsedTime=elapsedTime/60;
      h=elapsedTime;

      FileUtil.appendLine(logFile,"##############################################################################");
      FileUtil.appendLine(logFile,"Elapsed Time (h:m:s) : "+h+":"+m+":"+s);
      FileUtil.appendLine(logFile,"##############################################################################");

      // Copied after the closing lines, so the copy holds the complete log.
      if (logCopy!=null) FileUtil.copyFile(logFile,logCopy);
   }

   public void appendToLog(String message)
   {
      FileUtil.appendLine(getLogFile(),message);
   }

   /**
    * Each trimmed line is split at its first space: "format tif  a" maps "format" to "tif  a", and
    * a line without a space maps to "". A later duplicate key overwrites an earlier one. A missing
    * file gives an empty map, and a read error keeps the lines read so far.
    */
   public Map getReturnOptions()
   {
      String file=getTempDir()+"/ics_return.opt";
      FileInputStream f=null;
      String buffer;
      int i;
      Map options=new Map(10);
      if (!FileUtil.fileExists(file)) return options;
      try
      {
         f=new FileInputStream(file);
         while (true)
         {
            buffer=TextFile.readln(f);
            if (buffer==null) break;
            buffer=buffer.trim();
            i=buffer.indexOf(" ");
            if (i<0) options.put(buffer,"");
            else options.put(buffer.substring(0,i),buffer.substring(i+1).trim());
         }
         f.close();
      }
      catch (Exception e)
      {
         Log.error("unable to read options from "+file+" "+e);
         try {if (f!=null) f.close();} catch (Exception e1) {}
      }
      return options;
   }

   public abstract void jobWriteTo(SerialOutputStream o);

   public void writeTo(SerialOutputStream o)
   {
      o.openComplexObject(getClass().getName());
      o.write2("id",new Integer(getId()));
      o.write2("info",getInfo());
      o.write2("message",getMessage());
      o.write2("state",new Integer(getState()));
      o.write2("tempdir",getTempDir());
      o.write2("services",getServices());
      o.write2("user",getUser());
      o.write2("user_base",getUserBase());
      o.write2("inputsize",new Long(inputsize));
      // Subclass fields are written last, which readFrom depends on.
      jobWriteTo(o);
      o.closeComplexObject();
   }

   public abstract void jobReadFrom(SerialInputStream i);

   /**
    * Known tokens may come in any order. The loop stops at the end of input, at "}", or at the
    * first unknown token, which reReadNextToken puts back so jobReadFrom starts with it.
    */
   public Object readFrom(SerialInputStream i)
   {
      String t;

      for(;;)
      {
         t=i.readNextToken();
         if ((t==null) || (t.compareTo("}")==0)) break;

             if (t.compareTo("id")==0)       id=((Integer)i.read()).intValue();
         else if (t.compareTo("info")==0)    info=(String)i.read();
         else if (t.compareTo("message")==0) message=(String)i.read();
         else if (t.compareTo("state")==0)   state=((Integer)i.read()).intValue();
         else if (t.compareTo("tempdir")==0) tempDir=(String)i.read();
         else if (t.compareTo("services")==0)services=(Hashtable)i.read();
         else if (t.compareTo("user")==0) user=(String)i.read();
         else if (t.compareTo("user_base")==0) user_base=(String)i.read();
         else if (t.compareTo("inputsize")==0) inputsize=((Long)i.read()).longValue();
         else break;
      }
      i.reReadNextToken();
      jobReadFrom(i);
      return this;
   }
}
