/*
 * Writes image bytes and URL contents to files, reporting any failure by a log entry and a null or
 * false result instead of an exception.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * saves images of the GeoMap server and downloads images.
 */
public class RasterUtil
{
   /**
    * saves the image of an ImageSession.getImage result ([ byte[] image, String format, ... ])
    * under a new name in the image directory.
    * @return the file name (without directory), null on error
    */
   public static String saveImage(Vector ires)
   {
      try
      {
         byte[] image = (byte[])ires.elementAt(0);
         String format = (String)ires.elementAt(1);
         File dir = new File(ConfigDB.getImageDirWin());
         // mkdirs creates the image directory on first use. createTempFile then picks a name not
         // yet taken there, starting with img and ending in the format, e.g. png gives
         // img<digits>.png.
         dir.mkdirs();
         File f = File.createTempFile("img", "." + format, dir);
         FileOutputStream out = new FileOutputStream(f);
         out.write(image);
         out.close();
         return f.getName();
      }
      catch (Exception e)
      {
         Log.error("unable to save image", e);
         return null;
      }
   }

   /** downloads url into file; true on success */
   public static boolean saveURL(String url, String file)
   {
      try
      {
         InputStream in = new URL(url).openStream();
         FileOutputStream out = new FileOutputStream(file);
         byte[] buffer = new byte[8192];
         int n;
         while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
         out.close();
         in.close();
         return true;
      }
      catch (Exception e)
      {
         Log.error("unable to save " + url + " into " + file, e);
         return false;
      }
   }
}
