/*
 * Holds one user account, its rights and its data limits, and carries it through the serial
 * stream. Privileges are plain strings in a Vector. setPrivilege adds one if it is absent,
 * hasPrivilege and the named checks test membership, and canUpload looks for any upload_ prefix.
 * Lists and tables are created empty on first access, so these checks also work on a user read
 * from a stream with no privileges. writeTo and readFrom use the same key for every field.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A user of the shop: name, password, privileges (names such as "admin", "client", "multi",
 * "upload_&lt;model&gt;"), preferences, the prefix and file filter (model name to pattern) that limit
 * the data files, the names of the queries, views and products the user may use, the name of the
 * user this one is based on, and a range.
 */
public class IServerUser implements Serial
{
   private String name = null;
   private String password = null;
   /**
    * Null until it is first asked for or read. writeTo writes what is held, so a user whose lists
    * were never touched is written with null there.
    */
   private Vector privileges = null;
   private Hashtable preferences = null;
   private String prefix = null;
   private Hashtable fileFilter = null;
   private Vector queries = null;
   private Vector views = null;
   private Vector products = null;
   private String base = null;
   private double minx = 0;
   private double miny = 0;
   private double maxx = 0;
   private double maxy = 0;

   public IServerUser()
   {
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public Vector getPrivileges()
   {
      if (privileges == null) privileges = new Vector(5);
      return privileges;
   }

   public void setPrivileges(Vector privileges)
   {
      this.privileges = privileges;
   }

   /**
    * Adds one privilege; one the user holds already is not added again.
    */
   public void setPrivilege(String privilege)
   {
      // Keeps the list free of duplicates as long as privileges come in through here.
      // setPrivileges and readFrom take a list as it is.
      if (!hasPrivilege(privilege)) getPrivileges().addElement(privilege);
   }

   public boolean hasPrivilege(String privilege)
   {
      // Uses Vector.contains, so the match is by equals: exact and case-sensitive, which means
      // "Admin" does not count as "admin".
      return getPrivileges().contains(privilege);
   }

   public boolean hasAdminPrivilege()
   {
      return hasPrivilege("admin");
   }

   public boolean hasClientPrivilege()
   {
      return hasPrivilege("client");
   }

   public boolean hasMultiSessionPrivilege()
   {
      return hasPrivilege("multi");
   }

   /**
    * True when the user holds an upload privilege for some model ("upload_&lt;model&gt;").
    */
   public boolean canUpload()
   {
      for (Enumeration e = getPrivileges().elements(); e.hasMoreElements();)
      {
         Object p = e.nextElement();
         // Elements that are not Strings are skipped instead of failing the cast. A bare "upload_"
         // with no model name after it also counts.
         if (p instanceof String && ((String)p).startsWith("upload_")) return true;
      }
      return false;
   }

   public Hashtable getPreferences()
   {
      if (preferences == null) preferences = new Hashtable(10);
      return preferences;
   }

   public void setPreferences(Hashtable preferences)
   {
      this.preferences = preferences;
   }

   public Object getPreference(String key)
   {
      // A key that is not present gives null.
      return getPreferences().get(key);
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
      // Created on first use, so callers can put model patterns straight into the returned table.
      if (fileFilter == null) fileFilter = new Hashtable(5);
      return fileFilter;
   }

   public void setFileFilter(Hashtable fileFilter)
   {
      this.fileFilter = fileFilter;
   }

   public Vector getQueries()
   {
      if (queries == null) queries = new Vector(5);
      return queries;
   }

   public void setQueries(Vector queries)
   {
      this.queries = queries;
   }

   public Vector getViews()
   {
      if (views == null) views = new Vector(5);
      return views;
   }

   public void setViews(Vector views)
   {
      this.views = views;
   }

   public Vector getProducts()
   {
      if (products == null) products = new Vector(5);
      return products;
   }

   public void setProducts(Vector products)
   {
      this.products = products;
   }

   /**
    * The name of the user this one is based on, or null.
    */
   public String getBase()
   {
      return base;
   }

   /**
    * Stored as given; nothing puts min and max in order.
    */
   public void setRange(double minx, double miny, double maxx, double maxy)
   {
      this.minx = minx;
      this.miny = miny;
      this.maxx = maxx;
      this.maxy = maxy;
   }

   public void writeTo(SerialOutputStream o)
   {
      o.openComplexObject(getClass().getName());
      o.write2("name", name);
      o.write2("password", password);
      o.write2("privileges", privileges);
      o.write2("preferences", preferences);
      o.write2("prefix", prefix);
      o.write2("file_filter", fileFilter);
      o.write2("queries", queries);
      o.write2("views", views);
      o.write2("products", products);
      o.write2("base", base);
      o.write2("minx", Double.valueOf(minx));
      o.write2("miny", Double.valueOf(miny));
      o.write2("maxx", Double.valueOf(maxx));
      o.write2("maxy", Double.valueOf(maxy));
      o.closeComplexObject();
   }

   public Object readFrom(SerialInputStream i)
   {
      for (;;)
      {
         String t = i.readNextToken();
         if (t == null || t.equals("}")) break;
         Object v = i.read();
         // Range keys go through number, which turns null into 0. Fields whose keys are missing
         // keep the values they had, and unknown keys are read and skipped.
         if (t.equals("name")) name = (String)v;
         else if (t.equals("password")) password = (String)v;
         else if (t.equals("privileges")) privileges = (Vector)v;
         else if (t.equals("preferences")) preferences = (Hashtable)v;
         else if (t.equals("prefix")) prefix = (String)v;
         else if (t.equals("file_filter")) fileFilter = (Hashtable)v;
         else if (t.equals("queries")) queries = (Vector)v;
         else if (t.equals("views")) views = (Vector)v;
         else if (t.equals("products")) products = (Vector)v;
         else if (t.equals("base")) base = (String)v;
         else if (t.equals("minx")) minx = number(v);
         else if (t.equals("miny")) miny = number(v);
         else if (t.equals("maxx")) maxx = number(v);
         else if (t.equals("maxy")) maxy = number(v);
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
