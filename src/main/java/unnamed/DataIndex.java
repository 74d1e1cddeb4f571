/*
 * Keeps a static in-memory registry of data-file indexes, keyed by lower-cased model name, where
 * each key maps to a Vector of Index objects. initialize must run first: it builds the registry
 * from one subdirectory per model under the pool directory, and every other method reads the
 * registry, which is null until then. Queries select indexes by topic, by bounding-box overlap, by
 * file-name pattern or by time window. mount, dismount, delete and upload change entries and pass
 * the change on to GeoMapServerDB, to remote upload sessions or to the job queue. calcMinMax
 * caches the overall extent that the four getters return.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geoshop.upload.UploadSession;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * static data index (index of all server datasets)
 */
public class DataIndex {
    /** index directory */
    private static String      indexDir;
    /** root of index (hashtable of Vectors of data indexes) */
    private static Hashtable   root;
    /** min x extent */
    private static Double      minX;
    /** min y extent */
    private static Double      minY;
    /** max x extent */
    private static Double      maxX;
    /** max y extent */
    private static Double      maxY;

    /** get all files as vector */
    public static Vector getFiles() {
        // Each entry is one string of the form "model;datafile;MOUNTED|DISMOUNTED;REMOTE|LOCAL",
        // for example "Roads;a.shp;MOUNTED;LOCAL", covering every index of every model, dismounted
        // ones included.
        Vector files = new Vector(1000);
        for (Enumeration e = root.elements(); e.hasMoreElements();) {
            Vector indexes = (Vector) e.nextElement();
            for (int i=0; i<indexes.size(); i++) {
                Index ind = (Index) indexes.elementAt(i);
                String buffer = null;
                if (ind.isMounted()) {
                    buffer=ind.getModel()+";"+ind.getDataFileName()+";MOUNTED";
                } else {
                    buffer=ind.getModel()+";"+ind.getDataFileName()+";DISMOUNTED";
                }
                if (ind.isRemote()) {
                    buffer += ";REMOTE";
                } else {
                    buffer += ";LOCAL";
                }
                files.addElement(buffer);
            }
        }
        return files;
    }

    /** get files for model as vector (on update files) */
    public static Vector getFiles2(String model) {
        Vector files = new Vector(1000);
        // Lookup keys are lower-cased, so any spelling of the model name matches; an unknown model
        // yields an empty Vector rather than null.
        Vector indexes = (Vector) root.get(model.toLowerCase());
        if (indexes == null) return files;
        for (int i=0; i<indexes.size(); i++) {
            Index ind = (Index) indexes.elementAt(i);
            // Each entry is a three-element Vector holding the data file name, the formatted
            // modification time and the size as a string.
            Vector f = new Vector(3);
            f.add(ind.getDataFileName());
            f.add(SysUtil.getDateAndTime(new Date(ind.getTime())));
            f.add(""+ind.getSize());
            files.add(f);
            
        }
        return files;
    }
    
    /** load data indexes of a model */
    private static void loadModelIndexes(Vector model, String dir) {
        Log.message("dir "+dir);
        File f = new File(dir);
        // A missing model directory leaves the list empty, and addModel still registers the model
        // under that empty list.
        if (!f.isDirectory()) return;
        String[] indexes = f.list();
        for (int i=0; i<indexes.length; i++) {
            // Only files with extension "idx" are read.
            if (FileUtil.getExtension(indexes[i]).compareTo("idx") == 0) {
                Index ind = new Index(dir+"/"+indexes[i]);
                // The argument passed to mount is the negated fast-boot setting; only indexes that
                // end up mounted are kept, so a file that fails to mount is left out of the
                // registry.
                ind.mount(!ConfigDB.getFastBoot());
                if (ind.isMounted()) {
                    model.addElement(ind);
                }
            }
        }
    }

