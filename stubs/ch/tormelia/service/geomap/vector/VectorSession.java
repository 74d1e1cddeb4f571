/**
 * Stand-in for the GeoMap map server's vector client (not the real one): answers from the binary .idx
 * indexes of the data files in the pool (DATA_DIR/pool or [GeoShopServer] POOL_DIR). Links are
 * answered for the indexes mounted with mountIndex, fit ranges for any named data file, prices from
 * the order's range and a rate. The indexes lying in the pool are mounted before the first use, as
 * a GeoMap server mounts them when it starts.
 */
package ch.tormelia.service.geomap.vector;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VectorSession
{
   /** mounted indexes: "model/name" (name: data file name without extension, lower case) -> IdxHeader */
   private static Hashtable mounted = new Hashtable();
   /** whether the indexes lying in the pool were mounted, as a GeoMap server does when it starts */
   private static boolean poolMounted = false;

   private String server;

   /** header of an .idx file: page grid and data range */
   private static class IdxHeader
   {
      String model;
      String dataFile;
      int maxI;
      int maxJ;
      double minX, minY, maxX, maxY;
   }

   public VectorSession(String server)
   {
      this.server = server;
   }

   private static String getPoolDir()
   {
      AppServer app = AppServer.getInstance();
      String pool = app.getOption("GeoShopServer", "POOL_DIR");
      if (pool == null)
         pool = app.getDataDir() + "/pool";
      return pool;
   }

   /** data file name without directory and extension, lower case */
   private static String indexName(String file)
   {
      String name = new File(file).getName();
      int i = name.lastIndexOf(".");
      if (i > 0)
         name = name.substring(0, i);
      return name.toLowerCase();
   }

   private static String readString(DataInputStream in) throws IOException
   {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      return new String(b, "UTF-8");
   }

   /** reads the header of an .idx file (the layout Index.readHeader reads). */
   private static IdxHeader readHeader(String ifile) throws IOException
   {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(ifile)));
      try
      {
         IdxHeader h = new IdxHeader();
         h.maxI = in.readInt();
         h.maxJ = in.readInt();
         for (int k = 0; k < h.maxI * h.maxJ; k++)
            in.readInt();
         h.dataFile = readString(in);
         h.model = readString(in);
         readString(in); // topics
         for (int k = 0; k < 4; k++)
            in.readDouble(); // model coord bounds
         in.readInt(); // object count
         for (int k = 0; k < 3; k++)
            in.readDouble();
         h.minX = in.readDouble();
         h.minY = in.readDouble();
         h.maxX = in.readDouble();
         h.maxY = in.readDouble();
         return h;
      }
      finally
      {
         in.close();
      }
   }

   /** mounts the indexes lying in the pool's model directories once, before the first use */
   private static synchronized void mountPool()
   {
      if (poolMounted)
         return;
      poolMounted = true;
      File[] models = new File(getPoolDir()).listFiles(File::isDirectory);
      for (int m = 0; models != null && m < models.length; m++)
      {
         File[] idx = models[m].listFiles((d, n) -> n.toLowerCase().endsWith(".idx"));
         for (int k = 0; idx != null && k < idx.length; k++)
         {
            try
            {
               IdxHeader h = readHeader(idx[k].getPath());
               h.model = models[m].getName();
               mounted.put(h.model + "/" + indexName(h.dataFile), h);
            }
            catch (IOException e)
            {
            }
         }
      }
   }

   public boolean mountIndex(String model, String file)
   {
      mountPool();
      try
      {
         IdxHeader h = readHeader(getPoolDir() + "/" + model + "/" + indexName(file) + ".idx");
         h.model = model;
         h.dataFile = new File(file).getName();
         mounted.put(model + "/" + indexName(file), h);
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   public boolean dismountIndex(String model, String file)
   {
      mountPool();
      return mounted.remove(model + "/" + indexName(file)) != null;
   }

   /**
    * links of the mounted data at the point (x,y) inside the selection's range: a Hashtable per data
    * file with class (its model), id (the number of the index page holding the point) and link.
    */
   public Vector getAllLinks(IServerSelection sel, double x, double y)
   {
      mountPool();
      Vector links = new Vector();
      if (x < Math.min(sel.getMinX(), sel.getMaxX()) || x > Math.max(sel.getMinX(), sel.getMaxX())
         || y < Math.min(sel.getMinY(), sel.getMaxY()) || y > Math.max(sel.getMinY(), sel.getMaxY()))
         return links;
      Enumeration e = mounted.elements();
      while (e.hasMoreElements())
      {
         IdxHeader h = (IdxHeader) e.nextElement();
         if (x < h.minX || x > h.maxX || y < h.minY || y > h.maxY)
            continue;
         int i = 0;
         int j = 0;
         if (h.maxX > h.minX)
            i = Math.min(h.maxI - 1, (int) ((x - h.minX) / (h.maxX - h.minX) * h.maxI));
         if (h.maxY > h.minY)
            j = Math.min(h.maxJ - 1, (int) ((y - h.minY) / (h.maxY - h.minY) * h.maxJ));
         long id = (long) i * h.maxJ + j + 1;
         Hashtable link = new Hashtable(3);
         link.put("class", h.model);
         link.put("id", Long.valueOf(id));
         link.put("link", h.model + "/" + h.dataFile + "?x=" + x + "&y=" + y + "&id=" + id);
         links.addElement(link);
      }
      return links;
   }

   /** the link of the first mounted data at (x,y) whose class oclass names ("*": any), "" when none. */
   public String getFirstLink(IServerSelection sel, double x, double y, String oclass)
   {
      Vector links = getAllLinks(sel, x, y);
      for (int i = 0; i < links.size(); i++)
      {
         Hashtable link = (Hashtable) links.elementAt(i);
         String c = ((String) link.get("class")).toLowerCase();
         if (oclass.equals("*") || oclass.toLowerCase().indexOf(c) >= 0)
            return (String) link.get("link");
      }
      return "";
   }

   /**
    * the range [minx, miny, maxx, maxy] (Doubles) covering the named data files ("model/file" or
    * "file", found in any model directory of the pool).
    */
   public Vector getFitRange(Vector items) throws Exception
   {
      String pool = getPoolDir();
      double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
      boolean found = false;
      for (int k = 0; k < items.size(); k++)
      {
         String item = ((String) items.elementAt(k)).trim();
         Vector ifiles = new Vector();
         int s = item.lastIndexOf("/");
         if (s > 0)
            ifiles.addElement(pool + "/" + item.substring(0, s) + "/" + indexName(item) + ".idx");
         else
         {
            String[] models = new File(pool).list();
            for (int m = 0; models != null && m < models.length; m++)
               ifiles.addElement(pool + "/" + models[m] + "/" + indexName(item) + ".idx");
         }
         for (int f = 0; f < ifiles.size(); f++)
         {
            String ifile = (String) ifiles.elementAt(f);
            if (!new File(ifile).isFile())
               continue;
            IdxHeader h = readHeader(ifile);
            minx = Math.min(minx, h.minX);
            miny = Math.min(miny, h.minY);
            maxx = Math.max(maxx, h.maxX);
            maxy = Math.max(maxy, h.maxY);
            found = true;
         }
      }
      if (!found)
         throw new Exception("no index found for " + items);
      Vector range = new Vector(4);
      range.addElement(Double.valueOf(minx));
      range.addElement(Double.valueOf(miny));
      range.addElement(Double.valueOf(maxx));
      range.addElement(Double.valueOf(maxy));
      return range;
   }

   private String getRate(Hashtable params)
   {
      if (params != null && params.get("price.rate") != null)
         return "" + params.get("price.rate");
      AppServer app = AppServer.getInstance();
      String rate = app.getOption("Server_" + server, "PRICE_RATE");
      if (rate == null)
         rate = app.getOption("GeoShopServer", "PRICE_RATE");
      if (rate == null)
         rate = "1.0";
      return rate;
   }

   /**
    * price of the order: the area of the product's range in km2 times the rate per km2 (product
    * parameter price.rate, [Server_&lt;server&gt;] or [GeoShopServer] PRICE_RATE, default 1.0) in
    * the currency [GeoShopServer] PRICE_CURRENCY (default CHF).
    * @return [ Vector [ Double price, String currency, text lines ], Hashtable price options ]
    */
   public Vector calculatePrice(IServerOrder o)
   {
      IServerProduct p = o.getProduct();
      double area = Math.abs((p.getMaxX() - p.getMinX()) * (p.getMaxY() - p.getMinY())) / 1.0E6;
      String rate = getRate(p.getParams());
      double price = Math.round(area * Double.parseDouble(rate) * 100.0) / 100.0;
      String currency = AppServer.getInstance().getOption("GeoShopServer", "PRICE_CURRENCY");
      if (currency == null)
         currency = "CHF";

      Vector info = new Vector(5);
      info.addElement(Double.valueOf(price));
      info.addElement(currency);
      info.addElement("product " + p.getName());
      info.addElement("area " + area + " km2 at " + rate + " " + currency + "/km2");
      info.addElement("price " + price + " " + currency);

      Hashtable opts = new Hashtable(2);
      opts.put("price_area", "" + area);
      opts.put("price_rate", rate);

      Vector result = new Vector(2);
      result.addElement(info);
      result.addElement(opts);
      return result;
   }
}
