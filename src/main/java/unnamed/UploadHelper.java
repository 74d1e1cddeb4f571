/*
 * Receives a file in chunks per session and hands it off. The first chunk opens a temp file named
 * sessionId_fname and stores its stream and path in the session's params; later chunks append, and
 * a null buffer closes the file. On close, the modification time is optionally set and a
 * background UploadFile thread starts, which may run the ON_PORTAL_UPLOAD script, ensures the
 * user's upload directory exists, and passes the temp file to Loader. finishUpload closes a stream
 * left open after an error or disconnect.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

public class UploadHelper
{
  public static final int INTERNAL_ERROR           = 1006;
  
  /**
   * Runs on its own thread after the temp file has been closed, using only the values copied in
   * through its constructor.
   */
  private static class UploadFile implements Runnable
  {
    private String user;
    private String temp_fname;
    private String fname;
    private String fdate;
    private String ftime;
    private boolean on_portal_upload;
    private Hashtable options;

    public UploadFile (String user, String temp_fname, String fname, boolean on_portal_upload, Hashtable options)
    {
      this.user = user;
      this.temp_fname = temp_fname;
      this.fname   = fname;
      this.on_portal_upload = on_portal_upload;
      this.options = options;
    }
    public void display()
    {
      Log.message(">>> UploadFile "+this.user+" "+this.fname);
    }

    private void executeOnPortalUpload(String user, String script, String file)
    {
      Log.message("executing ON_PORTAL_UPLOAD script for "+file+" ...");
      ICS ics = new ICS ();
      ics.setOpt("geoshop","");
      ics.setOpt("user",user);
      ics.setOpt("script",script);
      ics.setOpt("file", file);
      String logfile = ConfigDB.getTempDir()+"/onportalupload.log";
      ics.setOpt("log",logfile);
      if (ics.run ())
      {
        Log.message("ON_PORTAL_UPLOAD script done for "+file+".");
      }
      else
        Log.error("ON_PORTAL_UPLOAD script for "+file+" aborted by error, see logfile "+logfile+" for details");
    }

    public void run ()
    {
      String script = ConfigDB.getOption("ON_PORTAL_UPLOAD");
      // The script runs only when the flag is set, the option is configured, and the name ends in
      // .itf, .xtf or .idx, ignoring case.
      if (on_portal_upload && script != null &&
          (fname.toLowerCase().endsWith(".itf") ||
           fname.toLowerCase().endsWith(".xtf") || 
           fname.toLowerCase().endsWith(".idx")))
        executeOnPortalUpload (this.user, script, this.fname);

      String udir = ConfigDB.getUploadDir(this.user);
      if (!FileUtil.directoryExists(udir))
        FileUtil.createDirectory(udir);
      
      Hashtable return_options = new Hashtable(0);
      if (options != null)
      {
        return_options = new Hashtable(options.size());
        // Every option key is prefixed, so "id" becomes "return_id"; values are cast to String, so
        // options must hold Strings.
        for (Enumeration e = options.keys(); e.hasMoreElements();)
        {
          String key = (String)e.nextElement();
          String value = (String)options.get(key);
          return_options.put("return_"+key,value);
        }  
      }
      Loader.uploadFile(this.user,ConfigDB.getTempDir(),this.temp_fname,this.fname,return_options);
      FileUtil.deleteFile(ConfigDB.getTempDir()+"/"+this.fname);
    }
  }
  
  /**
   * Rejects names containing '/', '\\' or the platform separator so the temp file stays directly
   * in the temp directory; null passes.
   */
  private static boolean isPlainFileName (String fname)
  {
    if (fname == null)
      return true;
    return fname.indexOf('/') < 0 &&
           fname.indexOf('\\') < 0 &&
           fname.indexOf(File.separatorChar) < 0;
  }

  public static void uploadFile (Request r, Session s, String fname, byte[] buffer, boolean on_portal_upload, Hashtable options, String fdate, String ftime)
  {
    if (!isPlainFileName(fname))
    {
      // The error path also closes any stream left open by earlier chunks.
      r.setError(INTERNAL_ERROR,"unable to upload file "+fname+" invalid file name");
      finishUpload (s);
      return;
    }
    // The session id prefix keeps sessions that upload the same name from sharing a temp file.
    String temp_fname = r.getSessionId()+"_"+fname;                 
    String full_temp_fname = ConfigDB.getTempDir()+"/"+temp_fname;
    // A stream stored by an earlier chunk means the upload is in progress; null marks the first
    // chunk, so a null first buffer creates an empty file and closes it at once.
    FileOutputStream o = (FileOutputStream)(s.getParams().get("stream"));
    try
    {
      if (o == null)
      {
        o = new FileOutputStream(full_temp_fname);
        s.getParams().put("stream",o);
        s.getParams().put("file",full_temp_fname);
      }                                      
      if (buffer != null)
      {
        o.write(buffer);
        o.flush();
      }
      else
      {
        o.close();
        s.getParams().remove("stream");
        s.getParams().remove("file");
        
        // set file date and time
        if (fdate != null && ftime != null)
        {
          try
          {
          	File f = new File(full_temp_fname);
          	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          	// fdate and ftime are joined with a space and parsed as "yyyy-MM-dd HH:mm:ss" in the
          	// default time zone; on failure the error is logged and the upload still proceeds.
          	f.setLastModified(sdf.parse(fdate+" "+ftime).getTime());
          }
          catch (Exception e)
          {
            Log.error("unable to set date&time "+fdate+" "+ftime+" for "+fname,e);
          }
        }
        // Loading is asynchronous: this request returns before Loader finishes.
        new Thread(new UploadFile(s.getUser().getName(), temp_fname, fname, on_portal_upload, options)).start();        
      }  
    }
    catch (Exception e)
    {
      // Any I/O failure sets INTERNAL_ERROR and closes the pending stream.
      r.setError(INTERNAL_ERROR,"unable to upload file "+fname+" "+e.toString());
      finishUpload (s);
    }      
  }
  
  /**
   * Does nothing when no stream is pending and ignores close errors; the temp file stays on disk.
   */
  public static void finishUpload (Session s)
  {
    try
    {
      FileOutputStream o = (FileOutputStream)(s.getParams().get("stream"));
      if (o != null)
      {
        o.close();
        s.getParams().remove("stream");
        s.getParams().remove("file");
      }  
    }  
    catch (Exception e)
    {
     }
  }
}
