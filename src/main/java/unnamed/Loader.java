/*
 * Polls an upload directory on a background thread and turns the files found there into jobs on
 * JobQueue. enable reads the directory from ConfigDB and starts the thread. run then calls
 * loadJobs every ConfigDB.getLoaderInterval() seconds until the thread is interrupted. Each pass
 * looks first at the top directory as the admin user, then at each subdirectory as the user of
 * that name, and ends at the first file that is accepted or zip that is unpacked. uploadFile picks
 * a job type by extension, and every other extension goes through formatJob, which builds jobs
 * from a format record for each data model.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Loader implements Runnable {
  
  /**
   * Non-null exactly between enable and shutdown, which is what isEnabled reports.
   */
  private static Thread loader = null;
  private static String uploadDir;
  
  public static boolean isEnabled() {
    return(loader != null);
  }
  
  /**
   * Returns the text after the first dot, lower-cased, so "data.tar.GZ" gives "tar.gz" and a name
   * without a dot gives "".
   */
  private static String getExtension(File f) {
    String name=f.getName();
    int index=name.indexOf(".");
    if(index<0) return("");
    return(name.substring(index+1).toLowerCase());
  }

  /**
   * With first true the abort checks are skipped. With first false, the job stops when options
   * carries "return_abort" or the first service options have abort "on". Otherwise those first
   * service options are dropped, so the next service in the record is the one used. It returns
   * true once any jobs are built and queued, even if none were, and false when the record is
   * unusable or processing aborts.
   */
  public static boolean formatJob(boolean first,java.util.Hashtable fm,String user,String inputdir, String inputfile, String fname, java.util.Hashtable options) {
    if(fm==null) return(false);
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    ch.tormelia.io.SerialOutputStream sos = new ch.tormelia.io.SerialOutputStream(baos);
    // fm is written to bytes and read back so the service options removed below are taken from the
    // read-back record.
    sos.write(fm);
    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(baos.toByteArray());
    ch.tormelia.io.SerialInputStream sis = new ch.tormelia.io.SerialInputStream(bais);
    java.util.Hashtable formatm = (Hashtable)sis.read();
    String format=(String)formatm.get("extension");

    if(format==null) {
      Log.error("invalid format record without <extension> field "+formatm);
      return(false);
    }
    if(!first) {
      if(options.get("return_abort")!=null) {
        Log.message("upload processing aborted by script "+FormatDB.getFirstServiceOptions(formatm).get("script")+".");
        return(false);
      }
      if(FormatDB.getFirstServiceOptions(formatm).get("abort")!=null&&FormatDB.getFirstServiceOptions(formatm).get("abort").equals("on")) {
        Log.message("upload processing aborted by abort option.");
        return(false);
      }
      FormatDB.removeFirstServiceOptions(formatm);
    }
    if(formatm==null) return(false);

    // An itf file yields one model name and an xtf file a comma-separated list; an empty name from
    // either rejects the file. Other formats get a single "" entry, so the loop below runs once.
    List<String> models = new ArrayList<>();
    if (format.equals("itf")) {
      String model = ITFUtil.getModel(inputdir + "/" + inputfile);
      if(model.equals("")) return(false);
      models.add(model);
    } else if (format.equals("xtf")) {
      String model = XTFUtil.getModel(inputdir + "/" + inputfile);
      if(model.equals("")) return(false);
      models = new ArrayList<>(Arrays.asList(model.split(",")));
    } else {
      models.add("");
    }

    // Holds the temp path of the first job created. Each later job whose temp directory lacks the
    // file gets a copy from that path.
    String firstJobFilePath = "";
    List<Job> jobs = new ArrayList<>();
    java.util.Hashtable<String, String> loadedModels = new java.util.Hashtable<String, String>(); // Memory for models for which a job is added. Prevents duplicate uploads.
    for (int i = 0; i < models.size(); i++) {
      boolean state=true;
      String datasectionModel = models.get(i);
      // Different data-section names may expand to the same model; loadedModels then skips the
      // repeat.
      String model = ConfigDB.getLoaderModelExpanded(datasectionModel);

      if (!loadedModels.containsKey(model)) {
        loadedModels.put(model, "");
        if (format.equals("itf") || format.equals("xtf")) {
          // options is the caller's table and is shared by every iteration. The model entry and
          // every merged service option therefore carry over into later models and jobs.
          options.put("model", model);
        }

        if(!ConfigDB.isLoaderModelFiltered(model)) {
          // The filter gets a shallow copy of the record, and a null result means no job for this
          // model.
          Hashtable filterFormat = FormatDB.filterFormat(new Hashtable(formatm), user, fname, model, options);
          if(filterFormat != null) {
            // pre_upload takes precedence over on_upload, and on_upload over post_upload. For the
            // first two only the first option table is merged, while every post_upload entry
            // becomes its own job.
            if(filterFormat.get("pre_upload")!=null) {
              Util.mergeHashtables((Hashtable)((Vector)filterFormat.get("pre_upload")).elementAt(0),options);
              PreUploadJob preUploadJob = new PreUploadJob(user, inputdir, inputfile, fname, filterFormat, model);
              String targetFilePath = preUploadJob.getTempDir() + "/" + fname;
              if(!firstJobFilePath.isEmpty() && !FileUtil.fileExists(targetFilePath)) {
                FileUtil.copyFile(firstJobFilePath, targetFilePath);
              }
              jobs.add(preUploadJob);
              if (firstJobFilePath.isEmpty()) firstJobFilePath = targetFilePath;
            }
            else if(filterFormat.get("on_upload")!=null) {
              Util.mergeHashtables((Hashtable)((Vector)filterFormat.get("on_upload")).elementAt(0),options);
              // Non-INTERLIS formats get an UploadJob, and itf or xtf get an IndexJob. An input
              // name starting with "check_" is deleted instead, and no job is added.
              if(!format.equals("itf") && !format.equals("xtf")) {
                UploadJob uploadJob = new UploadJob(user, inputdir, inputfile, fname, filterFormat);
                String targetFilePath = uploadJob.getTempDir() + "/" + fname;
                if(!firstJobFilePath.isEmpty() && !FileUtil.fileExists(targetFilePath)) {
                  FileUtil.copyFile(firstJobFilePath, targetFilePath);
                }
                jobs.add(uploadJob);
                if (firstJobFilePath.isEmpty()) firstJobFilePath = targetFilePath;
              }
              else {
                if(inputfile.startsWith("check_")) FileUtil.deleteFile(inputdir + "/" + inputfile);
                else {
                  IndexJob indexJob = new IndexJob(user, model, inputdir, inputfile, fname, filterFormat);
                  String targetFilePath = indexJob.getTempDir() + "/" + fname;
                  if(!firstJobFilePath.isEmpty() && !FileUtil.fileExists(targetFilePath)) {
                    FileUtil.copyFile(firstJobFilePath, targetFilePath);
                  }
                  jobs.add(indexJob);
                  if (firstJobFilePath.isEmpty()) firstJobFilePath = targetFilePath;
                }
              }
            }
            else if(filterFormat.get("post_upload")!=null) {
              Vector sopts = (Vector)filterFormat.get("post_upload");
              for(int j=0;j<sopts.size();j++)  {
                java.util.Hashtable sopt = (java.util.Hashtable)sopts.elementAt(j);
                Util.mergeHashtables(sopt, options);
                PostUploadJob postUploadJob = new PostUploadJob(user, format, inputdir, inputfile, sopt, model);
                String targetFilePath = postUploadJob.getTempDir() + "/" + fname;
                if(!firstJobFilePath.isEmpty() && !FileUtil.fileExists(targetFilePath)) {
                  FileUtil.copyFile(firstJobFilePath, targetFilePath);
                }
                jobs.add(postUploadJob);
                if (firstJobFilePath.isEmpty()) firstJobFilePath = targetFilePath;
              }
            }
            else Log.error("invalid format record "+filterFormat);
          } 
        }
      }
    }
    // Jobs are queued only after every model has been handled, so an early return above queues
    // none of them.
    for (int i = 0; i < jobs.size(); i++) {
      JobQueue.addJob(jobs.get(i));
    }
    return(true);
  }

  /**
   * An ili file becomes a ModelJob. doc, pdf and txt become a MethaJob only when ModelDB has a
   * model under FileUtil.getFileName2(file). The eight install extensions each become an
   * InstallJob, and idx and geo get their own jobs. Everything else goes through formatJob, and
   * false results only when formatJob rejects the file.
   */
  public static boolean uploadFile(String user,String dir, String file, String fname, java.util.Hashtable options) {
    String extension=FileUtil.getExtension(file);
    if(extension.equals("ili")) {
      JobQueue.addJob(new ModelJob(user,dir,file,fname));                // upload of ili model file
      return(true);
    }
    else if((extension.equals("doc")||
             extension.equals("pdf")||
             extension.equals("txt")) &&
             ModelDB.getModel(FileUtil.getFileName2(file))!=null) {
      JobQueue.addJob(new MethaJob(user,dir,file,fname));                // upload of metainformation
      return(true);
    }
    else if(extension.equals("frm")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("pro")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("qry")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("usr")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("vi")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("lic")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("opt")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("srv")) {
      JobQueue.addJob(new InstallJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("idx")) {
      JobQueue.addJob(new IdxJob(user,dir,file,fname));
      return(true);
    }
    else if(extension.equals("geo")) {
      JobQueue.addJob(new GeoJob(user,dir,file,fname));
      return(true);
    }
    else {
      if(formatJob(true,FormatDB.getFormat(extension),user,dir,file,fname,options))
        return(true);
    }
    return(false);
  }

  /**
   * Returns true when a file was dispatched or a zip unpacked, which ends the current pass.
   */
  private static boolean loadJobs(String dir,String user) {
    File f = new File(dir);
    String files[] = f.list();
    if(files==null) {
      Log.error("directory "+dir+" not found");    // upload dir not found
      return(false);
    }
    // in upload dir vorhandene Dateien laden, bis eine beim Upload angenommen wurde
    boolean has_files=false;
    // Only decides whether at least one non-directory entry exists; the user check below is
    // skipped when there is none.
    for(int i=0;i<files.length;i++) {
      File d = new File(dir,files[i]);
      if(!d.isDirectory()) {
        has_files=true;
        break;
      }
    }
    if(!has_files) {
      return(false);
    }
    if(UserDB.getUser(user)==null) {
      Log.error("invalid upload user <"+user+">");
      return(false);
    }
    for(int i=0;i<files.length;i++) {
      String extension=FileUtil.getExtension(files[i]);
      // Zip files come first: each is tried as the zip format, and one the format rejects is
      // unpacked into dir.
      if(!extension.equals("zip")) continue;
      // Try to upload as ZIP format
      if(formatJob(true,FormatDB.getFormat("zip"),user,dir,files[i],files[i], new Hashtable())) return(true);

      // The zip is renamed to a fixed name before unpacking and deleted afterwards whether or not
      // unzipping worked. The extracted files are picked up on a later pass.
      FileUtil.renameFTP(dir+"/"+files[i],dir+"/rename.tmp");
      if(ZIP.unzip(dir+"/rename.tmp",dir)) Log.message(dir+"/"+files[i]+" unzipped.");
      else Log.error("unable to unzip "+dir+"/"+files[i]);
      FileUtil.deleteFile(dir+"/rename.tmp");
      return(true);
    }
    for(int i=0;i<files.length;i++) {
      if(uploadFile(user,dir,files[i],files[i], new Hashtable())) {
        return(true);
      }
    }
    return(false);
  }

  private static boolean loadJobs() {
    if(loadJobs(uploadDir,ConfigDB.getAdminUser())) return(true);  // Dateien in upload Verzeichnis hochladen
    File f = new File(uploadDir);
    String files[] = f.list();
    if(files==null) {
      Log.error("upload dir "+uploadDir+" not found");                   // upload dir nicht gefunden
      return(false);
    }
    for(int i=0;i<files.length;i++) {
      File d = new File(uploadDir,files[i]);
      if(d.isDirectory()) {
        // The subdirectory name is used as the user name and must exist in UserDB, or
        // loadJobs(dir,user) rejects it.
        if(loadJobs(uploadDir+"/"+files[i],files[i])) return(true);       // Dateien in Client Verzeichnisse hochladen (dir=username)
      }
    }
    return(false);
  }

  @Override
  public void run() {
    for (; ; ) {
      try {
        // The inner catch keeps the loop running after a failed pass. An InterruptedException from
        // the sleep ends the thread, and the outer catch logs any other failure, such as one while
        // reading the interval.
        try {
          if(ConfigDB.getOptionNVL("LOADER_DEBUG","OFF").equals("ON")) Log.message("running loader ...");
          loadJobs();
          if(ConfigDB.getOptionNVL("LOADER_DEBUG","OFF").equals("ON")) Log.message("loader done.");
          try{
            // Keeps the highest observed used heap, total minus free, in GeoShopServer.maxMemory.
            long maxmemory=Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
            if(maxmemory>GeoShopServer.maxMemory) GeoShopServer.maxMemory=maxmemory;
          }catch(Exception me) {Log.error("memory statistic exception ",me);}
        }
        catch (Exception je) {
          Log.error("Loader exception (1) ",je);
        }
        Thread.sleep(ConfigDB.getLoaderInterval()*1000);
      } catch (InterruptedException ie) {
        return;
      }
      catch (Exception e) {
        Log.error("Loader exception (2) ",e);
      }
    }
  }

  /**
   * FormatDB is initialized and the upload directory read before the thread starts, because each
   * pass uses both.
   */
  public static void enable() {
    Log.message("upload of zip format enabled.");
    Log.message("upload of ili format enabled.");
    Log.message("upload of idx format enabled.");
    Log.message("upload of geo format enabled.");
    FormatDB.initialize();
    uploadDir=ConfigDB.getUploadDir(null);
    loader = new Thread(new Loader());             // thread to load jobs
    loader.start();
    ConfigDB.setOption("LOADER","ON");
    Log.message("loader enabled.");
  }

  /**
   * Must only be called while the loader is enabled, since loader is dereferenced. Interrupting it
   * ends run at its sleep.
   */
  public static void shutdown() {
    loader.interrupt();
    loader=null;
  }

  public static void disable() {
    shutdown();
    ConfigDB.setOption("LOADER","OFF");
    Log.message("Loader disabled.");
  }

}