    /** add model to data index (needs to be resynced then) */
    public static void addModel(String mname, boolean reload) {
        Vector index = null;
        if (reload) {
            /** index of model */
            index = new Vector(20);
            loadModelIndexes(index, indexDir+"/"+mname);
        } else {
            index = (Vector) root.get(mname.toLowerCase());
            if (index == null)  index = new Vector(20);
        }
        root.put(mname.toLowerCase(), index);
    }

    /** load data index (minimal info) */
    private static void loadModels() {
        Vector models = ModelDB.getModels();
        for (int i=0; i<models.size(); i++) {
            String mname = ((IServerModel) models.elementAt(i)).getModelName();
            Log.message("model "+mname);
            Log.incNestLevel();
            addModel(mname, true);
            Log.decNestLevel();
        }
    }
    
    /** initialize data index */
    public static void initialize() {
        Log.message("loading data index ...");
        Log.incNestLevel();
        root = new Hashtable(10);
        indexDir = ConfigDB.getPoolDir();
        loadModels();
        Log.decNestLevel();
    }

    /** get indexes for model */
    private static Vector getIndexes(String modelname) {
        return (Vector) root.get(modelname.toLowerCase());
    }

    /** get index for filename */
    private static Index getIndex(String file) {
        // The name must look like "model\datafile", for example "Roads\a.shp": the text before the
        // first backslash picks the model list, and the whole string is then compared
        // case-insensitively with each index's "model\datafile". A name without a backslash
        // returns null.
        if (file.indexOf("\\") < 0) return null;
        String model = file.substring(0,file.indexOf("\\"));
        Vector indexes = getIndexes(model);
        if (indexes == null) return null;
        for (Enumeration e = indexes.elements(); e.hasMoreElements();) {
            Index i = (Index) e.nextElement();
            String dname = (i.getModel()+"\\"+i.getDataFileName()).toLowerCase();
            if (file.toLowerCase().equals(dname)) return i;
        }
        return null;
    }

    /** get data indexes of active models within given range (client part) */
    public static Vector getDataIndexes(IServerSelection s) {  
        Vector models = s.getParams();
        long time = System.currentTimeMillis();

        Vector indexbuffer = new Vector(200);

        for (int i=0; i<models.size(); i++) {
            IServerModel m = (IServerModel) models.elementAt(i);
            String modelname = m.getModelName();
            Vector indexes = getIndexes(modelname); 
            // Models in the selection that are not in the registry are logged and skipped rather
            // than failing the whole query.
            if (indexes == null) {
                Log.error("unknown model " + modelname);
                continue;
            }
            for (int k=0; k<indexes.size(); k++) {
                Index ind = (Index) indexes.elementAt(k);
                if (!ind.isMounted() || !ind.getIndexFile().toLowerCase().endsWith(".idx")) continue;
                // index vs. active topics
    		    boolean top = false;
                for (Enumeration e = m.getTopicNames(); e.hasMoreElements();) {
                    String t = (String) e.nextElement();
                    if (ind.containsTopic(t)) {
                        top = true;
                        break;
                    }
                }
                if (!top) continue;
                // inside range
                boolean inside = IndexUtil.boxOverlap(s.getMinX(), s.getMinY(), s.getMaxX(), s.getMaxY(), 
                                                      ind.getMinX(), ind.getMinY(), ind.getMaxX(), ind.getMaxY());
                if (!inside) continue;
                // client filter
                // check wild card file filter (for files without index)
                if (s.getFileFilter() != null && s.getFileFilter().size() > 0) {
                    Hashtable p = s.getFileFilter();
                    // A file filter without an entry for this model lets every file of that model
                    // through, and the prefix is not checked as a fallback in that case.
                    if (p.get(ind.getModel()) != null) {
                        String ff = ((String) p.get(ind.getModel())).toLowerCase();
                        String filename = FileUtil.getFileName(ind.getDataFileName());
                        if (!StringUtil.matchesRegex(filename, ff))
                            continue;
                    }
                // check wild card filter
                } else if (s.getPrefix() != null && !s.getPrefix().equals("")) {
                    String filename = FileUtil.getFileName(ind.getDataFileName());
                    if (!StringUtil.matchesRegex(filename, s.getPrefix()))
                        continue;
                }
                // add index
                indexbuffer.addElement(ind);
            }
        }

        time = System.currentTimeMillis() - time;
        return indexbuffer;
    }


