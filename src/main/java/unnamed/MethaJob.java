/*
 * Copies one uploaded metadata file into the model directory as a job. The constructor records the
 * file name and moves the file into the job's temp directory, and execute copies it from there
 * later. jobWriteTo and jobReadFrom keep the name across a save and reload of the job, so execute
 * still finds the file.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * Installs a metadata file (.doc, .pdf, .txt) of a loaded model into the model directory under
 * the lower-case model name, where OrderJob.copyMetaInfo adds it to each delivery of the model.
 */
public class MethaJob extends Job
{
   /**
    * Name of the file inside the temp directory; execute takes both the destination name and its
    * extension from it.
    */
   private String inputfile = null;

   public MethaJob(String user, String dir, String file, String fname)
   {
      create(user);
      this.inputfile = fname;
      // The size is read at dir/file before moveToTempDir runs.
      inputsize = FileUtil.getFileSize(dir + "/" + file);
      setInfo("installation of metadata file " + fname);
      moveToTempDir(dir, file, fname);
   }

   public int execute()
   {
      String dest = ConfigDB.getModelDir() + "/" + FileUtil.getFileName(inputfile) + "." + FileUtil.getExtension(inputfile);
      // A failed copy returns -1, which RunnableJob counts as failure and turns into state 1.
      if (!FileUtil.copyFile(getTempDir() + "/" + inputfile, dest))
      {
         Log.error("unable to install metadata file " + inputfile + " as " + dest);
         return -1;
      }
      appendToLog("metadata file " + inputfile + " copied to " + dest + ".");
      Log.message("metadata file " + inputfile + " installed as " + dest + ".");
      return 0;
   }

   public void stop()
   {
      Log.message("stopping metadata job " + getId() + " ...");
      setState(1);
      Log.message("metadata job " + getId() + " stopped.");
   }

   // writeTo, readFrom ..............................................................................................

   public MethaJob()
   {
   }

   public void jobWriteTo(SerialOutputStream o)
   {
      o.write2("input", inputfile);
   }

   /**
    * Reads the name/value pairs that jobWriteTo wrote, until the closing brace or the end of the
    * stream.
    */
   public void jobReadFrom(SerialInputStream i)
   {
      while (true)
      {
         String t = i.readNextToken();
         if (t == null) return;
         if (t.compareTo("}") == 0) return;
         if (t.compareTo("input") == 0) inputfile = (String)i.read();
      }
   }
}
