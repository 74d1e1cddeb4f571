/*
 * Loads and serves upload format definitions stored as serialized Hashtables in ".frm" files in
 * the format directory. Each definition maps "extension" to a name, and the phase keys
 * "pre_upload", "on_upload" and "post_upload" to Vectors of option Hashtables that name a
 * "service" plus optional filters. getFormat also accepts a two-line text file (extension, then
 * service), rebuilds it as such a table and writes it back; for xtf it falls back to the itf
 * definition, and it builds itf itself when no file exists. filterFormat narrows a definition to
 * one user, file, model and set of return options. The caller then walks the surviving phase with
 * getFirstService, getFirstServiceOptions and removeFirstServiceOptions, all of which change the
 * table passed in.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FormatDB {

  /**
   * Requires an "extension" and an "on_upload" Vector in which every element names a "service". It
   * logs the first gap found and returns false. An empty on_upload Vector passes.
   */
  private static boolean verify(Hashtable formatm, String fname)
  {
    if (formatm.get("extension")==null)
    {
      Log.error("extension unknown in format file "+fname); return false;
    }
    
    if (formatm.get("on_upload")==null)
    {
      Log.error("on_upload unknown in format file "+fname); return false;     
    }
    
    Vector onupload = (Vector)formatm.get("on_upload");
    for (int j=0; j<onupload.size(); j++)
    {
      Hashtable h=(Hashtable)onupload.elementAt(j);
      if (h.get("service")==null)
      {
        Log.error("service unknown in format file "+fname); return false;
      }
    }
    return true;
  }

  /* Load all formats */
  public static void initialize(){ 
    String formatDir = ConfigDB.getFormatDir();
    File f = new File(formatDir);
    String[] formats = f.list();
    boolean itf_loaded=false;
    for (int i=0; i<formats.length; i++){
      String fname = formatDir+"/"+formats[i];
      if ((FileUtil.getExtension(fname)).compareTo("frm")==0){
        Hashtable formatm=getFormat(FileUtil.getFileName(formats[i]));
        if (formatm != null){
          String extension = (String)formatm.get("extension");
          if (extension != null){
            if (extension.toLowerCase().equals("itf"))
              itf_loaded=true;
            Log.message("upload of "+extension+" format enabled.");
          }
        }
      }
    }  
    // If no loaded file declared the itf extension, getFormat("itf") builds the default itf/il2geo
    // definition and saves it as itf.frm.
    if (itf_loaded == false){
      // load internal itf format
      getFormat("itf");
      Log.message("upload of itf format enabled.");
    }
  }

  /* Return format Hashtable */
  public static Hashtable getFormat(String format) {
    String fname = ConfigDB.getFormatDir()+"/"+format+".frm";
    Hashtable formatm = null;
    formatm = (Hashtable)SerialInputStream.loadObject(fname);
    // An xtf request with no xtf.frm reuses itf.frm and relabels its extension. The relabelled
    // copy is not saved.
    if (formatm == null && format.equals("xtf")) {
      fname = ConfigDB.getFormatDir()+"/itf.frm";
      formatm = (Hashtable)SerialInputStream.loadObject(fname);
      if (formatm != null) formatm.put("extension","xtf");
    }
    if (formatm == null) {
      String extension=null;
      String service=null;
      if (format.equals("itf")){
        extension="itf";
        service="il2geo";
      } else {
        // Legacy text format: line one is the extension, line two the service name. A missing file
        // or either line missing makes the result null.
        FileInputStream fi = TextFile.open(fname);
        if (fi == null) return null;
        extension = TextFile.readln(fi);
        service = TextFile.readln(fi);
        TextFile.close(fi);
        if (extension == null || service == null) return null;
        extension = extension.toLowerCase();
      }
      formatm=new Map(2);
      formatm.put("extension", extension);
      Vector srvs=new Vector(1);
      Hashtable srv=new Hashtable(1);
      srv.put("service",service);
      srvs.addElement(srv);
      formatm.put("on_upload",srvs);
      // save format once in new ".frm" format
      SerialOutputStream.saveObject(fname,formatm);
    } 
    if (verify(formatm,fname))
      return formatm;
    else
      return null;
  }

  /**
   * An option passes only if it names a service, its state is not "off" in any case, and every
   * filter it defines matches by wildcard. The portal filter is checked against the APPLI_NAME
   * option, the user filter case-insensitively, and the file filter against the lower-cased base
   * name with the user prefix removed. For example, prefix "AB_" turns "ab_roads.itf" into
   * "roads". The model filter is skipped when model is null.
   */
  private static boolean baseFilter(Hashtable h, IServerUser user, String fname, String model) {

    /* service defined? */
    String service = (String)h.get("service");
    if (service == null) return false;
    
    /* option off ? */
    String state = (String)h.get("state");
    if ((state != null) && state.toLowerCase().equals("off")) return false; 
    
    /* application (portal) server name filter ? */
    String portal_filter = (String)h.get("portal_filter");
    if (portal_filter != null) {
      if (!StringUtil.matchesWithWildcards(GeoShopServer.app.getOptionNVL("AppServer", "APPLI_NAME", ""), portal_filter)) return false;
    }
    
    /* user name filter ? */
    String user_filter = (String)h.get("user_filter");
    if (user_filter != null) {
      if (!StringUtil.matchesWithWildcards(user.getName().toLowerCase(), user_filter.toLowerCase())) return false;
    }
     
    /* file name filter ? */
    String file_filter = (String)h.get("file_filter");
    if (file_filter != null) {
      if (user.getPrefix() != null && fname.startsWith(user.getPrefix().toLowerCase())) {
        fname = fname.substring(user.getPrefix().length());
      }
      if (!StringUtil.matchesWithWildcards(FileUtil.getFileName(fname), file_filter.toLowerCase())) return false;
    }
    
    /* model filter ? */
    String model_filter = (String)h.get("model_filter");
    if (model_filter != null && model != null) {
       if (!StringUtil.matchesWithWildcards(model, model_filter)) return false;
    }
    
    return true;
    
  }

  /**
   * Returns the options of the given phase that pass baseFilter and whose delete_job is not
   * exactly "off"; this test is case-sensitive, unlike state. A missing format, phase or user
   * gives null, and so does an empty result.
   */
  public static Vector getDeleteOptions(String format, String phase, String user, String fname, String model) {
    Hashtable formatm = getFormat(format);
    if (formatm == null) return null;
    Vector ph = (Vector)formatm.get(phase);
    if (ph == null) return null;
    
    IServerUser u = UserDB.getUser(user);
    if (u == null) return null;
    
    Vector r = new Vector(10);
    for (int i=0; i<ph.size(); i++) {
      Hashtable h = (Hashtable)ph.elementAt(i);
      if (baseFilter(h,u,fname,model)) {
        /* delete option? */
      	String delete_job = (String)h.get("delete_job");
      	if (delete_job == null || !delete_job.equals("off")) {
          r.addElement(h);
        }
      }
    }
    if (r.size() == 0) return null;
    return r;
  }

  /**
   * Chooses the first non-empty phase in the order pre_upload, on_upload, post_upload, or null
   * when all are empty or missing.
   */
  private static String getPhase(Hashtable formatm) {
    String phase = "pre_upload";
    Vector ph = (Vector)formatm.get(phase);
    if (ph == null || ph.size() == 0) {
      phase = "on_upload";
      ph = (Vector)formatm.get(phase);
      if (ph == null || ph.size() == 0) {
        phase = "post_upload";
        ph = (Vector)formatm.get(phase);
        if (ph == null || ph.size() == 0) {
          return null;
        }
      }
    }
    return phase;
  }

  /* Return modified format: all filters applied to the first non-empty phase,
   * keeping the first matching element and the elements after it.
   */
  public static Hashtable filterFormat(Hashtable formatm, String user, String fname, String model, Hashtable return_options) {
    IServerUser u = UserDB.getUser(user);
    if (u == null) {
      return null;
    }
    
    String phase = getPhase(formatm);
    if (phase == null) {
      return null;
    }
    Vector ph = (Vector)formatm.get(phase);
    Vector r = new Vector(10);
    for (int i=0; i<ph.size(); i++) {
      Hashtable h = (Hashtable)ph.elementAt(i);
      
      if (baseFilter(h,u,fname,model)) {
        /* return options filtering */
        boolean return_matched = true;
        // Each return_options key "return_X" is checked against the option's "X_filter";
        // substring(7) strips "return_". For example, return_crs with value a1 must match
        // crs_filter. Keys without a matching filter impose nothing.
        Enumeration e = return_options.keys();
        while (e.hasMoreElements()) {
          String key = (String)e.nextElement();
          if (!key.startsWith("return_")) continue;
          String value = (String)return_options.get(key);
          String option_filter_value = (String)h.get(key.substring(7)+"_filter");
          if (option_filter_value != null) {
            if (!StringUtil.matchesWithWildcards(value, option_filter_value)) {
              return_matched = false;
              break;
            }
          }
        }
        if (return_matched) {
          /* add option to filtered elements */
          r.addElement(h);
        
          /* remove other options */
          if (phase.equals("post_upload")) continue; // keep all matching elements for post
          for (int j=i+1; j<ph.size(); j++) r.addElement(ph.elementAt(j));
          break;
        }
      }
    }
    
    if (r.size() == 0) {
      // remove phase and recall filterFormat()
      formatm.remove(phase);
      if (phase.equals("pre_upload")) {
        return filterFormat(formatm, user, fname, model, return_options);
      } else if (phase.equals("on_upload")) {
        return filterFormat(formatm, user, fname, model, return_options);
      } else { // post_upload
        return null;
      }      
    }
    
    // Stores the narrowed Vector in the same table that was passed in, and returns that table.
    formatm.put(phase, r);
    
    return formatm;
  }

  /**
   * Returns the stored first option of the current phase itself, not a copy. When there is
   * nothing, it returns an empty Hashtable rather than null.
   */
  public static Hashtable getFirstServiceOptions(Hashtable formatm) {
    if (formatm == null) return new Hashtable(0);

    String phase = getPhase(formatm);
    if (phase == null) return new Hashtable(0);
      
    Vector opts = (Vector) formatm.get(phase);
    if (opts.size() == 0) return new Hashtable(0);

    return (Hashtable)opts.elementAt(0);
  }

  public static String getFirstService(Hashtable formatm) {
    Hashtable h = getFirstServiceOptions(formatm);
    if (h == null) return null;
    return (String)h.get("service");
  }

  /**
   * Drops the option that getFirstServiceOptions just returned. Removing an emptied phase makes
   * the next getPhase call advance to the following phase.
   */
  public static void removeFirstServiceOptions(Hashtable formatm) {
    String phase = getPhase(formatm);
    if (phase == null) return;

    Vector options = (Vector) formatm.get(phase);
    options.removeElementAt(0);
    if (options.size() == 0) formatm.remove(phase);
  }
  
  public static Vector getFormats(){
    
    String formatDir = ConfigDB.getFormatDir();
    File f = new File(formatDir);
    String[] formats = f.list();
    Vector results = new Vector(formats.length);
    for (int i=0; i<formats.length; i++){
      String fname = formatDir+"/"+formats[i];
      if ((FileUtil.getExtension(fname)).compareTo("frm")==0){
        // When getFormat rejects a file, a null entry is added, so callers must expect nulls in
        // the result.
        Hashtable formatm = getFormat(FileUtil.getFileName(formats[i]));
        results.add(formatm);
      }
    }
    return results;
  }
  
  public static void saveFormat(Hashtable format){

     // The file name comes from the extension, so saving replaces any definition with that
     // extension. A format without an extension is not saved.
     String extension = (String)format.get("extension");
     if (extension != null){
       SerialOutputStream.saveObject(ConfigDB.getFormatDir()+"/"+extension+".frm",format);
     }
  }
  
  public static void deleteFormat(String extension){
    FileUtil.deleteFile(ConfigDB.getFormatDir()+"/"+extension+".frm");
  }

}
