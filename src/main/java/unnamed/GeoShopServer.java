/*
 * Plugs GeoShop into the AppServer host. init stores the host and its logger in static fields,
 * registers one POST service and two GET services, then runs initialize. initialize loads
 * configuration first, because every later step reads ConfigDB options. It then runs an optional
 * pre-startup script, checks or creates the configured directories, initializes the data stores,
 * restores saved sessions, enables the optional queues and runs an optional post-startup script.
 * execute sends each request by service name, and for the GeoShop service by port name, to a new
 * handler object. terminate shuts down the job queue and saves the sessions, so a later initialize
 * can restore them.
 */
package unnamed;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Logger;

import java.io.File;

public class GeoShopServer implements RequestServer
{
   public static final String ModuleName = "GeoShopServer";
   public static final String ModuleVersion = "2025.0a";
   public static final String GeoShopService = "GeoShop";
   public static final String ImageService = "image";
   public static final String WebClientService = "webclient";
   
   public static final String APPLI = ModuleName + " " + ModuleVersion;
   
   /**
    * Static so that ICS and ICSServerDB can reach the host without holding a reference; it is
    * assigned in init, so it is null until init has run.
    */
   public static AppServer app;
   public static Logger logger;
   public static long maxMemory = 0;
   public static int imageRequests = 0;

   /** called after application is loaded by AppServer.
    *
    * @param app parent application
    * @see ch.tormelia.appserver.module.Module
    */
   public void init(AppServer app)
   {
      GeoShopServer.app = app;
      logger = app.getLogger("GEO");
      Log.setLogger(logger);

      // All GeoShop ports share this one POST service; images and the web client are reached as
      // GET services.
      app.registerHttpPOSTServer(this, GeoShopService);
      app.registerHttpGETServer(this, ImageService);
      app.registerHttpGETServer(this, WebClientService);

      // Runs after registration and after the logger is set, because initialize logs and uses app
      // to register URLs.
      initialize();
   }

   /** called before application is unloaded by AppServer.
    *
    * @see ch.tormelia.appserver.module.Module
    */
   public void terminate()
   {
      JobQueue.shutdown();
      Session.saveSessions();
   }

   /** @see ch.tormelia.appserver.module.Module
    */
   public String getName()
   {
      return ModuleName;
   }

   /** @see ch.tormelia.appserver.module.Module
    */
   public String getVersion()
   {
      return ModuleVersion;
   }

   /** overrides the load order of this module.
    * @return load order
    * @see ch.tormelia.appserver.module.Module
    */
   public int getLoadOrder()
   {
      return 1;
   }

   /**
    * called by AppServer when a client request arrives.
    * @see ch.tormelia.appserver.module.Request
    * @see ch.tormelia.appserver.module.RequestServer
    */
   public void execute(Request r)
   {
      // handle GeoShop requests
      if (r.getService().equals(GeoShopService))
      {
         // Admin is served only when three conditions hold: the port name is Admin, the request
         // arrived on the configured admin port, and REMOTE_ADMIN is ON, which is also the case
         // when the option is unset. For example, an Admin request on any other port falls through
         // to the else branch below.
         if (r.getPort().equals("Client"))
            new ClientImpl().execute(r);
         else if (r.getPort().equals("Admin") && r.getRequestPort() == ConfigDB.getAdminPort()
                                              && ConfigDB.getOptionNVL("REMOTE_ADMIN", "ON").equals("ON"))
            new AdminImpl().execute(r);
         else if (r.getPort().equals("Order"))
            new OrderImpl().execute(r);
         else if (r.getPort().equals("Portal"))
            new PortalImpl().execute(r);
         else if (r.getPort().equals("Upload"))
            new UploadImpl().execute(r);
         else // unknown port
         {
            String message = null;
            // Works out why the Admin branch was refused. A wrong port is logged as a security
            // event, and the right port means REMOTE_ADMIN is off. Any other port name is a plain
            // error, and all three cases answer with error code 3.
            if (r.getPort().equals("Admin") && r.getRequestPort() != ConfigDB.getAdminPort())
            {
               message = "admin request on wrong port " + r.getRequestPort();
               Log.security(message);
            }
            else if (r.getPort().equals("Admin") && r.getRequestPort() == ConfigDB.getAdminPort())
            {
               message = "remote administration is disabled";
               Log.security(message);
            }
            else
            {
               message = "unknown port " + r.getPort();
               Log.error(message);
            }
            r.setError(3, message);
         }
      }
      // handle image requests
      else if (r.getService().equals(WebClientService))
         new ImageImpl().execute(r);
      else if (r.getService().equals(ImageService))
         new ImageImpl().execute(r);
      else
      {
         // Any service other than the three registered ones is answered with error code 3.
         String message = "unknown service " + r.getService();
         Log.error(message);
         r.setError(3, message);
      }
   }

