/*
 * Allocates ICS servers to jobs and runs each job's services on them. A job's services table maps
 * each service name to the granted server name, where an empty string means no server is granted.
 * grantServersTo fills the table, executeService reads it and revokeServersFrom blanks it again.
 * Before a run, executeService adds the standard options and the host's service parameters, writes
 * them to ics.opt in the job's temp dir, echoes them to the job log and calls the remote server.
 * Grants and revokes are synchronized on the class, so two jobs never interleave their allocation.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.service.ics.client.ClientException;
import ch.tormelia.service.ics.client.ClientSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ICSServerDB
{
   /**
    * Sets every value to the empty string and keeps the keys, so the table still lists the needed
    * services but marks none as granted.
    */
   private static void clearServersFromServiceList(Hashtable servicelist)
   {
      Enumeration e = servicelist.keys();
      while (e.hasMoreElements())
         servicelist.put((String)e.nextElement(), "");
   }

  /**
   * revoke servers from job (SELL Job).
   * @param j SELL Job
   */
   public static synchronized void revokeServersFrom(Job j)
   {
     // Returns each server to the host and blanks its entry; a job without a services table has
     // nothing to revoke.
     if (j.getServices() == null) return;
     Hashtable sv = j.getServices();
     Enumeration e = sv.keys();
     while (e.hasMoreElements())
     {
        String service = (String)e.nextElement();
        String server = (String)sv.get(service);
        sv.put(service, "");
        GeoShopServer.app.revokeServer(server, "ICSServer");
     }
   }

  /**
   * grants servers to job (SELL Job).
   * @param j SELL Job
   */
   public static synchronized boolean grantServersTo(Job j)
   {
      // A job without a services table needs no server and counts as granted.
      Hashtable sv = j.getServices();
      if (sv == null) return true;
      clearServersFromServiceList(sv);

      Enumeration e = sv.keys();
      while (e.hasMoreElements())
      {
         String service = (String)e.nextElement();
         // A server is picked for each service using the job's input size. If any service finds
         // none, every server granted so far is revoked and false is returned, so a job holds
         // either all of its servers or none.
         String server = GeoShopServer.app.grantFreeServer(service, j.getInputSize());
         if (server == null) { revokeServersFrom(j); return false; }
         sv.put(service, server);
      }

      // print allocated servers
      e = sv.elements();
      while (e.hasMoreElements())
      {
         String server = (String)e.nextElement();
         Log.message("server " + server + " granted to job " + j.getId());
      }

      return true;
   }

    /**
     * Writes the options to ics.opt in the job's temp dir and echoes them to the job log; it
     * returns false only when writing fails.
     */
    private static boolean createOptionFile(Job j, String server_url, Hashtable options)
    {
        try
        {
           j.appendToLog("##############################################################################");
           j.appendToLog("");
           j.appendToLog("server_name for service "+options.get("service")+" is:");
           j.appendToLog((String)options.get("server_name"));
           j.appendToLog("");
           j.appendToLog("ics script is:");
           j.appendToLog((String)options.get("script"));
           j.appendToLog("");
           j.appendToLog("input options in ics.opt are:");

           // writing option file to j.getTempDir()+"/ics.opt" ...
           String optfile = j.getTempDir()+"/ics.opt";
           // Stored before the loop, so the option file also lists its own path.
           options.put("optfile", optfile);
           FileOutputStream f = new FileOutputStream(optfile);

           // walk all parameters
           Enumeration e = options.keys();
           while (e.hasMoreElements())
           {
              String name = (String)e.nextElement();
              
              // check type
              String type = options.get(name).getClass().getName().toUpperCase();
              // Only String values are written; values of any other type are skipped.
              if (type.indexOf("STRING") < 0)
                continue;
                    
              String value = (String) options.get(name);
              // map for remote scripts
              value = GeoShopServer.app.getMappedPathByURL(server_url, value).trim();
                                    
              f.write(name.getBytes());
              // An empty value writes the name alone, which is how flags such as geoshop and
              // silent appear in the file.
              if (value != null && !value.equals(""))
              {
                 f.write((" "+value).getBytes());
              }
              f.write("\r\n".getBytes());
              j.appendToLog(name + " " +value);
           }
           f.close();

           String input = (String)options.get("input");
           if (input != null)
           {
              j.appendToLog("");
              j.appendToLog("input file is:");
              j.appendToLog(input);
           }
              
           String input_files = (String)options.get("input_files");
           if (input_files != null)
           {
              j.appendToLog("");
              j.appendToLog("input files in files.dat are:");
              
              // Copies the list of input files into the job log line by line; any read error is
              // ignored, since it only affects the log.
              try
              {
                  FileInputStream in = new FileInputStream(input_files);
                  while (true)
                  {
                     String file = TextFile.readln(in);
                     if (file == null) break;
                     j.appendToLog(file);
                  }
                  in.close();
              }
              catch(Exception ie){}
           }

	        j.appendToLog("");
           return true;
	     }
	     catch(Exception e)
 	     {
		     Log.error("unable to create option file for job "+j.getId());
           return false;
	     }
    }
    
  /**
    * execute a single service on an ICS-Server.
    * @param j job
    * @param service name of service
    * @param options template variables
    * @return execution status
    */
   public static int executeService(Job j, String service, String user, Hashtable options)
   {
      // Returns 1 when the job has no services, does not need this one, or has no server granted
      // for it. Returns -1 when the option file cannot be written or an exception escapes;
      // otherwise it returns the script status.
      try
      {
         Hashtable sv = j.getServices();
         if (sv == null)
         {
            Log.error("no service to execute for job " + j.getId());
            return 1;
         }

         String server = (String) sv.get(service);
         if (server == null)
         {
            Log.error("job " + j.getId() + " does not need service " + service);
            return 1;
         }
         else if (server.compareTo("") == 0)
         {
            Log.error("job " + j.getId() + ": no server granted for service " + service);
            return 1;
         }

         // Fills the caller's table in place. Service parameters from the host are applied
         // afterwards and override these entries, except for the key name.
         options.put("geoshop", "");
         options.put("service", service);
         options.put("system_dir", ConfigDB.getSystemDir());
         options.put("user_dir", ConfigDB.getUserDir());
         options.put("data_dir", ConfigDB.getDataDir());
         options.put("pool_dir", ConfigDB.getPoolDir());
         options.put("temp_dir", j.getTempDir());
         options.put("upload_dir", ConfigDB.getUploadDir(user));
         options.put("silent", "");
         options.put("success", "3501");
         options.put("job", ""+j.getId());
         options.put("append_log", "");
         options.put("log", ConfigDB.getJobLogDir()+"/"+j.getId()+".log");
         options.put("server_name", server);

         // load service parameter
         Hashtable sopts = GeoShopServer.app.getService(service, null, j.getInputSize());
         if (sopts != null)
         {
            Enumeration e = sopts.keys();
            while (e.hasMoreElements())
            {
               String key = (String)e.nextElement();
               if (key.equals("name"))
                   continue;
               options.put(key, sopts.get(key));
            }
         }

         // The server's URL decides how the paths in the option file are mapped.
         if (!createOptionFile(j, GeoShopServer.app.getServerURLByName(server), options)) return -1;
         
         j.appendToLog("##############################################################################");
         int status;

         try 
         {
            // On a ClientException the status is read from ics.sta in the job's temp dir instead.
            // If that file is missing, the code waits 60 seconds and reads it once more, giving -1
            // if it is still absent.
            status = new ClientSession(GeoShopServer.app.getServerURLByName(server)).executeService(service, options);
         }
         catch(ClientException ce)
         {
            // read the status file, if missing wait a moment and retry
            Integer si = (Integer) SerialInputStream.loadObject(j.getTempDir()+"/ics.sta");
            if (si == null)
            {
               Thread.sleep(60000);
               si = (Integer) SerialInputStream.loadObject(j.getTempDir()+"/ics.sta");
               if (si == null)
                  status = -1;
               else
                  status = si.intValue();
            }
            else
               status = si.intValue();
         }

        return status;
      }
      catch (Exception e)
      {
         Log.error("job " + j.getId() + " executeService(" + options.get("script") + "): ", e);
         // The stack trace is copied into the job log so the log shows where the run failed.
         StackTraceElement[] s = e.getStackTrace();
         for (int i=0; i<s.length; i++)
            j.appendToLog("   at "+s[i].toString());
         return -1;
      }
   }
  
   /**
    * Enumerates every key and keeps the last one, so a job with a single service runs that
    * service. With an empty table the service stays the empty string, and executeService returns 1
    * unless the empty string is itself a key.
    */
   public static int executeFirstService(Job j, String user, Hashtable options)
   {
      Hashtable sv = j.getServices();
      if (sv == null)
      {
         Log.error("job " + j.getId() + " does not need a service");
         return 1;
      }
      String service = "";
      Enumeration e = sv.keys();
      while (e.hasMoreElements())
          service = (String)e.nextElement();
      return executeService(j, service, user, options);
   }

  /**
    * execute all services on an ICS-Server.
    * @param j job
    * @param user user name
    * @param options template variables
    * @return execution status
    */
   public static int executeAllServices(Job j, String user, Hashtable options)
   {
      Hashtable sv = j.getServices();
      if (sv == null)
      {
         Log.error("job " + j.getId() + " does not need a service");
         return 1;
      }

      // Each service gets its own copy of the options, because executeService adds entries to the
      // table it is given. All services run even after one fails, and any nonzero result,
      // including -1, makes the total 1.
      int status = 0;
      Enumeration e = sv.keys();
      while (e.hasMoreElements())
         if (executeService(j, (String)e.nextElement(), user, new Hashtable(options)) != 0)
            status = 1;

      return status;
   }
}
