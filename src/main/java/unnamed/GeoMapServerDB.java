/*
 * Broadcasts index changes for one data file to every GeoMap server in the options. getServers
 * collects the URL of each Server_ section whose TYPE is geomap. tellServers opens a VectorSession
 * per URL and asks it to mount or dismount. deleteIndexes first dismounts, then removes the
 * matching layer files from disk. Failures are logged per server and never stop the other servers
 * or reach the caller.
 */
package unnamed;

import ch.tormelia.service.geomap.vector.VectorSession;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * tells the GeoMap servers of the options ([Server_*] sections with TYPE=geomap) to mount or
 * drop the index of a data file.
 */
public class GeoMapServerDB
{
   /** the URLs of the GeoMap servers */
   private static Vector getServers()
   {
      Vector servers = new Vector(5);
      // Options is a Hashtable of sections, each itself a Hashtable of keys; its key order is
      // unspecified, so servers are contacted in no set order.
      Hashtable options = GeoShopServer.app.getOptions();
      Enumeration e = options.keys();
      while (e.hasMoreElements())
      {
         String section = (String)e.nextElement();
         if (!section.startsWith("Server_")) continue;
         Hashtable server = (Hashtable)options.get(section);
         // Sections without a TYPE, or with another type, are skipped without a log entry; only a
         // geomap section that lacks a URL is logged.
         if (!"geomap".equals(server.get("TYPE"))) continue;
         String url = (String)server.get("URL");
         if (url == null)
         {
            Log.error("no URL for GeoMap server " + section);
            continue;
         }
         servers.addElement(url);
      }
      return servers;
   }

   public static void mountIndexes(String model, String file)
   {
      tellServers(model, file, true);
   }

   public static void dismountIndexes(String model, String file)
   {
      tellServers(model, file, false);
   }

   /** asks each GeoMap server to mount (or dismount) the data file's index */
   private static void tellServers(String model, String file, boolean mount)
   {
      // Built once and used for both the false-reply message and the exception message.
      String what = (mount ? " can not mount " : " can not dismount ") + model + "/" + file;
      Vector servers = getServers();
      for (int i = 0; i < servers.size(); i++)
      {
         String url = (String)servers.elementAt(i);
         try
         {
            VectorSession vs = new VectorSession(url);
            // A false reply and a thrown exception are both logged, and the loop goes on with the
            // next server.
            if (!(mount ? vs.mountIndex(model, file) : vs.dismountIndex(model, file)))
               Log.error("GeoMap server " + url + what);
         }
         catch (Exception e)
         {
            Log.error("GeoMap server " + url + what, e);
         }
      }
   }

   /**
    * dismounts the data file's index on the GeoMap servers and deletes its layer files
    * <layers dir>/<layer>/<model>/<data file name without extension>_<version>.geo.
    */
   public static void deleteIndexes(String model, String file)
   {
      // Dismounting runs before deletion, so each server is asked to drop the index while its
      // files still exist.
      dismountIndexes(model, file);
      String base = FileUtil.getFileName(file).toLowerCase() + "_";
      String[] layers = new File(ConfigDB.getLayersDir()).list();
      // File.list returns null when the layers dir is missing or not a directory; nothing is
      // deleted then.
      if (layers == null) return;
      for (int i = 0; i < layers.length; i++)
      {
         String dir = ConfigDB.getLayersDir() + "/" + layers[i] + "/" + model;
         String[] files = new File(dir).list();
         if (files == null) continue;
         for (int k = 0; k < files.length; k++)
         {
            String name = files[k].toLowerCase();
            if (!name.startsWith(base) || !name.endsWith(".geo")) continue;
            // For base "roads_", "Roads_3.geo" matches with version "3". "roads_a_3.geo" gives
            // version "a_3" and is kept, since it belongs to the data file "roads_a". Matching
            // ignores case, but the file is deleted under its original name.
            String version = name.substring(base.length(), name.length() - 4);
            if (version.indexOf("_") >= 0) continue;
            Log.message("delete layer file " + dir + "/" + files[k]);
            FileUtil.deleteFile(dir + "/" + files[k]);
         }
      }
   }
}
