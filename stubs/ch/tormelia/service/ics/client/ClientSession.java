/**
 * Stand-in for the ICS server client (not the real one): runs the ICS stand-in command of this host
 * (AppServer ICS_COMMAND) with "-opt <options optfile>" for a service on a local server.
 */
package ch.tormelia.service.ics.client;

import ch.tormelia.appserver.module.AppServer;

import java.net.InetAddress;
import java.util.Hashtable;

public class ClientSession
{
   /** ICS success code; an exit status has 8 bits, so the command's status is compared with its low byte. */
   private static final int SUCCESS = 3501;

   /** running ICS commands by service name */
   private static Hashtable running = new Hashtable();

   private String url;

   public ClientSession(String url)
   {
      this.url = url;
   }

   private void checkServer() throws ClientException
   {
      if (url == null)
         throw new ClientException("no ICS server");
      String host = url;
      int i = host.indexOf("://");
      if (i >= 0)
         host = host.substring(i + 3);
      i = host.indexOf("/");
      if (i >= 0)
         host = host.substring(0, i);
      if (host.startsWith("[") && host.indexOf("]") > 0)
         host = host.substring(1, host.indexOf("]"));
      else if (host.indexOf(":") >= 0)
         host = host.substring(0, host.indexOf(":"));
      host = host.toLowerCase();
      if (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1"))
         return;
      try
      {
         if (host.equals(InetAddress.getLocalHost().getHostName().toLowerCase()))
            return;
      }
      catch (Exception e)
      {
      }
      throw new ClientException("ICS server " + url + " not reachable");
   }

   /**
    * runs the service's script with the option file options.get("optfile").
    * @return 0 when the script succeeded, else the script's status
    */
   public int executeService(String service, Hashtable options) throws ClientException
   {
      checkServer();
      String optfile = (String) options.get("optfile");
      Process p;
      try
      {
         ProcessBuilder pb = new ProcessBuilder(AppServer.getInstance().getICSCommand(), "-opt", optfile);
         pb.redirectErrorStream(true);
         pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
         p = pb.start();
      }
      catch (Exception e)
      {
         throw new ClientException("unable to start ICS for service " + service + ": " + e.getMessage());
      }
      running.put(service, p);
      try
      {
         int status = p.waitFor();
         if (status == (SUCCESS & 0xff))
            return 0;
         return status;
      }
      catch (InterruptedException e)
      {
         p.destroy();
         return -1;
      }
      finally
      {
         if (running.get(service) == p)
            running.remove(service);
      }
   }

   /** ends the running script of a service (with the processes it started). */
   public void killService(String service) throws ClientException
   {
      checkServer();
      Process p = (Process) running.remove(service);
      if (p == null)
         return;
      p.descendants().forEach(ProcessHandle::destroy);
      p.destroy();
   }
}