    /** get data indexes of active models within the ranges of the given files (server part) */
    public static Vector getDataIndexes(IServerSelection s, Vector files, boolean include) {  
        Vector indexbuffer = new Vector(200);
        // A separate selection object carries the prefix, the filter and the per-file range, so
        // the caller's selection range is never changed.
        IServerSelection sel = new IServerSelection();
        sel.setPrefix(s.getPrefix());
        sel.setFileFilter(s.getFileFilter());
        for (int i=0; i<files.size(); i++) {
            String file = (String) files.elementAt(i);
            Index fi = getIndex(file);
            if (fi != null) {
                if (include) {
                    if (!indexbuffer.contains(fi)) indexbuffer.addElement(fi);
                }
                sel.setRange(fi.getMinX(), fi.getMinY(), fi.getMaxX(), fi.getMaxY());
                Vector models = new Vector(10);
                // The file's own model is left out of the neighbour query, so only other models
                // are searched within its box; the one exception is a BaselStadt model with topic
                // AFI_Punkte, which is queried again restricted to that single topic.
                for (Enumeration e = s.getParams().elements(); e.hasMoreElements();) {
                    IServerModel m = (IServerModel) e.nextElement();
                    if (!m.getModelName().equals(fi.getModel())) {
                        models.addElement(m);
                        continue;
                    }
                	if (m.getModelName().equals("BaselStadt") && m.isTopic("AFI_Punkte")) {
                	    IServerModel mm = new IServerModel("BaselStadt");
                	    mm.addTopic("AFI_Punkte");
                	    models.addElement(mm);
                	}
                }
                sel.setParams(models);
                Vector ib = getDataIndexes(sel);
                for (int j=0; j<ib.size(); j++) {
                	Index ind = (Index) ib.elementAt(j);
                	if (!indexbuffer.contains(ind)) indexbuffer.addElement(ind);
                }
            }
        }
        
        return indexbuffer;
    }

    
    /** get data indexes of active models within given range (administration part) */
    public static Vector getDataIndexes(String mods, Long from, Long to) {  
        // Names in mods that are not loaded models add nothing.
        Vector indexbuffer = new Vector(1000);
        Vector models = StringUtil.toVector(mods);
        for (int i=0; i<models.size(); i++) {
            String modelname = (String) models.elementAt(i);
            Vector indexes = getIndexes(modelname); 
            if (indexes == null) continue;
            for (int k=0; k<indexes.size(); k++) {
                Index ind = (Index) indexes.elementAt(k);
                if (!ind.isMounted() || ! ind.getIndexFile().toLowerCase().endsWith(".idx")) continue;
                if (from != null && ind.getTime() <= from) continue;
                if (to != null && ind.getTime() > to) continue;
                indexbuffer.addElement(ind);
            }
        }
        return indexbuffer;
    }

    /** check if index is in file list */
    private static boolean indexIsInFileList(Index i, Vector files) {
        // Comparison is case-insensitive against "model\datafile", the same form getIndex expects.
        String dname = (i.getModel()+"\\"+i.getDataFileName()).toLowerCase();
        for (Enumeration e = files.elements(); e.hasMoreElements();) {
            String fname = ((String) e.nextElement()).toLowerCase();
            if (fname.equals(dname)) return true;
        }
        return false;
    }

