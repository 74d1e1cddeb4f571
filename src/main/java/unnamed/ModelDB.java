/*
 * Holds parsed data models in a static vector. initialize scans models, models23 and models24
 * below the user directory, recursing into subdirectories and parsing each ".ili" file; the last
 * two directories are created when missing. addModel replaces any model of the same name, and
 * getModel looks one up by exact name. initialize has to run first, because until then models is
 * null.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerModel;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class ModelDB {

  private static Vector models;

  /**
   * version only labels the log message; parse failures are logged and skipped.
   */
  private static void addFiles(String version,String absolutePath) {
    File f = new File(absolutePath);
    String[] mods = f.list();
    if (mods == null) return;      // directory missing or unreadable
    for (int i = 0; i < mods.length; i++) {
      String   mod  = mods[i];
      String   modPath=absolutePath+"/"+mod;
      if(FileUtil.directoryExists(modPath)) {
        addFiles(version,modPath);
      }
      else if(FileUtil.getExtension(mod).equals("ili")) {
        IServerModel m = ILIComp.parse(modPath);
        if (m != null) {
          Log.message("user model"+version+" " + mod + " loaded.");
          models.addElement(m);
        }
        else {
          Log.error("could not load model " + modPath);
        }
      }
    }
  }

  public static void initialize() {
    Log.message("initializing ModelDB ...");
    Log.incNestLevel();
    models = new Vector(10);
    String modelDir = ConfigDB.getUserDir() + "/models";
    addFiles("10",modelDir);
    modelDir = ConfigDB.getUserDir() + "/models23";
    File f=new File(modelDir);
    if(!f.exists()) {
      // Only an exception from mkdir stops initialization. A false return carries on, and addFiles
      // then returns at once because list gives null.
      try{f.mkdir();}catch(Exception ex) {Log.error("could not create model-dir "+modelDir);Log.decNestLevel();return;}
    }
    addFiles("23",modelDir);
    modelDir = ConfigDB.getUserDir() + "/models24";
    f=new File(modelDir);
    if(!f.exists()) {
      try{f.mkdir();}catch(Exception ex) {Log.error("could not create model-dir "+modelDir);Log.decNestLevel();return;}
    }
    addFiles("24",modelDir);
    Log.decNestLevel();
  }

  public static void addModel(String fname) {
    IServerModel m = ILIComp.parse(fname);
    if (m == null) {
      Log.error("could not load model " + fname);
      return;
    }
    Log.message("model " + m.getModelName() + " added.");
    Enumeration e = models.elements();
    while (e.hasMoreElements()) {
      IServerModel mm = (IServerModel) e.nextElement();
      // Only the first model with the same name is removed, and the new one is appended at the
      // end.
      if (mm.getModelName().compareTo(m.getModelName()) == 0) {
        models.removeElement(mm);
        break;
      }
    }
    models.addElement(m);
  }

  /**
   * m is reset to null after each mismatch, so a name that is not found returns null.
   */
  public static IServerModel getModel(String name) {
    Enumeration e = models.elements();
    IServerModel m = null;
    while (e.hasMoreElements()) {
      m = (IServerModel) e.nextElement();
      if (m.getModelName().compareTo(name) == 0) break;
      m = null;
    }
    return(m);
  }

  /**
   * Callers get the same vector that addModel changes.
   */
  public static Vector getModels() {
    return(models);
  }

}
