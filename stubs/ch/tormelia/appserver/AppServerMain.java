/**
 * Stand-in for the host application server's main (not the real one): reads the options file
 * (overrides "Section.NAME=VALUE" win), loads the MODULE named in [AppServer], calls init(app),
 * serves HTTP on this machine on HTTP_PORT (default 3501) and, when set, ADMIN_PORT of the
 * module's section, and calls terminate() on shutdown.
 * Usage: ch.tormelia.appserver.AppServerMain <optionsfile> [Section.NAME=VALUE ...]
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.HttpListener;
import ch.tormelia.appserver.module.RequestServer;

import java.util.Arrays;

public class AppServerMain
{
   public static void main(String[] args) throws Exception
   {
      if (args.length < 1)
      {
         System.err.println("usage: ch.tormelia.appserver.AppServerMain <optionsfile> [Section.NAME=VALUE ...]");
         System.exit(1);
      }
      AppServer app = new AppServer(args[0], Arrays.copyOfRange(args, 1, args.length));

      String moduleName = app.getOption("AppServer", "MODULE");
      if (moduleName == null)
      {
         System.err.println("no MODULE in [AppServer] of " + args[0]);
         System.exit(1);
      }
      final RequestServer module = (RequestServer)Class.forName(moduleName).getDeclaredConstructor().newInstance();
      System.out.println("loading module " + module.getName() + " " + module.getVersion());

      // bind the ports first, so a port in use stops the start before the module runs
      String section = module.getName();
      int httpPort = Integer.parseInt(app.getOptionNVL(section, "HTTP_PORT", "3501").trim());
      HttpListener http = new HttpListener(app, httpPort);
      HttpListener admin = null;
      String adminPort = app.getOption(section, "ADMIN_PORT");
      if (adminPort != null && !adminPort.trim().equals(""))
         admin = new HttpListener(app, Integer.parseInt(adminPort.trim()));

      module.init(app);

      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         public void run()
         {
            module.terminate();
         }
      });

      new Thread(http).start();
      System.out.println("listening on localhost:" + httpPort);
      if (admin != null)
      {
         new Thread(admin).start();
         System.out.println("listening on localhost:" + adminPort.trim());
      }
   }
}