    /** compute rectangular range from indexed geodata files */
    public static boolean setRangeFromFiles(IServerSelection s, Vector files) {
        double minx = 0d;
        double miny = 0d;
        double maxx = 0d;
        double maxy = 0d;
        // The first match seeds all four bounds, so the union does not wrongly include the origin
        // from the 0d start values.
        boolean first = true;
        for (Enumeration /* Vector[Index] */ e = root.elements(); e.hasMoreElements();) {
            Vector indexes = (Vector) e.nextElement();
            if (indexes == null) continue;
            for (Enumeration e2 = indexes.elements(); e2.hasMoreElements();) {
                Index i = (Index) e2.nextElement();
                if (!indexIsInFileList(i, files)) continue;                
                if (first) {
                    minx = i.getMinX();
                    miny = i.getMinY();
                    maxx = i.getMaxX();
                    maxy = i.getMaxY();
                    first = false;
                } else {
                    if (i.getMinX() < minx) minx = i.getMinX();
                    if (i.getMinY() < miny) miny = i.getMinY();
                    if (i.getMaxX() > maxx) maxx = i.getMaxX();
                    if (i.getMaxY() > maxy) maxy = i.getMaxY();
                }
            }
        }
        if (!first) {
            s.setRange(minx,miny,maxx,maxy);
            return true;
        } else 
            return false;
    }

    /** get last position of char */
    private static int lastIndexOf(String s, char ch) {
		int i = s.length();
	    while (--i >= 0 && s.charAt(i) != ch);
		return i;
    }
    
    /** mount data file (and remount) */
    public static void mount(String model, String datafile) {
        Vector indexes = getIndexes(model);
        if (indexes == null) return;
        boolean remounted = false;
        for (int k=0; k<indexes.size(); k++) {
            Index ind = (Index) indexes.elementAt(k);
            String df = datafile.toLowerCase();
            String di = ind.getDataFileName().toLowerCase();
            if (di.compareTo(df) == 0) {
                ind.mount(true);
                remounted = true;
            }
        }
        // With no match, datafile is taken to be new, and an index file path is built as
        // <indexDir>/<model>/<FileUtil.getFileName(datafile)>.idx; it is added only if it mounts.
        if (!remounted) {
            // not found, assume index file
            String iname = FileUtil.getFileName(datafile)+".idx";
            Index ind = new Index(indexDir+"/"+model+"/"+iname);
            ind.mount(true);
            if (ind.isMounted()) {
                indexes.addElement(ind);
            }
        }
        GeoMapServerDB.mountIndexes(model,datafile);
    }

    /** dismount data file */
    public static void dismount(String model, String datafile) {
        // Matching indexes stay in the list in the dismounted state, so mount can later find and
        // remount them.
        Vector indexes = getIndexes(model);
        if (indexes == null) return;
        for (int k=0; k<indexes.size(); k++) {
            Index ind = (Index) indexes.elementAt(k);
            String df = datafile.toLowerCase();
            String di = ind.getDataFileName().toLowerCase();
            if (di.compareTo(df) == 0) {
                ind.dismount();
            }
        }
        GeoMapServerDB.dismountIndexes(model,datafile);
    }

