/*
 * Dispatches numbered upload requests. execute resolves the session from the request's session id,
 * requires a session for every request except 0, refreshes it with touch, and then calls a handler
 * that fills results or sets an error. Handlers read positional arguments. Uploads stream through
 * UploadHelper, while listing, deletion and reload go to DataIndex with the user's file prefix
 * applied.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

public class UploadImpl
{
   public static final int INVALID_USER_PASSWORD    = 1000;
   public static final int INSUFFICIENT_PRIVILEGE   = 1001;
   public static final int NO_ACTIVE_SESSION        = 1002;
   public static final int NO_ACTIVE_GRAPHIC_VIEW   = 1003;
   public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;
   public static final int INVALID_USER             = 1005;
   public static final int INTERNAL_ERROR           = 1006;
   public static final int NETWORK_ERROR            = 1007;
  /**
   * Per-request state set by execute; every handler relies on it being set before it runs.
   */
  private Request r;
  private Session s;
  private Vector  arguments;
  private Vector  results;
  private Hashtable env;
  
  public void execute (Request r)
  {
    this.r = r;
    arguments = r.getArguments ();
    env = r.getEnv();
    int    reqid     = r.getRequestId();
    long   sessionid = r.getSessionId();
    s = Session.getSession (sessionid);
    // Only request 0 may arrive without a session. A connect that does carry a valid session id
    // still creates a further session.
    if (s == null && reqid != 0) // request 0 -> connect, everything else has to have a session
    {
      r.setError (NO_ACTIVE_SESSION,"no active session");
      return;
    }       
    // Touching before dispatch records activity for this request even if the handler then fails.
    if (s != null)
      s.touch();
    switch (reqid)
    {
      case 0 : connect              (); break;
      case 1 : disconnect           (); break;
      case 2 : getFiles             (); break;
      case 3 : uploadFile           (); break;
      case 4 : deleteFile           (); break;
      case 5 : reloadFile           (); break;
      case 6 : uploadFileWithOptions(); break;
      // Returns before setResults, so an unknown id carries only error code 3.
      default: r.setError(3,"unknown or depricated function"); return;
    }
    // results is null unless a handler assigned it; disconnect, delete, reload and upload never
    // assign it.
    r.setResults(results);
  }  
  
  public void connect ()
  {
    // Arguments are user and password, plus an optional client that defaults to "all" and is used
    // only in the log line.
    String user     = (String)arguments.elementAt(0);
    String password = (String)arguments.elementAt(1);
    String client   = "all";
    if (arguments.size() > 2) // client argument available
      client = (String)arguments.elementAt(2);
    try { s = Session.connect (user, password); }
    catch (LoginException e) { r.setError (INVALID_USER_PASSWORD, e.getMessage()); return; }
    if (s == null)
    {
      String remote_host = (String)env.get("Remote-Host");
      if (remote_host != null)
        Log.security("remote host for upload request is "+remote_host);
      r.setError (INVALID_USER_PASSWORD,"invalid user/password");
      return;
    }
    IServerUser u = s.getUser();
    // A user without upload privilege had a session registered, so it is disconnected again before
    // the error is returned.
    if (!u.canUpload())
    {
      Log.security(u.getName()+" has no upload_* privilege");
      s.disconnect();
      r.setError (INSUFFICIENT_PRIVILEGE,"insufficient privilege");
      return;
    }
    
    // Success returns the new session id and the user object.
    results = new Vector(2);
    results.addElement(new Integer(s.getID()));
    results.addElement(u);
    
    // A missing Remote-Host entry is logged as "null".
    Log.message("upload session opened for user "+u.getName()+" at "+(String)this.env.get("Remote-Host")+"/"+client);
  }
  
  public void disconnect ()
  {
    // Closes a pending upload stream before the session leaves the registry.
    UploadHelper.finishUpload(s);
    s.disconnect();
    Log.message("upload session closed for user "+s.getUser().getName()+" at "+(String)this.env.get("Remote-Host"));
  }  
  
  public void getFiles ()
  {
    String model = (String)arguments.elementAt(0);
    String prefix = s.getUser().getPrefix();
    if (prefix == null)
    {
      results = DataIndex.getFiles2 (model);
      return;
    }
    // Filtering is case-insensitive on the first element of each file entry: prefix "ABC" keeps
    // "abc_1.itf".
    prefix = prefix.toLowerCase();
    Vector fs = DataIndex.getFiles2 (model);
    results = new Vector(fs.size());
    for (int i=0; i<fs.size(); i++)
    {
      Vector finfo = (Vector)fs.elementAt(i);
      String fname = (String)finfo.elementAt(0);
      if (fname.toLowerCase().startsWith(prefix))
        results.add(finfo);
    }  
  }
  
  public void deleteFile ()
  {
    String model = (String)arguments.elementAt(0);
    String file  = (String)arguments.elementAt(1);
    IServerUser u = s.getUser();
    String user = u.getName();
    String prefix = u.getPrefix();
    // The prefix is prepended unless the name already starts with it, ignoring case: prefix "ab_"
    // turns "x.itf" into "ab_x.itf" and leaves "AB_x.itf" unchanged.
    if (prefix != null && !file.toLowerCase().startsWith(prefix.toLowerCase()))
      file = prefix+file;
    Log.message("delete file "+model+":"+file);
    // Requires admin privilege or the privilege named "upload_" plus the model.
    if (!(u.hasAdminPrivilege() || u.hasPrivilege("upload_"+model)))
    {
      String message = "user "+user+" has no privilege to delete "+model+":"+file;
      r.setError(INSUFFICIENT_PRIVILEGE,message);
      Log.security(message);
      return;
    }
    DataIndex.delete(model,file,user);
  }  
  
  public void reloadFile ()
  {
    String model = (String)arguments.elementAt(0);
    String file  = (String)arguments.elementAt(1);
    IServerUser u = s.getUser();
    String prefix = u.getPrefix();
    if (prefix != null && !file.toLowerCase().startsWith(prefix.toLowerCase()))
      file = prefix+file;
    // Reload uses the same prefix rule and privilege check as deleteFile.
    if (!(u.hasAdminPrivilege() || u.hasPrivilege("upload_"+model)))
    {
      String message = "user "+u.getName()+" has no privilege to reload "+model+":"+file;
      r.setError(INSUFFICIENT_PRIVILEGE,message);
      Log.security(message);
      return;
    }
    DataIndex.upload(model,file);
  }
  
  /**
   * Synchronized on this instance. It passes false and no date, so the portal script never runs
   * and the file time is left unchanged; a null buffer argument ends the upload.
   */
  public synchronized void uploadFile ()
  {
    String fname  = (String)arguments.elementAt(0);
    byte[] buffer = (byte[])arguments.elementAt(1);
    UploadHelper.uploadFile(r,s,fname,buffer,false,new Hashtable(0),null,null);
  } 
  
  public synchronized void uploadFileWithOptions ()
  {
    String fname  = (String)arguments.elementAt(0);
    byte[] buffer = (byte[])arguments.elementAt(1);
    // The third argument supplies the options, whose keys reach Loader with a "return_" prefix.
    Hashtable options = (Hashtable)arguments.elementAt(2);
    UploadHelper.uploadFile(r,s,fname,buffer,false,options,null,null);
  } 
}
