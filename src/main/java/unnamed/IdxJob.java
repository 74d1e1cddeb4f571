/*
 * Installs an uploaded index file into a model's pool directory. The constructor gives the file
 * the user's prefix and moves the upload into the job's temp dir. execute reads the model from the
 * index header and checks that each path stays inside its base directory and that the user holds
 * the upload privilege for that model. It then copies the file in while the data is dismounted.
 * jobWriteTo and jobReadFrom persist the file name.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;

public class IdxJob extends Job
{
   private String idxfile = null;

   public IdxJob(String user, String dir, String ifile, String fname)
   {
       create(user);

       // add user prefix
       String prefix = UserDB.getUser(user).getPrefix();
       // Adds the user's prefix unless the name already starts with it. For example, prefix ab_
       // and name x.idx give ab_x.idx, while ab_x.idx stays unchanged.
       if (prefix != null && !fname.startsWith(prefix))
          idxfile = prefix+fname;
       else
          idxfile = fname;

       setInfo("upload of idx file "+idxfile);
       moveToTempDir(dir, ifile, idxfile);
   }

   /**
    * Compares canonical paths, so any .. segments are resolved first; for example, base /p and
    * path /p/../q become /p and /q, and the check fails. Appending the separator stops /p2 from
    * passing as inside /p.
    */
   private static boolean isInside(String base, String path)
   {
      try
      {
         String b = new File(base).getCanonicalPath();
         String p = new File(path).getCanonicalPath();
         return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
      }
      catch(IOException e)
      {
         return false;
      }
   }

   private boolean copyIdxFile(String model)
   {
       boolean status;
       try
       {
         String org = getTempDir()+"/"+idxfile;
         String dest = ConfigDB.getPoolDir()+"/"+model+"/"+idxfile;
         status = FileUtil.copyFile(org, dest);
       }
       catch(Exception e)
       {
          Log.error("unable to copy files", e);
          status = false;
       }
       return status;
   }
   
   public int execute()
   {
      String model = null;
      String dfile = null;

      if (!isInside(getTempDir(), getTempDir()+"/"+idxfile))
      {
         Log.security("invalid index file name "+idxfile);
         return -1;
      }
                
      try
      {
         Index ind = new Index(getTempDir()+"/"+idxfile);
         ind.readHeader();
         model = ind.getModel();
         dfile = FileUtil.getFileName(idxfile) + ".itf";
      }
      catch(Exception e)
      {
         Log.error("unable to extract index info from "+idxfile, e);
         return -1;
      }

      String modelDir = ConfigDB.getPoolDir()+"/"+model;
      // The model name comes from the uploaded index header, so the model dir must stay inside the
      // pool dir and the file must stay inside the model dir.
      if (model == null || !isInside(ConfigDB.getPoolDir(), modelDir) || !isInside(modelDir, modelDir+"/"+idxfile))
      {
         Log.security("invalid model "+model+" or index file name "+idxfile);
         return -1;
      }

      // The required privilege is upload_ followed by the model name.
      if (!hasPrivilege("upload_"+model))
      {
         Log.security("user "+getUser()+" has no privilege to upload data from "+model);
         return -1;
      }
      
      try
      {
         // mount runs whether or not the copy succeeded, so the data is remounted either way; the
         // portal servers are notified only after a successful copy.
         DataIndex.dismount(model, dfile);
         boolean status = copyIdxFile(model);
         DataIndex.mount(model, dfile);
         if (status) PortalServer.sendToPortalServers(this, model);         
         if (status)
            return 0;
         else
           return -1;
      }
      catch(Exception e)
      {
         Log.error("IndexJob:execute()", e);
         return -1;
      }
   }
    
   public void stop()
   {
      Log.message("stopping index job "+getId()+" ...");
      setState(1);
      Log.message("index job "+getId()+" stopped.");
   }

   // writeTo, readFrom ..............................................................................................

   public IdxJob() { }

   public void jobWriteTo(SerialOutputStream o)
   {
      o.write2("idxfile", idxfile);
   }

   /**
    * Reads tokens until a closing brace or the end of the stream; tokens other than idxfile are
    * passed over one at a time.
    */
   public void jobReadFrom(SerialInputStream i)
   {
      while (true)
      {
         String t = i.readNextToken();
         if (t == null) return;
         if (t.compareTo("}") == 0) return;
         if (t.compareTo("idxfile") == 0) { idxfile = (String)i.read(); continue; }
      }
   }
}