    /** delete data file and all associated files */
    public static void delete(String model, String datafile, String user) {
        // create Delete Jobs and put to JobQueue
        String extension = FileUtil.getExtension(datafile);
        // The option value "ON" is passed as the fallback, and each option set returned for the
        // "on_upload" and "post_upload" stages becomes its own queued DeleteJob.
        if (ConfigDB.getOptionNVL("DELETE_JOBS","ON").equals("ON")) {
        	// lookup format for DeleteOptions
        	Vector sopts = FormatDB.getDeleteOptions(extension,"on_upload",user,FileUtil.getFileName(datafile),model);
            if ( sopts != null ) {
            	for ( int i = 0; i < sopts.size() ; i++ ) {
            		Hashtable sopt = (Hashtable) sopts.elementAt(i);
            	    JobQueue.addJob(new DeleteJob(user,model,datafile,sopt));
            	}
            }
        	sopts = FormatDB.getDeleteOptions(extension,"post_upload",user,FileUtil.getFileName(datafile),model);
            if ( sopts != null ) {
            	for ( int i = 0; i < sopts.size() ; i++ ) {
            		Hashtable sopt = (Hashtable) sopts.elementAt(i);
            	    JobQueue.addJob(new DeleteJob(user,model,datafile,sopt));
            	}
            }
        }
        // end create Delete Jobs and put to JobQueue    
        boolean status = true;
        // delete file on remote server(s) if exists
        Vector portal_servers = PortalServer.getPortalServers();
        for ( int i = 0; i < portal_servers.size(); i++ ) {
            String server            = (String)    portal_servers.elementAt(i);
            String server_url        = PortalServer.getPortalServerUrl(server,model);
            // Servers without a URL for this model are skipped; on failure the session is
            // disconnected if it is still open, and the remaining servers are still tried.
            if ( server_url != null) {
                String portal_user       = PortalServer.getPortalUser(server);
                String portal_password   = PortalServer.getPortalPassword(server);
                UploadSession us = new UploadSession();
                try { 
                    us.connect(server_url,portal_user,portal_password);
                    us.deleteFile(model,datafile);
                    us.disconnect();
                } catch (Exception e) {
                    String message = "can not delete "+model+":"+datafile+" on remote server "+server+" "+e;
                    Log.error(message);
                    status = false;
                    if (us.isConnected()) try { us.disconnect(); } catch (Exception e2) {}
                }
            }
        }
        if (!status) return;
        String df = datafile.toLowerCase();
        Vector indexes = getIndexes(model);
        if (indexes == null) return;
        // Matches are collected first and removed after the loop, because removing elements while
        // enumerating the same Vector could skip entries.
        Vector dindex = new Vector(10);
        for (Enumeration e1 = indexes.elements(); e1.hasMoreElements();) {
            Index ind = (Index) e1.nextElement();
            if (ind.getDataFileName().toLowerCase().equals(df)) {
                ind.dismount();
                // delete index file
                Log.message("delete data index "+ind.getIndexFile());
                FileUtil.deleteFile(ind.getIndexFile());
                // delete data file
                Log.message("delete data file "+ind.getDataFile());
                FileUtil.deleteFile(ind.getDataFile());
                // delete the other files of the shape file (same base name)
                String fext = ".shp"; /*SHAPE*/
                // For a shape file, every file in the same directory whose base name equals the
                // data file's base name, ignoring case, is deleted too; for example "roads.shp"
                // also removes "roads.dbf" and "roads.shx".
                if (ind.getDataFile().toLowerCase().endsWith(fext)) {
                    int di = ind.getDataFile().lastIndexOf(File.separator);
                    int ei = ind.getDataFile().toLowerCase().indexOf(fext);
                    String fdir = ind.getDataFile().substring(0,di);
                    String fname = ind.getDataFile().substring(di+1,ei);
                    File ff = new File(fdir);
                    if (ff != null) {
                        String[] ffiles = ff.list();
                        for (int fi=0; fi<ffiles.length; fi++) {
                            // Names without a dot are skipped; the base name is cut at the last
                            // dot.
                            di = ffiles[fi].lastIndexOf(".");
                            if (di < 0) continue;
                            String fnamedel = ffiles[fi].substring(0,di);
                            if (fname.toLowerCase().compareTo(fnamedel.toLowerCase()) == 0) {
                                fnamedel = fdir+File.separator+ffiles[fi];
                                Log.message("delete data file "+fnamedel);
                                FileUtil.deleteFile(fnamedel);
                            }
                        }
                    }
                }
                dindex.addElement(ind);
            }
        }
        for (Enumeration e2 = dindex.elements(); e2.hasMoreElements();) {
            Index ind = (Index) e2.nextElement();
            indexes.removeElement(ind);
        }
        // delete GeoMap index
        GeoMapServerDB.deleteIndexes(model,datafile);
        // delete meta file
        String mfile = ConfigDB.getMetaDir()+"/"+model+"/"+FileUtil.getFileName(datafile)+".html";
        FileUtil.deleteFile(mfile);
    }
    
