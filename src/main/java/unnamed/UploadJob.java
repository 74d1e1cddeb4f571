/*
 * Builds an upload job for a format without a model; the superclass does the work, and this class
 * passes an empty model and sets the job info.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Runs the pre_upload, main and post_upload scripts of a format's first on_upload service on an
 * uploaded file (any format but itf and xtf), as PreUploadJob does, then hands the returned
 * options on to the next phase with Loader.formatJob.
 */
public class UploadJob extends PreUploadJob
{
   public UploadJob(String user, String inputdir, String inputfile, String fname, Hashtable formatm)
   {
      // formats other than itf and xtf have no model, as Loader.formatJob passes it to PreUploadJob
      super(user, inputdir, inputfile, fname, formatm, "");
      // Runs after super, so inputsize already holds what the superclass constructor set.
      setInfo("upload " + formatm.get("extension") + " for " + fname + " (size=" + inputsize
         + ", description=" + getDescription(FormatDB.getFirstServiceOptions(formatm)) + ")");
   }

   public UploadJob()
   {
   }
}
