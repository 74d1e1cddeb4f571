/*
 * A job that installs one uploaded configuration file. The constructor records the file's size and
 * moves the upload into the job's temp dir. execute maps the extension to a target directory,
 * checks the user's privilege, copies the file there and reloads formats or views. jobWriteTo and
 * jobReadFrom save and restore the file name, so a stored job keeps its input. execute returns -1
 * on every failure and 0 on success.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * Installs an uploaded configuration file (format, product, query, user, view, license, options
 * or service file) into its directory and refreshes what the server keeps of it in memory.
 */
public class InstallJob extends Job
{
   private String inputfile = null;

   public InstallJob(String user, String dir, String file, String fname)
   {
      create(user);
      this.inputfile = fname;
      // The size is taken from the upload's original location before moveToTempDir moves it.
      inputsize = FileUtil.getFileSize(dir + "/" + file);
      setInfo("installation of file " + fname);
      moveToTempDir(dir, file, fname);
   }

   /**
    * Returns the directory a file of this extension is installed into, or null for an unknown
    * kind of file.
    */
   private static String getInstallDir(String extension)
   {
      // Extensions are compared case-sensitively, so "FRM" is an unknown kind of file.
      if (extension.equals("frm")) return ConfigDB.getFormatDir();
      if (extension.equals("pro")) return ConfigDB.getProductDir();
      if (extension.equals("qry")) return ConfigDB.getQueryDir();
      if (extension.equals("usr")) return ConfigDB.getUsersDir();
      if (extension.equals("vi"))  return ConfigDB.getViewsDir();
      if (extension.equals("lic")) return ConfigDB.getLicenseDir();
      if (extension.equals("opt")) return ConfigDB.getOptionsDir();
      if (extension.equals("srv")) return ConfigDB.getServiceDir();
      return null;
   }

   /**
    * Returns the privilege needed to install a file of this extension: install_product for
    * products, install_script for formats and queries (they name the scripts and statements the
    * server runs), admin for all others.
    */
   private static String getPrivilege(String extension)
   {
      if (extension.equals("pro")) return "install_product";
      if (extension.equals("frm")) return "install_script";
      if (extension.equals("qry")) return "install_script";
      return "admin";
   }

   public int execute()
   {
      String extension = FileUtil.getExtension(inputfile);
      String dir = getInstallDir(extension);
      if (dir == null)
      {
         Log.error("unknown kind of file " + inputfile);
         return -1;
      }

      String privilege = getPrivilege(extension);
      // Admin alone is enough. For example, a user with install_product may install .pro files but
      // not .frm ones.
      if (!hasPrivilege("admin") && !hasPrivilege(privilege))
      {
         Log.security("user " + getUser() + " has no privilege to install " + inputfile + " (" + privilege + ")");
         return -1;
      }

      // A failed copy ends the job with -1 before any reload, so what the server holds in memory
      // stays unchanged.
      if (!FileUtil.copyFile(getTempDir() + "/" + inputfile, dir + "/" + inputfile))
      {
         Log.error("unable to install " + inputfile + " into " + dir);
         return -1;
      }
      appendToLog("file " + inputfile + " copied to directory " + dir + ".");

      // Products, queries and users are read from their files on each use; formats and views are
      // read again here.
      if (extension.equals("frm")) FormatDB.initialize();
      else if (extension.equals("vi")) ViewDB.getAllViews();

      Log.message("file " + inputfile + " installed into " + dir + ".");
      return 0;
   }

   public void stop()
   {
      Log.message("stopping install job " + getId() + " ...");
      // Sets the state and logs; nothing in execute is interrupted here.
      setState(1);
      Log.message("install job " + getId() + " stopped.");
   }

   // writeTo, readFrom ..............................................................................................

   public InstallJob()
   {
   }

   public void jobWriteTo(SerialOutputStream o)
   {
      // The key "input" must match the token jobReadFrom looks for.
      o.write2("input", inputfile);
   }

   public void jobReadFrom(SerialInputStream i)
   {
      while (true)
      {
         // Tokens are read until "}" or the end of input; any token other than "input" is skipped.
         String t = i.readNextToken();
         if (t == null) return;
         if (t.compareTo("}") == 0) return;
         if (t.compareTo("input") == 0) inputfile = (String)i.read();
      }
   }
}
