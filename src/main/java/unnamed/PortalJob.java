/*
 * Queues the upload of one job output file to one configured portal server. The constructor copies
 * the file into the new job's temp directory. execute checks that the user may upload data of the
 * model, for example upload_WALD for model WALD, before passing the copy to PortalServer. Server,
 * model and file name are serialized under matching keys, so a stored job can be restored and run
 * later.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

//------------------------------------------------------------------------------
// upload a job result file to a portal server
//------------------------------------------------------------------------------

public class PortalJob extends Job
{
 private String server=null;
 private String model=null;
 private String input=null;

 public PortalJob(String user,String server,String model,String dir,String input)
 {
  create(user);
  // Working on its own copy keeps the job independent of later changes to the source directory.
  FileUtil.copyFile(dir+"/"+input,getTempDir()+"/"+input);                                  // first copy input to temp directory
  this.server=server;
  this.model=model;
  this.input=input;
  setInfo("portal upload of "+input+" to "+server);
 }
//---------------------------------------------------------
//upload data to portal-server
//---------------------------------------------------------
 public int execute()
 {
  // security
  if (!hasPrivilege("upload_"+model))
   { Log.security("user "+getUser()+" has no privilege to upload data from "+model); return(-1); }
  // Maps the upload outcome to the job result: 0 on success, -1 otherwise.
  if (PortalServer.uploadFileToPortal(server,model,getTempDir(),input)) return(0);
  else return(-1);
 }
//---------------------------------------------------------
//stop portal-job
//---------------------------------------------------------
 public void stop()
 {
  Log.message("stopping portal job "+getId()+" ...");
  setState(1);
  Log.message("portal job "+getId()+" stopped.");
 }

 public PortalJob()
 {
 }

 public void jobWriteTo(SerialOutputStream o)
 {
  o.write2("server",server);
  o.write2("model",model);
  o.write2("input",input);
 }


 public void jobReadFrom(SerialInputStream i)
 {
  for (;;)
  {
   String t=i.readNextToken(); if (t==null) break;
   if      (t.compareTo("}")==0) break;
   else if (t.compareTo("server")==0) server=(String)i.read();
   else if (t.compareTo("model")==0)  model=(String)i.read();
   else if (t.compareTo("input")==0)  input=(String)i.read();
  }
 }

}
