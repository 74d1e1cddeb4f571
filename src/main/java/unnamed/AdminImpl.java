/*
 * Dispatches one Admin-port request. execute stores the request, its arguments and its environment
 * in fields, checks the session, then runs the function chosen by the request id. The helper
 * methods read those fields and fill results. An error is set on the request and ends execute
 * before setResults; otherwise results, which may be null, is handed back. Every request but
 * connect needs a live session whose user has admin privilege.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Admin port: the administration functions of the databases. GeoShopServer hands requests to it
 * only on ADMIN_PORT with REMOTE_ADMIN on; every function but connect needs a session of a user
 * with admin privilege.
 */
public class AdminImpl
{
   /**
    * Error codes sent back through setError; unknown functions use code 3 inline instead.
    */
   public static final int INVALID_USER_PASSWORD = 1000;
   public static final int INSUFFICIENT_PRIVILEGE = 1001;
   public static final int NO_ACTIVE_SESSION = 1002;
   public static final int INTERNAL_ERROR = 1006;

   /**
    * Per-request state written by execute and read by the helper methods, so those helpers only
    * work when called from execute.
    */
   private Request r;
   private Session s;
   private Vector arguments;
   private Vector results;
   private Hashtable env;

   public void execute(Request r)
   {
      this.r = r;
      arguments = r.getArguments();
      env = r.getEnv();
      int reqid = r.getRequestId();
      long sessionid = r.getSessionId();

      // verify session id, request 0 (connect) is the only one without a session
      s = Session.getSession(sessionid);
      // Connect is the only request allowed when Session.getSession finds no session; any other
      // request then gets NO_ACTIVE_SESSION.
      if (s == null && reqid != 0)
      {
         r.setError(NO_ACTIVE_SESSION, "no active session");
         return;
      }
      // A connect arriving with a live session skips the privilege test, since connect checks
      // privilege itself and replaces s.
      if (s != null)
      {
         // a session opened on another port gives no access to the administration functions
         if (reqid != 0 && !s.getUser().hasAdminPrivilege())
         {
            Log.security("admin request " + reqid + " refused for user " + s.getUser().getName());
            r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
            return;
         }
         // Only requests that passed the privilege test refresh the session.
         s.touch();
      }

      // Functions that assign nothing (8, 9, 13, 14, 16, 17, 24 to 29, and disconnect) leave
      // results as it was, which is null on a fresh instance.
      switch (reqid)
      {
         case 0: // connect(user,password) -> sessionid
            connect();
            break;
         case 1: // disconnect()
            disconnect();
            break;
         case 2: // getUsers() -> vector of users
            results = UserDB.getUsers();
            break;
         case 3: // getAllPrivileges() -> vector of privilege names
            results = UserDB.getAllPrivileges();
            break;
         case 4: // createUser(user) -> true, or createUser(name,password) -> new user
            createUser();
            break;
         case 5: // updateUser(user) -> true
            updateUser();
            break;
         case 6: // deleteUser(name) -> true
            deleteUser();
            break;
         case 7: // getProducts() -> vector of products
            results = ProductDB.getProducts();
            break;
         case 8: // saveProduct(product)
            ProductDB.saveProduct((IServerProduct)arguments.elementAt(0));
            break;
         case 9: // deleteProduct(name)
            ProductDB.deleteProduct((String)arguments.elementAt(0));
            break;
         case 10: // getAllViews() -> vector of views
            results = ViewDB.getAllViews();
            break;
         case 11: // getAllViewNames() -> vector of view names
            results = ViewDB.getAllViewNames();
            break;
         case 12: // getAllLayerNames() -> vector of layer names
            results = ViewDB.getAllLayerNames();
            break;
         case 13: // saveView(view)
            ViewDB.saveView((Hashtable)arguments.elementAt(0));
            break;
         case 14: // deleteView(name)
            ViewDB.deleteView((String)arguments.elementAt(0));
            break;
         case 15: // getFormats() -> vector of formats
            results = FormatDB.getFormats();
            break;
         case 16: // saveFormat(format)
            FormatDB.saveFormat((Hashtable)arguments.elementAt(0));
            break;
         case 17: // deleteFormat(extension)
            FormatDB.deleteFormat((String)arguments.elementAt(0));
            break;
         case 18: // getSessions() -> vector of sessions
            // The collection is copied into a new Vector, so the reply holds a snapshot rather
            // than the live collection.
            results = new Vector(Session.getSessions());
            break;
         case 19: // getJobs() -> vector of jobs
            results = new Vector(JobQueue.getJobs());
            break;
         case 20: // deleteJob(jobid) -> deleted
            deleteJob();
            break;
         case 21: // stopJob(jobid) -> stopped
            stopJob();
            break;
         case 22: // getJobCounts() -> [jobs, executing, waiting, stopped]
            getJobCounts();
            break;
         case 23: // getFiles() -> vector of "model;file;MOUNTED|DISMOUNTED;REMOTE|LOCAL"
            results = DataIndex.getFiles();
            break;
         case 24: // enableLogin()
            Session.enableLogin();
            break;
         case 25: // disableLogin()
            Session.disableLogin();
            break;
         case 26: // enableJobQueue()
            // The isEnabled guards make enable and disable repeatable: a second request finds the
            // state already set and does nothing.
            if (!JobQueue.isEnabled()) JobQueue.enable();
            break;
         case 27: // disableJobQueue()
            if (JobQueue.isEnabled()) JobQueue.disable();
            break;
         case 28: // enableLoader()
            if (!Loader.isEnabled()) Loader.enable();
            break;
         case 29: // disableLoader()
            if (Loader.isEnabled()) Loader.disable();
            break;
         default: // unknown function
            // Returns before setResults, so the error reply carries no results.
            r.setError(3, "unknown or depricated function");
            return;
      }
      r.setResults(results);
   }