    /** upload dismounted index (copy index entry to upload directory or to remote server) */
    public static void upload(String model, String datafile) {
        Vector indexes = getIndexes(model);
        if (indexes == null) return;
        Index ind = null;
        for (int i=0; i<indexes.size(); i++) {
            Index candidate = (Index) indexes.elementAt(i);
            String df = candidate.getDataFileName().toLowerCase();
            if (datafile.toLowerCase().equals(df)) {
                ind = candidate;
                break;
            }
        }
        if (ind == null) return;
        if (ind.isRemote()) {
        	// get remote data service entry
            int i = datafile.indexOf("_");
            if ( i < 0 ) return;
            Hashtable data_server = ConfigDB.getDataServer(datafile.substring(0,i));
            if ( data_server == null ) return;
        	// send reload cmd to update service
        	UploadSession s = new UploadSession();
        	try { 
        		// Exceptions from connect, reload or disconnect are logged, and the method returns
        		// normally either way.
        		s.connect((String) data_server.get("SERVER"), (String) data_server.get("USER"), (String) data_server.get("PASSWORD"));
        		s.reloadFile(model,datafile.substring(i+1));
        		s.disconnect();
        	} catch (Exception e) {
        		Log.error("can not reload "+model+":"+datafile+" on remote server "+data_server.get("SERVER")+" "+e);
        		if (s.isConnected()) try { s.disconnect(); } catch (Exception e2) {}
        	}
        } else {
        	// local update service, copy files to UPLOAD dir
        	FileUtil.copyFile(ConfigDB.getPoolDir()+"/"+model+"/"+datafile,
        			          ConfigDB.getUploadDir(null)+"/"+datafile);
        }
    }

    /** compute min max values for all active data indexes */
    public static void calcMinMax() {
        minX=null; minY=null; maxX=null; maxY=null;
        Vector models = ModelDB.getModels();
        for (Enumeration e1 = models.elements(); e1.hasMoreElements();) {
            String modelname = ((IServerModel) e1.nextElement()).getModelName();
            Vector indexes = getIndexes(modelname);
            if (indexes == null) continue;
            for (Enumeration e2 = indexes.elements(); e2.hasMoreElements();) {
                Index i = (Index) e2.nextElement();
                if (minX != null) {
                    if (i.getMinX() < minX.doubleValue()) minX = new Double(i.getMinX());
                } else {
                    minX = new Double(i.getMinX());
                }
                if (minY != null) {
                    if (i.getMinY() < minY.doubleValue()) minY = new Double(i.getMinY());
                } else {
                    minY = new Double(i.getMinY());
                }
                if (maxX != null) {
                    if (i.getMaxX() > maxX.doubleValue()) maxX = new Double(i.getMaxX());
                } else {
                    maxX = new Double(i.getMaxX());
                }
                if (maxY != null) {
                    if (i.getMaxY() > maxY.doubleValue()) maxY = new Double(i.getMaxY());
                } else {
                    maxY = new Double(i.getMaxY());
                }
            }
        }
    }

    /** get min X */
    public static double getMinX() {
        // Each getter returns a default until calcMinMax has found an index: 0 for the minima and
        // 1000000 for the maxima.
        if (minX == null) return 0d;
        return minX.doubleValue();
    }
    /** get max X */
    public static double getMaxX() {
        if (maxX == null) return 1000000d;
        return maxX.doubleValue();
    }
    /** get min y */
    public static double getMinY() {
        if (minY == null) return 0d;
        return minY.doubleValue();
    }
    /** get max y */
    public static double getMaxY() {
        if (maxY == null) return 1000000d;
        return maxY.doubleValue();
    }
}
