package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.util.Hashtable;

/**
 * Runs the pre_upload, main and post_upload scripts of a format's first on_upload service on an
 * uploaded file (any format but itf and xtf), then hands the returned options on to the next
 * phase with Loader.formatJob.
 */
public class UploadJob extends Job
{
   private String inputfile = null;
   private Hashtable formatm = null;
   private String format = null;
   private Hashtable sopt = null;
   private Map options = null;

   public UploadJob(String user, String inputdir, String inputfile, String fname, Hashtable formatm)
   {
      create(user);

      this.inputfile = fname;
      this.formatm = formatm;

      format = (String)formatm.get("extension");
      sopt = FormatDB.getFirstServiceOptions(formatm);
      inputsize = FileUtil.getFileSize(inputdir + "/" + inputfile);

      setInfo("upload " + format + " for " + fname
         + " (size=" + inputsize + ", description=" + getDescription(sopt) + ")");

      setService(FormatDB.getFirstService(formatm));

      // move inputfile from inputdir to the temporary directory
      moveToTempDir(inputdir, inputfile, fname);
   }

   /**
    * Runs the pre_upload script of the service options, else the global PRE_UPLOAD, if any.
    */
   private int executePreUpload()
   {
      String script = (String)sopt.get("pre_upload");
      if (script == null) script = ConfigDB.getOption("PRE_UPLOAD");
      if (script == null) return 0;
      if (options == null) return 0;
      options.put("script", script);
      return ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);
   }

   /**
    * Runs the main script of the service options. When the script replaced the input file, the
    * first file with the format's extension in the temp directory becomes the input file.
    */
   private int executeMain()
   {
      options.put("script", (String)sopt.get("script"));
      int status = ICSServerDB.executeFirstService(this, getUser(), options);

      if (status == 0 && !FileUtil.fileExists(getTempDir() + "/" + inputfile))
      {
         String[] files = new File(getTempDir()).list();
         for (int i = 0; i < files.length; i++)
         {
            if (FileUtil.getExtension(files[i]).equals(format))
            {
               inputfile = files[i];
               break;
            }
         }
      }

      if (status != 0) email();
      return status;
   }

   /**
    * Runs the post_upload script of the service options, else the global POST_UPLOAD, if any.
    */
   private int executePostUpload()
   {
      String script = (String)sopt.get("post_upload");
      if (script == null) script = ConfigDB.getOption("POST_UPLOAD");
      if (script == null) return 0;
      if (options == null) return 0;
      options.put("script", script);
      return ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);
   }

   /**
    * Mails the user about a failed upload, to the preference upload.email or else order.email;
    * nothing is sent without an address.
    */
   public void email()
   {
      String email = null;
      IServerUser u = UserDB.getUser(getUser());
      if (u != null)
      {
         Hashtable prefs = u.getPreferences();
         if (prefs != null)
         {
            email = (String)prefs.get("upload.email");
            if (email == null) email = (String)prefs.get("order.email");
         }
      }
      if (email == null || email.trim().equals("")) return;

      String email_file = getTempDir() + "/email.txt";
      Hashtable email_opts = new Hashtable(10);
      email_opts.put("inputfile", inputfile);
      FilePreprocessor.process(ConfigDB.getTemplateDir() + "/de/upload_error_email", email_file, email_opts);
      GeoShopServer.app.sendEMail(email, null, ConfigDB.getAppliName() + ": upload of " + inputfile, email_file, null, "" + getId());
   }

   private void setOptions()
   {
      options = new Map(100);
      Util.mergeHashtables(options, ConfigDB.getOptions());
      Util.mergeHashtables(options, sopt);

      options.put("input", getTempDir() + "/" + inputfile);
      options.put("input_file", FileUtil.getFileName(inputfile));
      options.put("output", getTempDir() + "/" + FileUtil.getFileName(inputfile));
      options.put("output_dir", getTempDir());
      options.put("output_file", FileUtil.getFileName(inputfile));

      options.put("upload_dir", ConfigDB.getUploadDir(getUser()));
      options.put("input_dir", ConfigDB.getPoolDir());
      options.put("view_dir", ConfigDB.getLayersDir());

      options.put("user", getUser());

      IServerUser u = UserDB.getUser(getUser());
      if (u != null && u.getPrefix() != null) options.put("prefix", u.getPrefix());
      else options.put("prefix", "");
   }

   /**
    * Runs pre_upload, main and post_upload and, without error, queues the next phase of the format.
    */
   public int execute()
   {
      format = (String)formatm.get("extension");
      sopt = FormatDB.getFirstServiceOptions(formatm);
      String copy_log = (String)sopt.get("copy_log");
      if (copy_log != null)
      {
         // A leading backslash makes copy_log relative to the root dir.
         if (copy_log.startsWith("\\")) setLogCopy(ConfigDB.getRootDir() + copy_log);
         else setLogCopy(copy_log);
      }
      setOptions();
      int status = executePreUpload();
      if (status == 0) status = executeMain(); else Log.error("executePreUpload() terminated with " + status);
      if (status == 0) status = executePostUpload(); else Log.error("executeMain() terminated with " + status);
      if (status == 0) Loader.formatJob(false, formatm, getUser(), getTempDir(), inputfile, inputfile, getReturnOptions());
      else Log.error("executePostUpload() terminated with " + status);
      return status;
   }

   public void stop()
   {
      Log.message("stopping upload job " + getId() + " ...");
      stopAllServices();
      setState(1);
      Log.message("upload job " + getId() + " stopped.");
   }

   // writeTo, readFrom ..............................................................................................

   public UploadJob()
   {
   }

   public void jobWriteTo(SerialOutputStream o)
   {
      o.write2("format", formatm);
      o.write2("input", inputfile);
   }

   public void jobReadFrom(SerialInputStream i)
   {
      while (true)
      {
         String t = i.readNextToken();
         if (t == null) return;
         if (t.compareTo("}") == 0) return;
         if (t.compareTo("format") == 0) formatm = (Hashtable)i.read();
         else if (t.compareTo("input") == 0) inputfile = (String)i.read();
      }
   }
}
