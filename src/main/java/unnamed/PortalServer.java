/*
 * Pushes files to portal servers that are described by option sections whose names start with
 * PortalServer. sendToPortalServers matches a finished job's temp files against each server's
 * MODEL_<model> format list and queues one PortalJob per match. That job later calls
 * uploadFileToPortal, which sends the file once per configured buffer size: it opens a portal
 * session, sends the file in blocks and disconnects. Server URL, user and password are read from
 * the same sections.
 */
package unnamed;

import ch.tormelia.service.geoshop.portal.PortalSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

//------------------------------------------------------------------------------
// communication with GeoShop Portal servers
//------------------------------------------------------------------------------

public class PortalServer
{
//---------------------------------------------------------
//get supported formats for specified model on portal-server
//---------------------------------------------------------
 private static Vector getPortalFormats(String server,String model)
 {
  String formats=GeoShopServer.app.getOption(server,"MODEL_"+model);
  // A server without a MODEL_ entry for the model gets no files.
  if (formats==null) return(new Vector(0));
  return(StringUtil.toVector(formats));
 }
//---------------------------------------------------------
//upload file to portal-server with specified buffer-size
//upload is performed by calling uploadFile() iteratively
//upload session is opened and closed seperately for each
//buffer-size
//---------------------------------------------------------
 private static boolean uploadFileBufferSize(String server,String model,String dir,String fname,int buffer_size)
 {
  PortalSession s=new PortalSession();
  boolean connected=false;
  BufferedInputStream requestedResource=null;
  Log.message("portal upload of "+fname+" with buffer_size="+buffer_size);
  try
  {
   String url=getPortalServerUrl(server,model);
   // Without a URL the file is not sent, yet the call still counts as success.
   if (url==null) return(true);
   s.connect(url,getPortalUser(server),getPortalPassword(server)); connected=true;
   // File date and time come from the local modification time and are sent with every block.
   Date dt=new Date((new File(dir+"/"+fname)).lastModified());
   String fdate=new SimpleDateFormat("yyyy-MM-dd").format(dt);
   String ftime=new SimpleDateFormat("HH:mm:ss").format(dt);
   requestedResource=new BufferedInputStream(new FileInputStream(dir+"/"+fname));
   for (;;)                                                                             // loop over all blocks
   {
    byte[] buffer=new byte[buffer_size];
    // A 450000 byte file with buffer size 200000 goes out as blocks of 200000, 200000 and 50000;
    // short reads are trimmed to their length, so no padding bytes are sent.
    int len=requestedResource.read(buffer); if (len==buffer_size) s.uploadFile(fname,buffer,fdate,ftime);// upload full blocks
    else if (len>0)
    {                                                                                   // upload partial block
     byte[] b=new byte[len]; System.arraycopy(buffer,0,b,0,len);
     s.uploadFile(fname,b,fdate,ftime);
    }
    else break;                                                                         // no more blocks
   }
   // After the data blocks, one more call with a null buffer follows before disconnecting.
   s.uploadFile(fname,null,fdate,ftime);
   requestedResource.close();
   s.disconnect(); connected=false;
   return(true);
  }
  catch (Exception e)
  {
   Log.error("portal upload: "+e.toString());
   // On failure the session and the file are closed if they were opened, errors from closing are
   // ignored, and false is returned.
   if (connected) try { s.disconnect(); } catch (Exception e2) {}
   if (requestedResource!=null) try { requestedResource.close(); } catch (Exception e2) {}
   return(false);
  }
 }
//---------------------------------------------------------
//get portal-server url from config
//---------------------------------------------------------
 public static String getPortalServerUrl(String server,String model)
 {
  String url=GeoShopServer.app.getOption(server,"SERVER");                                     // get server
  if (url==null) return(null);
  if (!url.toLowerCase().startsWith("http://") &&
      !url.toLowerCase().startsWith("https://")) url="http://"+url;
  String formats=GeoShopServer.app.getOption(server,"MODEL_"+model);                           // model must be supported
  // The URL is returned only when the server lists the model, so null means there is nothing to
  // send.
  if (formats==null) return(null);
  return(url);
 }
//---------------------------------------------------------
//get user for portal-login
//---------------------------------------------------------
 public static String getPortalUser(String server)
 {
  return(GeoShopServer.app.getOption(server,"USER"));
 }
//---------------------------------------------------------
//get password for portal-login
//---------------------------------------------------------
 public static String getPortalPassword(String server)
 {
  return(GeoShopServer.app.getOption(server,"PASSWORD"));
 }
//---------------------------------------------------------
//get names of configured portal-servers
//---------------------------------------------------------
 public static Vector getPortalServers()
 {
  Vector portal_servers=new Vector(5);
  Enumeration e=GeoShopServer.app.getOptions().keys();
  while (e.hasMoreElements())
  {
   String server=(String)e.nextElement();
   // Every option section whose name starts with PortalServer counts as a server.
   if (!server.startsWith("PortalServer")) continue;
   portal_servers.add(server);
  }
  return(portal_servers);
 }
//---------------------------------------------------------
//upload file to portal-server once for each buffer size
//---------------------------------------------------------
 public static boolean uploadFileToPortal(String server,String model,String dir,String fname)
 {
  boolean status=true;
  String bs=GeoShopServer.app.getOption(server,"UPLOAD_BUFFER_SIZE");
  // UPLOAD_BUFFER_SIZE takes precedence over BUFFER_SIZE; with neither set, 200000 bytes is used.
  if (bs==null) { bs=GeoShopServer.app.getOption(server,"BUFFER_SIZE"); if (bs==null) bs="200000"; }
  Vector bsv=StringUtil.toVector(bs);
  for (int j=0;j<bsv.size();j++)
  {
   int buffer_size=Integer.parseInt((String)bsv.elementAt(j));
   // Every size is tried even after a failure, so a list of two sizes uploads the file twice; the
   // result is false if any attempt failed.
   if (!uploadFileBufferSize(server,model,dir,fname,buffer_size)) status=false;
  }
  return(status);
 }
//---------------------------------------------------------
//send results of job to all portal-servers
//for each model the file-extensions and an optional
//file name filter can be specified
//e.g. MODEL_WALD=DXF:WALD (for model WALD, each generated
//DXF-file whose name contains WALD)
//---------------------------------------------------------
 public static void sendToPortalServers(Job job,String model)
 {
  String tempdir=job.getTempDir();
  String[] tempfiles=(new File(tempdir)).list();
  Vector servers=PortalServer.getPortalServers();
  for (int i=0;i<servers.size();i++)
  {
   String server=(String)servers.elementAt(i);
   Vector formats=getPortalFormats(server,model);
   for (int j=0;j<formats.size();j++)
   {
    String format=((String)formats.elementAt(j)).toLowerCase();
    String filter=null;
    // An entry such as DXF:WALD, lowercased to dxf:wald, splits into the extension dxf and the
    // name filter wald; without a colon there is no filter.
    int ind=format.indexOf(":");
    if (ind>=0)
    {
     filter=format.substring(ind+1);
     format=format.substring(0,ind);
    }
    for (int k=0;k<tempfiles.length;k++)
    {
     String fname=tempfiles[k].toLowerCase();
     // Matching ignores case on both sides, but the queued job gets the file name as listed.
     if ((filter!=null) && (fname.indexOf(filter)<0)) continue;
     String ext=FileUtil.getExtension(fname).toLowerCase();
     // A file matching several entries is queued once per matching entry.
     if (ext.equals(format))
      JobQueue.addJob(new PortalJob(job.getUser(),server,model,job.getTempDir(),tempfiles[k]));
    }
   }
  }
 }
}