   public void connect()
   {
      String user = (String)arguments.elementAt(0);
      String password = (String)arguments.elementAt(1);
      try
      {
         // A LoginException and a null session both answer INVALID_USER_PASSWORD; the first uses
         // the exception's message.
         s = Session.connect(user, password);
      }
      catch (LoginException ex)
      {
         r.setError(INVALID_USER_PASSWORD, ex.getMessage());
         return;
      }
      if (s == null)
      {
         String remote_host = (String)env.get("Remote-Host");
         // The Remote-Host entry of the environment is logged only when present.
         if (remote_host != null) Log.security("remote host for admin request is " + remote_host);
         r.setError(INVALID_USER_PASSWORD, "invalid user/password");
         return;
      }
      IServerUser u = s.getUser();
      if (!u.hasAdminPrivilege())
      {
         Log.security(u.getName() + " has no ADMIN privilege");
         // The session just opened is closed again, so a failed admin login leaves no session
         // behind.
         s.disconnect();
         r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
         return;
      }
      results = new Vector(1);
      // The reply is a one-element Vector holding the new session id.
      results.addElement(new Integer(s.getID()));
      Log.message("admin session opened for user " + u.getName() + " at " + (String)env.get("Remote-Host"));
   }

   public void disconnect()
   {
      s.disconnect();
      Log.message("admin session closed for user " + s.getUser().getName() + " at " + (String)env.get("Remote-Host"));
   }

   public void createUser()
   {
      results = new Vector(1);
      Object user = arguments.elementAt(0);
      // Two call forms: a String first argument means (name, password), and the reply holds
      // whatever UserDB.createUser returns for them; otherwise the argument is an IServerUser and
      // the reply is a Boolean.
      if (user instanceof String)
      {
         results.addElement(UserDB.createUser((String)user, (String)arguments.elementAt(1)));
      }
      else
      {
         results.addElement(new Boolean(UserDB.createUser((IServerUser)user)));
      }
      Log.message("user created by " + s.getUser().getName());
   }

   public void updateUser()
   {
      IServerUser u = (IServerUser)arguments.elementAt(0);
      results = new Vector(1);
      // The reply is the Boolean returned by UserDB.updateUser.
      results.addElement(new Boolean(UserDB.updateUser(u)));
      Log.message("user " + u.getName() + " updated by " + s.getUser().getName());
   }

   public void deleteUser()
   {
      String name = (String)arguments.elementAt(0);
      results = new Vector(1);
      results.addElement(new Boolean(UserDB.deleteUser(name)));
      Log.message("user " + name + " deleted by " + s.getUser().getName());
   }

   public void deleteJob()
   {
      int id = ((Integer)arguments.elementAt(0)).intValue();
      results = new Vector(1);
      // The reply is the Boolean from JobQueue.deleteJob for this id.
      results.addElement(new Boolean(JobQueue.deleteJob(id)));
   }

   public void stopJob()
   {
      int id = ((Integer)arguments.elementAt(0)).intValue();
      Job j = JobQueue.getJob(id);
      results = new Vector(1);
      // An unknown job id replies false without touching any job.
      if (j == null)
      {
         results.addElement(new Boolean(false));
         return;
      }
      // a job that was not running has no RunnableJob to wake the caller waiting for it
      boolean running = j.getState() == 3;
      j.stop();
      if (!running) j.wakeup();
      results.addElement(new Boolean(true));
   }

   public void getJobCounts()
   {
      // Reply order is fixed: total, executing, waiting, stopped, as documented at case 22.
      results = new Vector(4);
      results.addElement(new Integer(JobQueue.getJobCount()));
      results.addElement(new Integer(JobQueue.getExecutingCount()));
      results.addElement(new Integer(JobQueue.getWaitCount()));
      results.addElement(new Integer(JobQueue.getStoppedCount()));
   }
}
