/*
 * Loads query definitions from the query directory and runs them over JDBC. getQuery reads and
 * checks one file, select binds its params and collects the rows, executeQuery flattens the rows
 * into typed column values, and searchDataset runs the query dataset. Nothing is cached:
 * initialize reads every query once only to report which files load, and each later call reads its
 * file again.
 */
package unnamed;

import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.io.SerialInputStream;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queries are files <name>.qry in the query directory, each a Hashtable in the serial format:
 * <pre>
 *    "fields"   Vector of Hashtables, the input fields the client shows ("name", "title",
 *               "values", "visible_values", ...)
 *    "sql"      the SELECT, each value as a ? placeholder
 *    "params"   Vector of the names of the params bound to the ?s, in order (a missing param
 *               binds null)
 *    "columns"  Vector of the result columns (lower case, as JdbcProxy names them) in the order they are returned
 *    "numeric"  Vector of the columns whose values are returned as Double (coordinates)
 *    "integer"  Vector of the columns whose values are returned as Long (ids); others as String
 *    "multi"    present: all rows are returned; missing: only the first row
 *    "zoomarea", "zoomborder"  Doubles for ImageImpl.getImage2
 * </pre>
 * The query "dataset" is the one searchDataset runs, with the params category, subcategory,
 * keyword and product.
 */
public class QueryDB
{
   public static void initialize()
   {
      Log.message("initializing QueryDB ...");
      Log.incNestLevel();
      String[] files = new File(ConfigDB.getQueryDir()).list();
      if (files == null) Log.error("directory " + ConfigDB.getQueryDir() + " not found");
      else
      {
         for (int i = 0; i < files.length; i++)
         {
            if (!files[i].endsWith(".qry")) continue;
            // Cutting the four characters of .qry gives the query name, e.g. roads.qry gives
            // roads.
            String name = files[i].substring(0, files[i].length() - 4);
            if (getQuery(name) == null) Log.error("query " + name + " not loaded.");
            else Log.message("query " + name + " loaded.");
         }
      }
      Log.decNestLevel();
   }

   /** a fresh copy of the query (read from its file), null when unknown */
   public static Hashtable getQuery(String name)
   {
      // A name with a slash or backslash is refused, so the file looked up always lies directly in
      // the query directory.
      if (name == null || name.indexOf("/") >= 0 || name.indexOf("\\") >= 0) return null;
      String file = ConfigDB.getQueryDir() + "/" + name + ".qry";
      if (!new File(file).isFile()) return null;
      Object q = SerialInputStream.loadObject(file);
      // A file that loads as anything but a Hashtable counts as unknown.
      if (!(q instanceof Hashtable)) return null;
      return (Hashtable)q;
   }

   /** runs the query's SQL with its params bound; the rows as Hashtables (column -> String) */
   private static Vector select(Hashtable query, Hashtable params)
   {
      Vector rows = new Vector(10);
      String sql = (String)query.get("sql");
      if (sql == null)
      {
         Log.error("query without sql " + query);
         return rows;
      }
      Vector bind = new Vector(5);
      Vector names = (Vector)query.get("params");
      if (names != null)
      {
         // Each ? is bound in the order of the params list; a name absent from params, or a null
         // params table, binds null at that place.
         for (int i = 0; i < names.size(); i++)
            bind.addElement(params == null ? null : params.get(names.elementAt(i)));
      }
      // Each call opens its own connection; the finally below closes it also when the select fails
      // and the method returns early.
      JdbcProxy db = new JdbcProxy();
      if (!db.connect(ConfigDB.getJdbcSource(), ConfigDB.getJdbcUser(), ConfigDB.getJdbcPassword()))
      {
         Log.error("unable to connect to " + ConfigDB.getJdbcSource());
         return rows;
      }
      try
      {
         if (!db.executeSelect(sql, bind))
         {
            Log.error("query failed: " + sql + " " + bind);
            return rows;
         }
         while (true)
         {
            Hashtable r = db.readNextRecord();
            if (r == null) break;
            rows.addElement(r);
         }
      }
      finally
      {
         db.disconnect();
      }
      return rows;
   }

   /**
    * runs the query with params (param name -> value) and returns the values of its columns,
    * row after row, in one Vector: all rows when the query has "multi", else the first row.
    */
   public static Vector executeQuery(Hashtable query, Hashtable params)
   {
      Vector result = new Vector(10);
      Vector rows = select(query, params);
      Vector columns = (Vector)query.get("columns");
      Vector numeric = (Vector)query.get("numeric");
      Vector integer = (Vector)query.get("integer");
      if (columns == null) return result;
      for (int i = 0; i < rows.size(); i++)
      {
         Hashtable r = (Hashtable)rows.elementAt(i);
         for (int k = 0; k < columns.size(); k++)
         {
            Object column = columns.elementAt(k);
            String value = (String)r.get(column);
            boolean isLong = integer != null && integer.contains(column);
            // Conversion is tried only for a non-null value listed in integer or numeric, and
            // integer wins when a column is in both. Example: columns [id, x], integer [id],
            // numeric [x] and a row id=7, x=1.5 give Long 7, Double 1.5.
            if (value != null && (isLong || numeric != null && numeric.contains(column)))
            {
               try
               {
                  if (isLong) result.addElement(Long.valueOf(value));
                  else result.addElement(Double.valueOf(value));
               }
               catch (NumberFormatException e)
               {
                  // A value that does not parse stays a String, so every column still adds exactly
                  // one element per row.
                  result.addElement(value);
               }
            }
            else result.addElement(value);
         }
         // Without multi the loop stops after the first row, so the result has at most
         // columns.size() elements; with no rows it is empty.
         if (query.get("multi") == null) break;
      }
      return result;
   }

   /** the datasets that the query "dataset" finds, each row a Hashtable (column -> value) */
   public static Vector searchDataset(String category, String subcategory, String keyword, String product)
   {
      Hashtable query = getQuery("dataset");
      if (query == null)
      {
         Log.error("query <dataset> is unknown");
         return new Vector(0);
      }
      Hashtable params = new Hashtable(4);
      // Only non-null arguments go in, as Hashtable refuses null values; a missing one binds null
      // in select.
      if (category != null) params.put("category", category);
      if (subcategory != null) params.put("subcategory", subcategory);
      if (keyword != null) params.put("keyword", keyword);
      if (product != null) params.put("product", product);
      // The raw rows are returned, not the flattened values of executeQuery, so the values stay as
      // JdbcProxy delivered them.
      return select(query, params);
   }
}