   /**
    * Runs the PRE_STARTUP script through ICS when that option is set, before the environment
    * check. A failing script is only logged and startup continues; its output goes to
    * prestartup.log in the server log dir.
    */
   private static void preStartUp()
   {
      String script = ConfigDB.getOption("PRE_STARTUP");
      if (script == null)
         return;
      Log.message("executing PRE_STARTUP script "+script +" ...");
      
      ICS ics = new ICS();
      ics.setOpt("geoshop", "");
      ics.setOpt("script", script);
      String logfile = ConfigDB.getServerLogDir() + "/prestartup.log";
      ics.setOpt("log", logfile);
      if (ics.run())
         Log.message("PRE_STARTUP done.");
      else
         Log.error("PRE_STARTUP aborted by error, see logfile "+logfile +" for details");
   }

   /**
    * Same as preStartUp, but for POST_STARTUP, and it runs last in initialize, after the optional
    * services are enabled; its output goes to poststartup.log.
    */
   private static void postStartUp()
   {
      String script = ConfigDB.getOption("POST_STARTUP");
      if (script == null)
         return;
      Log.message("executing POST_STARTUP script "+script +" ...");
      
      ICS ics = new ICS();
      ics.setOpt("geoshop", "");
      ics.setOpt("script", script);
      String logfile = ConfigDB.getServerLogDir() + "/poststartup.log";
      ics.setOpt("log", logfile);
      if (ics.run())
         Log.message("POST_STARTUP done.");
      else
         Log.error("POST_STARTUP aborted by error, see logfile "+logfile +" for details");
   }

   /**
    * Requires a directory that already exists; unlike testDirectory2, it never creates one. The
    * write check is skipped when ConfigDB.readOnly() is true.
    */
   private static void testDirectory(String dir, String message)
   {
      if (dir == null)
         { Log.syserr("" + message + " is null"); SysUtil.exit(); }
      File f = new File(dir);
      if (!f.isDirectory())
         { Log.syserr("directory " + dir + " not found."); SysUtil.exit(); }
      if (!ConfigDB.readOnly() && !f.canWrite())
         { Log.error("directory " + dir + " is write protected"); SysUtil.exit(); }
      Log.message(message +" is "+dir);
   }

   /**
    * Exits with status 1 when the path is a directory or does not exist; it is used to check the
    * configured COPY_COMMAND.
    */
   private static void testFile(String file)
   {
      File f = new File(file);
      if (f.isDirectory())
         { Log.syserr("file "+file+" is a directory."); System.exit(1); }
      if (!f.exists())
         { Log.error("file "+file+" not found"); System.exit(1); }
   }

   /**
    * Creates a missing directory with File.mkdir, which makes a single level only, so the parent
    * must already exist. The write check is skipped in read-only mode, and a null message only
    * suppresses the final log line.
    */
   private static void testDirectory2(String dir, String message)
   {
      if (dir == null)
         { Log.syserr("directory is null"); SysUtil.exit(); }
      File f = new File(dir);
      if (!f.exists())
      {
          if (f.mkdir())
             Log.message("directory "+dir+" created.");
          else
              { Log.syserr("unable to create directory "+dir+"."); SysUtil.exit(); }
      }
      if (!ConfigDB.readOnly() && !f.canWrite())
         { Log.error("directory " + dir + " is write protected"); SysUtil.exit(); }
      if (message != null)
         Log.message(message +" is "+dir);
   }

