/*
 * Describes what part of the data a request asks for and carries it through the serial stream. The
 * range feeds getArea. Params, prefix, file filter, view, query and ids are kept as given, and
 * writeTo and readFrom handle them under matching keys.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A selection of data: a range (its area is width times height), params (models or layer
 * names), the prefix and file filter that limit the data files, a view name, a query and ids.
 */
public class IServerSelection implements Serial
{
   private double minx = 0;
   private double miny = 0;
   private double maxx = 0;
   private double maxy = 0;
   private Vector params = null;
   private String prefix = null;
   private Hashtable fileFilter = null;
   private String view = null;
   private Hashtable query = null;
   private Vector ids = null;

   public IServerSelection()
   {
   }

   public double getMinX()
   {
      return minx;
   }

   public double getMinY()
   {
      return miny;
   }

   public double getMaxX()
   {
      return maxx;
   }

   public double getMaxY()
   {
      return maxy;
   }

   public void setRange(double minx, double miny, double maxx, double maxy)
   {
      this.minx = minx;
      this.miny = miny;
      this.maxx = maxx;
      this.maxy = maxy;
   }

   /**
    * The area of the range.
    */
   public double getArea()
   {
      // Math.abs makes the result the same whatever order of corners setRange got. With minx 10,
      // maxx 4, miny 0 and maxy 5, the product is -6 times 5, which is -30, and 30 is returned. A
      // range left at zero gives 0.
      return Math.abs((maxx - minx) * (maxy - miny));
   }

   public Vector getParams()
   {
      // Only params is created on demand. getFileFilter and getIds return null until they are set
      // or read.
      if (params == null) params = new Vector(5);
      return params;
   }

   public void setParams(Vector params)
   {
      this.params = params;
   }

   public String getPrefix()
   {
      return prefix;
   }

   public void setPrefix(String prefix)
   {
      this.prefix = prefix;
   }

   public Hashtable getFileFilter()
   {
      return fileFilter;
   }

   public void setFileFilter(Hashtable fileFilter)
   {
      this.fileFilter = fileFilter;
   }

   public String getView()
   {
      return view;
   }

   public void setView(String view)
   {
      this.view = view;
   }

   public void setQuery(Hashtable query)
   {
      this.query = query;
   }

   public Vector getIds()
   {
      return ids;
   }

   public void setIds(Vector ids)
   {
      this.ids = ids;
   }

   public void writeTo(SerialOutputStream o)
   {
      o.openComplexObject(getClass().getName());
      o.write2("minx", Double.valueOf(minx));
      o.write2("miny", Double.valueOf(miny));
      o.write2("maxx", Double.valueOf(maxx));
      o.write2("maxy", Double.valueOf(maxy));
      o.write2("params", params);
      o.write2("prefix", prefix);
      o.write2("file_filter", fileFilter);
      o.write2("view", view);
      o.write2("query", query);
      o.write2("ids", ids);
      o.closeComplexObject();
   }

   public Object readFrom(SerialInputStream i)
   {
      for (;;)
      {
         String t = i.readNextToken();
         if (t == null || t.equals("}")) break;
         Object v = i.read();
         // Range keys go through number, so null gives 0. Other keys are cast straight to their
         // field type, and keys absent from the stream leave the field unchanged.
         if (t.equals("minx")) minx = number(v);
         else if (t.equals("miny")) miny = number(v);
         else if (t.equals("maxx")) maxx = number(v);
         else if (t.equals("maxy")) maxy = number(v);
         else if (t.equals("params")) params = (Vector)v;
         else if (t.equals("prefix")) prefix = (String)v;
         else if (t.equals("file_filter")) fileFilter = (Hashtable)v;
         else if (t.equals("view")) view = (String)v;
         else if (t.equals("query")) query = (Hashtable)v;
         else if (t.equals("ids")) ids = (Vector)v;
      }
      return this;
   }

   /**
    * Accepts any Number box, so a range written as an Integer reads back as a double.
    */
   private static double number(Object v)
   {
      return (v == null) ? 0 : ((Number)v).doubleValue();
   }
}
