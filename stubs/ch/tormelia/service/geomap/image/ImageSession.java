/**
 * Stand-in for the GeoMap map server's image client (not the real one): draws a blank map image of
 * the requested size and format and reports the range it shows.
 */
package ch.tormelia.service.geomap.image;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.geoshop.server.IServerSelection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

public class ImageSession
{
   private String server;
   private Logger logger = null;

   public ImageSession(String server)
   {
      this.server = server;
   }

   public void setLogger(Logger logger)
   {
      this.logger = logger;
   }

   /**
    * @return [ byte[] image, String format, Vector info [ Double minx, miny, maxx, maxy (the range
    *         shown, widened to the image's aspect ratio), Double scale ] ]
    */
   public Vector getImage(IServerSelection sel, int width, int height, Hashtable imageParams, Hashtable view,
      Vector layers, String user) throws Exception
   {
      String format = "gif";
      if (imageParams != null && imageParams.get("image_format") != null)
         format = ((String) imageParams.get("image_format")).toLowerCase();
      if (format.equals("jpeg"))
         format = "jpg";

      // range shown: the selection widened to the image's aspect ratio, centred
      double minx = Math.min(sel.getMinX(), sel.getMaxX());
      double maxx = Math.max(sel.getMinX(), sel.getMaxX());
      double miny = Math.min(sel.getMinY(), sel.getMaxY());
      double maxy = Math.max(sel.getMinY(), sel.getMaxY());
      double unit = Math.max((maxx - minx) / width, (maxy - miny) / height);
      double cx = (minx + maxx) / 2;
      double cy = (miny + maxy) / 2;
      minx = cx - unit * width / 2;
      maxx = cx + unit * width / 2;
      miny = cy - unit * height / 2;
      maxy = cy + unit * height / 2;

      // scale as asked, else from the ground size of a pixel of 0.28 mm
      double scale = unit / 0.00028;
      if (imageParams != null && imageParams.get("scale") != null)
         scale = Double.parseDouble("" + imageParams.get("scale"));

      BufferedImage image = new BufferedImage(width, height,
         format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, width, height);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (!ImageIO.write(image, format, out))
         throw new Exception("image format " + format + " not supported");

      if (logger != null)
         logger.log("GeoMap " + server + ": " + width + "x" + height + " " + format + " image of " + minx + "/" + miny
            + " .. " + maxx + "/" + maxy + " for " + user);

      Vector info = new Vector(5);
      info.addElement(Double.valueOf(minx));
      info.addElement(Double.valueOf(miny));
      info.addElement(Double.valueOf(maxx));
      info.addElement(Double.valueOf(maxy));
      info.addElement(Double.valueOf(scale));

      Vector result = new Vector(3);
      result.addElement(out.toByteArray());
      result.addElement(format);
      result.addElement(info);
      return result;
   }
}
