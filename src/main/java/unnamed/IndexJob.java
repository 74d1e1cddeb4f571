/*
 * Runs the indexing of one uploaded data file as a server job. The constructor puts the user's
 * prefix on the file name and calls moveToTempDir. execute then runs the pre-upload script, the
 * index service, the post-upload script and a format job, each only after the one before returned
 * 0. After a successful index run, postProcess dismounts the old index and may delete old indexes.
 * It then copies itf, xtf and idx files to the pool and geo files into the layers tree, and mounts
 * again. All service calls share one options map from setOptions, and only its script entry
 * changes per step.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.util.Hashtable;

public class IndexJob extends Job {

  final private static String itf = "itf";
  final private static String xtf = "xtf";
  final private static String idx = "idx";
  
  private String format = null;
  private String model = null; /* model */
  private String inputfile = null;
  private Hashtable formatm = null;
  private Hashtable sopt = null;
  private Map options = null;
  
	public IndexJob(String user, String model, String inputdir, String inputfile, String fname, Hashtable formatm) {
	  create (user);
    // Example: with prefix p_ the name roads.itf becomes p_roads.itf, while p_roads.itf stays as
    // it is.
    String prefix = UserDB.getUser(user).getPrefix();
    if (prefix != null) {
      if (!fname.startsWith(prefix)) {
        this.inputfile = prefix + fname;
      } else {
        this.inputfile = fname;
      }
    } else {
      this.inputfile = fname;
    }
    this.formatm = formatm;
    this.format  = (String)formatm.get("extension");
    this.model   = model;
    sopt = FormatDB.getFirstServiceOptions(formatm);
		// Here inputfile is the constructor parameter, not the prefixed field, so the size is
		// taken from the file as it lies in inputdir.
		inputsize = FileUtil.getFileSize (inputdir+"/"+inputfile);
		setInfo ("index generation for "+inputfile+" (size="+inputsize+", description="+getDescription(sopt)+")");
    setService (FormatDB.getFirstService(formatm));
    moveToTempDir(inputdir, inputfile, this.inputfile);
  }
    
    private int executePreUpload () {
      // A service pre_upload option wins over the global PRE_UPLOAD. With neither, or before
      // setOptions has built the map, the step counts as success.
      String pre_upload_script = (String)sopt.get("pre_upload");
      if (pre_upload_script == null) pre_upload_script = ConfigDB.getOption("PRE_UPLOAD");
      if (pre_upload_script == null) return 0;
      if (options == null) return 0;
      // Overwrites the shared script entry. executeIndex and executePostUpload set it again before
      // their own calls.
      options.put (	"script", pre_upload_script);
      return ICSServerDB.executeService (this, FormatDB.getFirstService (formatm), getUser(), options);
    }	
    
    private boolean copyFiles (String index_model) {
    	boolean status = true;
    	try {
        String tmp = getTempDir();
        File temp = new File (tmp);
        String [] tempfiles = temp.list();
        java.io.File f;
        // If the temp dir cannot be listed, list() returns null and the resulting exception lands
        // in the catch below, giving false.
        for (int i = 0; i < tempfiles.length; i++) {
          String ext = FileUtil.getExtension (tempfiles[i]);
          if (ext.equals(itf) || ext.equals(xtf) || ext.equals(idx)) {
            // When the service names its own index model, these files are not copied to the pool.
            if (index_model == null) {
              String org = tmp+"/"+tempfiles[i];
              String dest = ConfigDB.getPoolDir()+"/"+model+"/"+tempfiles[i];
              // Canonical checking refuses a model name that leads outside the pool, such as one
              // containing ... The file counts as failed and the loop goes on.
              if (!isInsideDir(ConfigDB.getPoolDir(), dest)) {
                Log.error("destination outside of pool directory: " + dest);
                status = false;
                continue;
              }
              if (!FileUtil.copyFile(org, dest)) {
              	if (!FileUtil.copyFile(org, dest)) {
                	status = false;
                }
              }
            }
          } else if (ext.equals("geo")) {

            String fname =  FileUtil.getFileName(inputfile);
            String dir = tempfiles[i].substring (fname.length()+1, tempfiles[i].lastIndexOf("_"));
            String vers = tempfiles[i].substring (tempfiles[i].lastIndexOf("_"));
            String org = tmp+"/"+tempfiles[i];
            String dest;
            String target = ConfigDB.getLayersDir()+"/"+dir+"/"+model+"/"+fname+vers;
            if (!isInsideDir(ConfigDB.getLayersDir(), target)) {
              Log.error("destination outside of layers directory: " + target);
              status = false;
              continue;
            }
            // mkdir creates one level only, so the dir and model levels are made in turn.
            dest = ConfigDB.getLayersDir()+"/"+dir;
            f = new java.io.File (dest);
            if (!f.isDirectory()) {
              f.mkdir();
            }
            dest = dest+"/"+model;
            f = new java.io.File (dest);
            if (!f.isDirectory()) {
              f.mkdir();
            }
            dest = dest+"/"+fname+vers;
            if (!FileUtil.copyFile(org, dest)) {     /* one retry */
              if (!FileUtil.copyFile(org, dest)) {
                status = false;
              }
            }
          }
        }
      } catch (Exception e) {
        Log.error("unable to copy files", e);
        status = false;
      }
      return status;
    }

    private static boolean isInsideDir(String base, String path) throws java.io.IOException {
      // Canonical paths resolve .. before comparing. The appended separator keeps a sibling such
      // as /pool2 from passing as inside /pool.
      String b = new File(base).getCanonicalPath();
      String p = new File(path).getCanonicalPath();
      if (!b.endsWith(File.separator)) {
        b = b + File.separator;
      }
      return p.startsWith(b);
    }
    
    private int postProcess() {
    	try {
      String script = (String)sopt.get("script");
      if (script == null) {
	      Log.error("IndexJob:postProcess(): script not defined");
	      return -1;
      }
      Map return_options = getReturnOptions();
      // Any value of this option ends post-processing as success without dismounting, copying or
      // mounting.
      String abort_increment = (String)return_options.get("return_abort_by_increment");
      if (abort_increment != null) {
	      return 0;
      }
			String index_model = (String)sopt.get("index_model");
	    // The override replaces the model field for the rest of the job, so the dismount, delete,
	    // portal send and mount below use it.
	    if (index_model != null) {
	    	model = index_model;	
	    }
	    // Dismounted before old indexes are deleted and new files copied. It is mounted again
	    // afterwards even when copying failed.
	    DataIndex.dismount(model, inputfile);
	  	String index_delete = (String)sopt.get("index_delete");
	  	// index_delete defaults to on and is compared case-insensitively; any other value keeps
	  	// the old indexes.
	  	if (index_delete == null) {
	    	index_delete = "on";
	    } else {
	    	index_delete = index_delete.toLowerCase();
	   	}
	  	if (index_delete.equals("on")) {
	    	GeoMapServerDB.deleteIndexes (model, inputfile);
	    }
	    boolean copied = copyFiles (index_model);
	    // Files that could not be copied are not sent on to the portal servers.
	    if (copied) PortalServer.sendToPortalServers (this, model);
	  	DataIndex.mount(model, inputfile); 
      return copied ? 0 : -1;
    } catch (Exception e) {
      Log.error("IndexJob:postProcess()", e);
      return -1;
    }
  }
  
  private void setOptions () {
    options = new Map(100);
    // Global options are merged first and service options second. The fixed entries below are put
    // after both merges.
    Hashtable gopt = ConfigDB.getOptions();
    Util.mergeHashtables(options, gopt);
    Util.mergeHashtables(options, sopt);
    if (format.equals(itf)) {
      options.put ("model", model);
    }  
    if ((format.equals(xtf)) ||(format.equals("xml"))){
      options.put ("model", model);
    }
    
  	options.put ("input", getTempDir()+"/"+inputfile);
    options.put ("input_dir", getTempDir());
    options.put ("input_file", FileUtil.getFileName(inputfile));
  	options.put ("output", getTempDir()+"/"+FileUtil.getFileName(inputfile));
    options.put ("output_dir", getTempDir());
    options.put ("output_file", FileUtil.getFileName(inputfile));
  	options.put ("upload_dir", ConfigDB.getUploadDir(getUser()));
    options.put ("view_dir", ConfigDB.getLayersDir());
    options.put ("user", getUser());
    IServerUser u = UserDB.getUser(getUser());
    // prefix is always put, as an empty string when the user is unknown or has no prefix.
    if (u != null) {
      if (u.getPrefix() != null) {
	      options.put ("prefix", u.getPrefix());
      } else {
	      options.put ("prefix", "");
      }
    } else {
      options.put ("prefix", "");
    }
  }
  
  private int executeIndex () {
    // Without the model's upload privilege, the job logs a security message, sets the job message,
    // sends an error email and returns -1.
    if (!hasPrivilege ("upload_"+model)) {
      String m = "user " + getUser() + " has no privilege to upload data from " + model;
      Log.security(m);
      setMessage(m);
      email (false);
      return -1;
    }
    options.put ("script", (String)sopt.get("script"));
    int status = ICSServerDB.executeService (this, FormatDB.getFirstService (formatm), getUser(), options);
    // Emails go out only for itf or xtf inputs. They reflect the index service status alone, not
    // whether postProcess later succeeds.
    if (inputfile.toLowerCase().endsWith(".itf") || inputfile.toLowerCase().endsWith(".xtf")) {
    	if (status == 0) {
    		email(true);
    	} else {
    		email(false);
    	}	
    }
    if (status == 0) {
    	status = postProcess();
    }
  	return status;
  }

  private void email (boolean success) {
  	String send_email = (String)sopt.get ("send_email");
  	if ((send_email != null) && send_email.toLowerCase().equals("off")) { /* default is on */
  		return;
  	}
  	String email = null;
    IServerUser usr = UserDB.getUser(getUser());
    if (usr != null) {
      Hashtable prefs = usr.getPreferences();
      if (prefs != null) {
        // upload.email is preferred and order.email is the fallback. A missing or blank address
        // sends nothing; send_email set to off in any case disables mail.
        email = (String)prefs.get("upload.email");
        if (email == null) {
          email = (String)prefs.get("order.email");
        }
      }
    }
    if ((email != null) && !email.trim().equals ("")) {
    	
    		String email_file = getTempDir()+"/email.txt";
    		Hashtable email_opts = new Hashtable(10);
    		email_opts.put ("model", model);
    		email_opts.put ("inputfile", inputfile);
    		email_opts.put ("logfile", FileUtil.getFileName(getLogFile()));
    		
    		if (success) {
    			FilePreprocessor.process (ConfigDB.getTemplateDir()+"/de/upload_success_email", email_file, email_opts);
		      GeoShopServer.app.sendEMail (email, null, ConfigDB.getAppliName()+": successful upload of "+model+":"+inputfile, email_file, null, ""+getId());
    		} else {
    			FilePreprocessor.process (ConfigDB.getTemplateDir()+"/de/upload_error_email", email_file, email_opts);
		      GeoShopServer.app.sendEMail (email, null, ConfigDB.getAppliName()+": error uploading "+model+":"+inputfile, email_file, null, ""+getId());
    		}
    
    }
  }
  
    private int executePostUpload () {
      String post_upload_script = (String)sopt.get("post_upload");
      if (post_upload_script == null) post_upload_script = ConfigDB.getOption("POST_UPLOAD");
      if (post_upload_script == null) return 0;
      if (options == null) return 0;
      options.put (	"script", post_upload_script);
      return ICSServerDB.executeService (this, FormatDB.getFirstService (formatm), getUser(), options);
    }	
  
	public int execute() {

    // format and sopt are read again because jobReadFrom restores only model, input and format. A
    // job rebuilt through the no-argument constructor gets them here first.
    format  = (String)formatm.get("extension");
    sopt = FormatDB.getFirstServiceOptions(formatm);
    String copy_log = (String)sopt.get("copy_log");
    if (copy_log != null) {
      // A copy_log value starting with a backslash is taken relative to the root dir; any other
      // value is used as given.
      if (copy_log.startsWith("\\")) {
        setLogCopy(ConfigDB.getRootDir()+copy_log); 
      } else {
        setLogCopy(copy_log); 
      }
    }
    setOptions();
    // Each step runs only if the one before returned 0. The format job follows only full success.
    // Without the model's upload right no pre-upload runs; executeIndex then refuses the job.
    int status = hasPrivilege ("upload_"+model) ? executePreUpload () : 0;
    if (status == 0) {
    	status = executeIndex();
    }
    if (status == 0) {
    	status = executePostUpload ();
    }
    if (status == 0) {
    	Loader.formatJob (false, formatm, getUser(), getTempDir(), inputfile, inputfile, getReturnOptions());
  	}
  	return status;
	}
	
	public void stop() {
		Log.message("stopping index job "+getId()+" ...");
		stopAllServices();
    setState (1);
		Log.message("job "+getId()+" stopped.");
	}
	
  public IndexJob() {
  }
  
	public void jobWriteTo (SerialOutputStream o) {
		// Only model, input file and format map are written, under the keys jobReadFrom reads
		// back.
		o.write2 ("model", model);
		o.write2 ("input", inputfile);
		o.write2 ("format", formatm);
	}
  
	public void jobReadFrom (SerialInputStream i) {
	  String t;
	  while (true) {
	    // Reads key/value pairs until a closing brace or end of stream. An unknown key is passed
	    // over without reading a value for it.
	    t = i.readNextToken();
	    if (t == null || t.compareTo("}") == 0) {
		    break;
	    } else if (t.compareTo("model") == 0) {
		    model = (String)i.read();
	    } else if (t.compareTo("input") == 0) {
		    inputfile = (String)i.read();
	    } else if (t.compareTo("format") == 0) {
		    formatm = (Hashtable)i.read();
	    }
	  }
	}
  
}
