/*
 * A job that installs an uploaded geo file. It derives the data file name, model, layer and
 * version from the file's index header and its own name, and requires the "upload_<model>"
 * privilege. It then copies the file into the layers directory under layer/model, with the model's
 * indexes dismounted during the copy, and notifies portal servers on success. geofile and prefix
 * are the job's only state and are written and read through jobWriteTo and jobReadFrom, so a
 * restored job can still execute.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;

/**
 * GeoJob implements the upload of a geo-file.
 */
public class GeoJob extends Job {
       
   private String geofile;
   private String prefix;
   
   public GeoJob(String user, String dir, String ifile, String fname) {
      create(user);
      // The user must exist, since the result of getUser is used directly. The user's prefix is
      // prepended unless fname already starts with it.
      prefix = UserDB.getUser(user).getPrefix();
      if (prefix != null && !fname.startsWith(prefix)) 
         geofile = prefix + fname;
      else
         geofile = fname;
      setInfo("upload of geo file "+geofile);
      moveToTempDir(dir,ifile,geofile);     
   }
   
   private boolean copyGeoFile(String layer, String model, String dname2, String version){
   	   
       try{
        String org=getTempDir()+"/"+geofile;
        String dest  = ConfigDB.getLayersDir()+"/"+layer;
   	    File f = new File(dest);
   	    // mkdir makes only one level, so the layer and model directories are created one at a time
   	    // under the layers directory.
   	    if (!f.isDirectory()) f.mkdir();    
   		dest  = dest+"/"+model;
   		f = new File(dest);
   		if (!f.isDirectory()) f.mkdir();
   	    dest = dest+"/"+dname2+"_"+version;
   	    return FileUtil.copyFile(org,dest);      	   
       }catch (Exception e){
         Log.error("unable to copy geo file", e);
         return false;
       }
   }
   
   /* Execute service for job. Return status. */
   public int execute(){
      String model 	 = null;
      String dname 	 = null;
      String dname2	 = null;
      String layer 	 = null;
      String gname 	 = null;
      String version = null;
      
      try {
       Index ind = new Index(getTempDir()+"/"+geofile);
       ind.readHeader();
       dname = ind.getDataFileNameOrg();
       if (prefix != null && !dname.startsWith(prefix))
         dname = prefix + dname;             
       model = ind.getModel();
       
       // Worked example: geofile "p_roads_streets_3" with data file "p_roads.itf" gives version
       // "3", dname2 "p_roads" and layer "streets". This relies on geofile starting with dname2
       // plus one separator character.
       version = geofile.substring(geofile.lastIndexOf("_")+1,geofile.length());
       String temp = geofile.substring(0,geofile.lastIndexOf("_"));
       dname2 = dname.substring(0,dname.lastIndexOf("."));
       layer = temp.substring(dname2.length()+1,temp.length());
       ind = null;
       
      } catch (Exception e) {
       Log.error("unable to extract index info from "+geofile, e);
       return -1;
      }
      
      if (!hasPrivilege("upload_"+model)) {
        Log.security("user "+getUser()+" has no privilege to upload data from "+model);
        return -1;
      }
  
      try {
               
       // The indexes are remounted even when the copy fails, but portal servers are notified only
       // after a successful copy.
       GeoMapServerDB.dismountIndexes(model, dname);
       
       boolean status = copyGeoFile(layer,model,dname2,version);
       
       GeoMapServerDB.mountIndexes(model, dname);
       if (status) PortalServer.sendToPortalServers(this,model);
       
       if (!status) return -1;
               
       return 0;
       
      } catch (Exception e) {
         Log.error("GeoJob:execute()",e);
         return -1;
      }
   }

   public void stop(){
      Log.message("stopping geo job "+getId()+" ...");
      setState(1);
      Log.message("geo job "+getId()+" stopped.");
   }
   
   
   /**
    * Leaves prefix and geofile null until jobReadFrom fills them.
    */
   public GeoJob(){
   }
   
   
   public void jobWriteTo(SerialOutputStream o){
     o.write2("prefix",prefix);
     o.write2("geofile",geofile);
   }
   
   public void jobReadFrom(SerialInputStream i){
     
     // Reads name/value pairs until "}" or the end of input. Only the "prefix" and "geofile"
     // tokens set fields.
     while (true){
       String t = i.readNextToken();
       if ((t==null) ||(t.compareTo("}")==0))
          break;
       if (t.compareTo("prefix")==0)
          prefix = (String)i.read();
       else if (t.compareTo("geofile")==0)
          geofile = (String)i.read();
     }   
   }   
   
}