   private static void testEnvironment()
   {
      // Paired with the decNestLevel call at the end of the method.
      Log.incNestLevel();

      // The pool dir is checked first because the per-model subdirectories created below need it
      // as their parent.
      testDirectory2(ConfigDB.getPoolDir(), "POOL_DIR");
      testDirectory2(ConfigDB.getUploadDir(null), "UPLOAD_DIR");
      testDirectory2(ConfigDB.getDownloadDirWin(), "DOWNLOAD_DIR_WIN");
      // DOWNLOAD_DIR_HTTP is only logged; it is not checked.
      Log.message("DOWNLOAD_DIR_HTTP is "+ConfigDB.getDownloadDirHTTP(null));
      testDirectory2(ConfigDB.getServiceDir(), null);
      testDirectory2(ConfigDB.getLayersDir(), null);
      testDirectory2(ConfigDB.getJobDir(), null);
      testDirectory2(ConfigDB.getLicenseDir(), null);
      testDirectory2(ConfigDB.getModelDir(), null);
      testDirectory2(ConfigDB.getOrderDir(), null);
      testDirectory2(ConfigDB.getTempDir(), null);
      testDirectory2(ConfigDB.getTemplateDir(), null);
      testDirectory2(ConfigDB.getUserDir(), null);
      testDirectory2(ConfigDB.getFormatDir(), null);
      testDirectory2(ConfigDB.getProductDir(), null);
      testDirectory2(ConfigDB.getQueryDir(), null);
      testDirectory2(ConfigDB.getViewsDir(), null);
      testDirectory2(ConfigDB.getTimerDir(), null);

      Log.message("USER_TIMEOUT is "+ConfigDB.getUserTimeout());
      if (ConfigDB.getOptionNVL("LOADER", "ON").equals("ON"))
         Log.message("LOADER_INTERVAL is "+ConfigDB.getLoaderInterval());

      // open model dir
      File dir = new File(ConfigDB.getModelDir());
      // The model dir was checked or created above, so list() reads an existing directory.
      String[] models = dir.list();

      // walk all model files
      for (int i = 0; i < models.length; i++)
      {
         // Each entry passes through FileUtil.getFileName2. Results that end in .ili, in any
         // letter case, get a directory of that name under the pool dir.
         String model = FileUtil.getFileName2(models[i]);
         if (model.toLowerCase().endsWith(".ili"))
            testDirectory2(ConfigDB.getPoolDir()+"/"+model, null);
      }

      // The copy command is checked only when one is configured.
      if (ConfigDB.getCopyCommand() != null)
      {
		 Log.message("testing COPY_COMMAND ("+ConfigDB.getCopyCommand()+")");
		 testFile(ConfigDB.getCopyCommand());
      }

      Log.decNestLevel();
   }

   /**
   * initializes the server
   */
   public static void initialize()
   {
      // Any exception from a startup step is logged and followed by SysUtil.exit, so the remaining
      // steps in this block are skipped.
      try
      {

         // Must come first, because every later step reads its options and directories.
         ConfigDB.initialize();
         preStartUp();

         Log.message("testing environment ...");
         testEnvironment();

         // The data stores start only after testEnvironment has checked or created the configured
         // directories.
         OrderDB.initialize();
         ModelDB.initialize();
         UserDB.initialize();
         ProductDB.initialize();
         QueryDB.initialize();
         ViewDB.initialize();
         DataIndex.initialize();
         JobQueue.initialize();
         TimerDB.initialize();

         // Sessions saved by terminate are restored before login is enabled.
         Session.restoreSessions();

         Log.message("starting GeoShop services");
         Log.incNestLevel();

         // Each optional service is on unless its option holds something other than ON. For
         // example, JOBQUEUE=OFF leaves the job queue initialized but not enabled.
         if (ConfigDB.getOptionNVL("USER_LOGIN", "ON").compareTo("ON") == 0)
            Session.enableLogin();

         if (ConfigDB.getOptionNVL("JOBQUEUE", "ON").compareTo("ON") == 0)
            JobQueue.enable();

         if (ConfigDB.getOptionNVL("LOADER", "ON").compareTo("ON") == 0)
            Loader.enable();

         if (ConfigDB.getOptionNVL("TIMERQUEUE", "ON").compareTo("ON") == 0)
            TimerQueue.enable();

         Log.decNestLevel();

         postStartUp();
      }
      catch(Exception e)
      {
         Log.syserr("GeoShop startup", e);
         SysUtil.exit();
      }

      app.registerUrl("images", ConfigDB.getImageDirWin());
      app.registerUrl("download", ConfigDB.getDownloadDirWin());

      // 3501 is the same success code that ICS scripts are told to report.
      SysUtil.setExitStatus(3501);
   }
}
