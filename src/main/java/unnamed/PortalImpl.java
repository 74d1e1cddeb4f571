/*
 * Serves requests from a portal client. execute looks up the session for the request and
 * dispatches on the request id to open a session, close it or receive an uploaded file block. It
 * then hands the collected results back on the request. Each call stores the request, its
 * arguments and its environment in fields that the handler methods read, so the handlers depend on
 * being reached through execute.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------
// implementation of GeoShop-Portal
//------------------------------------------------------------------------------

public class PortalImpl
{
 /**
  * Error codes reported to the client through setError.
  */
 public static final int INVALID_USER_PASSWORD=1000;
 public static final int INSUFFICIENT_PRIVILEGE=1001;
 public static final int NO_ACTIVE_SESSION=1002;
 public static final int NO_ACTIVE_GRAPHIC_VIEW=1003;
 public static final int INSUFFICIENT_ORDER_ARGUMENTS=1004;
 public static final int INVALID_USER=1005;
 public static final int INTERNAL_ERROR=1006;

 private Request r;
 private Session s;
 private Vector arguments;
 private Vector results;
 private Hashtable env;

//---------------------------------------------------------
//execute request
//---------------------------------------------------------
 public void execute(Request r)
 {
  this.r=r;
  arguments=r.getArguments();
  env=r.getEnv();
  int reqid=r.getRequestId();
  long sessionid=r.getSessionId();
  s=Session.getSession(sessionid);
  // Only request 0, which opens a session, may arrive without a live session; any other request
  // without one is refused, and a session that is found is touched first.
  if (s==null && reqid!=0) { r.setError(NO_ACTIVE_SESSION,"no active session"); return; }
  if (s!=null) s.touch();
  switch(reqid)
  {
   case 0                                          : connect(); break;
   case 1                                          : disconnect(); break;
   case 2                                          : uploadFile(); break;
   // Unknown ids return here, so no results are set on the request.
   default                                         : r.setError(3,"unknown or depricated function"); return;
  }
  r.setResults(results);
 }
//---------------------------------------------------------
//open GeoShop session
//---------------------------------------------------------
 public void connect()
 {
  String user=(String)arguments.elementAt(0);
  String password=(String)arguments.elementAt(1);
  // A rejected login and a null session both report INVALID_USER_PASSWORD; only the null case logs
  // the remote host.
  try { s=Session.connect(user,password); }
  catch (LoginException e) { r.setError(INVALID_USER_PASSWORD,e.getMessage()); return; }
  if (s==null)
  {
   String remote_host=(String)env.get("Remote-Host");
   if (remote_host!=null) Log.security("remote host for portal request is "+remote_host);
   r.setError(INVALID_USER_PASSWORD,"invalid user/password");
   return;
  }
  IServerUser u=s.getUser();
  if (!u.canUpload())
  {
   Log.security(u.getName()+" has no UPLOAD privilege");
   // The newly opened session is closed again, so a user without upload rights keeps no session.
   s.disconnect();
   r.setError(INSUFFICIENT_PRIVILEGE,"insufficient privilege");
   return;
  }
  results=new Vector(1);
  // The only result is the new session id, which later requests pass back.
  results.addElement(new Integer(s.getID()));
  Log.message("portal session opened for user "+u.getName()+" at "+(String)env.get("Remote-Host"));
 }
//---------------------------------------------------------
//close GeoShop session
//---------------------------------------------------------
 public void disconnect()
 {
  // Pending upload state is finished before the session is closed.
  UploadHelper.finishUpload(s);
  s.disconnect();
  Log.message("portal session closed for user "+s.getUser().getName()+" at "+(String)env.get("Remote-Host"));
 }
//---------------------------------------------------------
//upload file
//---------------------------------------------------------
 synchronized public void uploadFile()
 {
  String fname=(String)arguments.elementAt(0);
  byte[] buffer=(byte[])arguments.elementAt(1);
  String fdate=(String)arguments.elementAt(2);
  String ftime=(String)arguments.elementAt(3);
  // The arguments are file name, data block, file date and file time, in that order.
  UploadHelper.uploadFile(r,s,fname,buffer,true,new Hashtable(0),fdate,ftime);
 }

}
