/*
 * Installs an INTERLIS model file for a user as a queued job. The constructor moves the uploaded
 * file into the job's temp directory. Later, execute parses that file, checks the caller's install
 * privilege and the model name, and copies the file into the model directory for its INTERLIS
 * version. It then registers the model, creates its data and metadata directories and runs the
 * matching ICS generator scripts. Only the input file name is serialized, so execute recomputes
 * model and version from the file each time it runs.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;

//------------------------------------------------------------------------------
// install model file and generate ICS scripts for it
//------------------------------------------------------------------------------

public class ModelJob extends Job
{
 /**
  * Name of the model file inside the job temp directory; the only field that jobWriteTo and
  * jobReadFrom carry.
  */
 private String inputfile="";
 /**
  * Model name and INTERLIS version as read from the parsed file by execute; they stay empty until
  * execute has parsed it.
  */
 private String model="";
 private String version="";

 public ModelJob(String user,String inputdir,String inputfile,String fname)
 {
  create(user);
  this.inputfile=fname;
  setInfo("installation of model file "+fname);
  // execute parses the model from the temp directory under fname, so the file must be moved
  // there first.
  moveToTempDir(inputdir,inputfile,fname);
 }
//---------------------------------------------------------
//generate ICS scripts for specified model
//---------------------------------------------------------
 private int generateScripts(String model,String version)
 {
  // A folder of the system script directory is a candidate generator when its name starts with il2
  // in any case. It is used only if a folder of the same name exists in the user script directory,
  // which also receives the generated script.
  String[] dirs=(new File(ConfigDB.getSystemDir()+"/script")).list();
  for (int i=0;i<dirs.length;i++)
  {
   if (dirs[i].toLowerCase().startsWith("il2"))
   {
    String user_dir=ConfigDB.getUserDir()+"/script/"+dirs[i];
    if (FileUtil.directoryExists(user_dir))
    {
     // The whole path is lowercased, e.g. folder "IL2GEO" gives .../script/il2geo/il2geogen.cfg.
     String generator_script=(ConfigDB.getSystemDir()+"/script/"+dirs[i]+"/"+dirs[i]+"gen.cfg").toLowerCase();
     // The generator's config file must exist. The version test holds only when compareTo finds
     // the version equal to 1.0, so for any other version, such as 2.3, only the il2geo generator
     // runs.
     if (FileUtil.fileExists(generator_script) &&                                                    // generator script must be available
         (((version.compareTo("1.0")<=0) && (version.compareTo("1.0")>=0))                           // INTERLIS version must be supported
          || generator_script.toLowerCase().endsWith("il2geogen.cfg")))
     {
      appendToLog("");
      appendToLog("##############################################################################");
      appendToLog("");
      String output_script=(user_dir+"/"+model+".cfg").toLowerCase();
      // An existing script for the model is left as it is and counts as success, so reinstalling a
      // model keeps the earlier script.
      if (FileUtil.fileExists(output_script))
      {
       appendToLog("script "+output_script+" already exists!");
       appendToLog("not generated.");
      }
      else
      {
       Log.message("calling generator script "+generator_script+" for model "+model);
       ICS ics=new ICS();
       ics.setOpt("geoshop","");
       ics.setOpt("script",generator_script);
       ics.setOpt("ics_dir",ConfigDB.getUserDir());
       ics.setOpt("temp_dir",getTempDir());
       ics.setOpt("upload_dir",ConfigDB.getUploadDir(getUser()));
       ics.setOpt("job",""+getId());
       ics.setOpt("model",model);
       ics.setOpt("model_version",version);
       ics.setOpt("append_log","");                                                          // append output of generator scripts to ICS job log file
       ics.setOpt("log",ConfigDB.getJobLogDir()+"/"+getId()+".log");
       // The first failing generator ends the loop and makes the whole job return -1; generators
       // already run keep their output.
       if (!ics.run()) return(-1);
      }
     }
    }
   }
  }
  return(0);
 }
//---------------------------------------------------------
//execute model-installation
//---------------------------------------------------------
 public int execute()
 {
  String pooldir=ConfigDB.getPoolDir();
  String metadir=ConfigDB.getMetaDir();
  IServerModel m=ILIComp.parse(getTempDir()+"/"+inputfile);
  if (m==null)
  {
   Log.error("invalid model file "+inputfile,this);
   return(-1);
  }
  model=m.getModelName();
  version=m.getINTERLISVersion();
  // The privilege check comes after the parse, so an invalid file is reported as such even for
  // users without the privilege.
  if (!hasPrivilege("install_model")) { Log.security("user "+getUser()+" has no privilege to install models",this); return(-1); }
  // The name read from the file becomes a directory name under the pool directory, so it must
  // resolve to a direct child: names such as ../x or a/b are rejected before anything is written.
  if (model==null || !isDirEntry(pooldir,model))
  {
   Log.error("invalid model name "+model+" in model file "+inputfile,this);
   return(-1);
  }
  DataIndex.addModel(model,false);                                                                 // add model to model-list
  String org=getTempDir()+"/"+inputfile;
  String modeldir=ConfigDB.getModelDir();
  // Version 2.3 and 2.4 models go to their own directories; every other version, including 1.0,
  // uses the default model directory.
  if (version.equals("2.3")) modeldir=ConfigDB.getModel23Dir();
  else if (version.equals("2.4")) modeldir=ConfigDB.getModel24Dir();
  String dest=modeldir+"/"+model+".ili";
  FileUtil.copyFile(org,dest);                                                                     // copy model into models directory
  ModelDB.addModel(dest);                                                            // register model in model database
  appendToLog("model copied to directory "+modeldir+".");
  File f=null;
  // The mkdir result is ignored, so a directory left by an earlier install does not fail the job.
  f=new File(pooldir+"/"+model); f.mkdir();                                                       // create data directory
  appendToLog("data directory created.");
  f=new File(metadir+"/"+model); f.mkdir();                                                       // create metadata directory
  appendToLog("meta directory created.");
  return(generateScripts(model,version));                                                          // generate default ICS scripts for newly created model
 }
//---------------------------------------------------------
//check that name denotes a single entry directly inside dir
//---------------------------------------------------------
 private static boolean isDirEntry(String dir,String name)
 {
  try
  {
   File base=new File(dir).getCanonicalFile();
   File f=new File(base,name).getCanonicalFile();
   // Canonical paths drop . and .. parts and resolve links, so the real parent is compared with
   // the real base; an I/O error while resolving counts as not a direct entry.
   return(base.equals(f.getParentFile()));
  }
  catch (IOException e) { return(false); }
 }
//---------------------------------------------------------
//stop model job
//---------------------------------------------------------
 public void stop()
 {
  Log.message("stopping model job "+getId()+" ...");
  // Only records state 1 and logs; nothing here interrupts an execute that is already running.
  setState(1);
  Log.message("model job "+getId()+" stopped.");
 }

 public ModelJob()
 {
 }

 public void jobWriteTo(SerialOutputStream o)
 {
  // The key written here must match the one jobReadFrom looks for.
  o.write2("input",inputfile);
 }


 public void jobReadFrom(SerialInputStream i)
 {
  // Reads key/value tokens until a closing brace or the end of the stream; only the input key is
  // restored, other tokens are passed over without reading a value.
  for (;;)
  {
   String t=i.readNextToken(); if (t==null) break;
   if (t.compareTo("}")==0) break;
   else if (t.compareTo("input")==0) inputfile=(String)i.read();
  }
 }

}
