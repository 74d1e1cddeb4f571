/*
 * Runs a product as a job for the rectangle minx/miny .. maxx/maxy. The constructor registers the
 * product's services with setService. execute builds one option map and passes it to
 * ICSServerDB.executeService for each service entry, and stop ends those services through
 * stopAllServices. jobWriteTo saves only the product name, the rectangle and params, so execute
 * looks the product up again in ProductDB when it runs.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a product's service scripts synchronously for ClientImpl.executeProduct. The client's
 * input objects lie in getInputFile(), the script writes its result objects to getOutputFile(),
 * both in the serial format in the job's temp directory.
 */
public class ProductJob extends Job
{
   private String product = null;
   private double minx = 0;
   private double miny = 0;
   private double maxx = 0;
   private double maxy = 0;
   /**
    * Client parameters; when null, only the configured options and the fixed keys reach the
    * scripts.
    */
   private Hashtable params = null;

   public ProductJob(String user, IServerProduct p, double minx, double miny, double maxx, double maxy, Hashtable params)
   {
      create(user);

      this.product = p.getName();
      this.minx = minx;
      this.miny = miny;
      this.maxx = maxx;
      this.maxy = maxy;
      this.params = params;

      setInfo("execution of product " + product + " (range=" + minx + "/" + miny + " .. " + maxx + "/" + maxy + ")");

      Hashtable services = ProductDB.getServices(product);
      Enumeration e = services.elements();
      while (e.hasMoreElements()) setService((String)e.nextElement());
   }

   public String getInputFile()
   {
      return getTempDir() + "/input.dat";
   }

   public String getOutputFile()
   {
      return getTempDir() + "/output.dat";
   }

   private Map getOptions()
   {
      // Later merges overwrite earlier keys: configured options first, then the client params,
      // then the fixed keys, so a client param named output cannot replace getOutputFile().
      Map options = new Map(100);
      Util.mergeHashtables(options, ConfigDB.getOptions());
      if (params != null) Util.mergeHashtables(options, params);
      options.put("product", product);
      options.put("user", getUser());
      options.put("input", getInputFile());
      options.put("output", getOutputFile());
      options.put("output_dir", getTempDir());
      options.put("minx", "" + minx);
      options.put("miny", "" + miny);
      options.put("maxx", "" + maxx);
      options.put("maxy", "" + maxy);
      // The long cast cuts min and max to whole numbers, truncating toward zero: minx 600123.7 and
      // miny 200456.2 give min 600123/200456, while minx stays 600123.7.
      options.put("min", (long)minx + "/" + (long)miny);
      options.put("max", (long)maxx + "/" + (long)maxy);
      return options;
   }

   /**
    * Runs the product's service entries in turn and stops at the first nonzero status. An entry
    * is a service name, a Hashtable of options (script, ...) or a Vector of such Hashtables.
    */
   public int execute()
   {
      IServerProduct p = ProductDB.getProduct(product);
      if (p == null)
      {
         Log.error("unknown product " + product);
         return -1;
      }
      Hashtable services = ProductDB.getServices(product);
      // A missing product returns -1 and a product without services returns 1; RunnableJob counts
      // both as failure.
      if (services == null || services.size() == 0)
      {
         Log.error("no service defined for product " + product);
         return 1;
      }

      Map options = getOptions();
      // The product's own entries give the options per key, and ProductDB.getServices gives the
      // service name for each key. The entries run in Hashtable key order, which does not follow
      // insertion order.
      Hashtable entries = p.getServices();
      Enumeration e = entries.keys();
      while (e.hasMoreElements())
      {
         String key = (String)e.nextElement();
         String service = (String)services.get(key);
         Object s = entries.get(key);
         int status = 0;
         if (s instanceof String)
         {
            status = ICSServerDB.executeService(this, service, getUser(), options);
         }
         else if (s instanceof Hashtable)
         {
            // Merged options stay in the shared map, so options from an earlier entry are still
            // present for later entries unless overwritten.
            Util.mergeHashtables(options, (Hashtable)s);
            status = ICSServerDB.executeService(this, service, getUser(), options);
         }
         else
         {
            Vector sv = (Vector)s;
            // Each Hashtable of the Vector is one run of the same service; the loop stops at the
            // first nonzero status.
            for (int i = 0; i < sv.size() && status == 0; i++)
            {
               Util.mergeHashtables(options, (Hashtable)sv.elementAt(i));
               status = ICSServerDB.executeService(this, service, getUser(), options);
            }
         }
         if (status != 0)
         {
            Log.error("product " + product + ": service " + service + " terminated with " + status);
            return status;
         }
      }
      return 0;
   }

   public void stop()
   {
      Log.message("stopping product job " + getId() + " ...");
      // stopAllServices ends the running scripts, and the state 1 set after it is kept by
      // RunnableJob, which changes only state 3.
      stopAllServices();
      setState(1);
      Log.message("product job " + getId() + " stopped.");
   }

   // writeTo, readFrom ..............................................................................................

   public ProductJob()
   {
   }

   public void jobWriteTo(SerialOutputStream o)
   {
      o.write2("product", product);
      // The doubles are written as Double objects because jobReadFrom casts each value read back
      // to Double.
      o.write2("minx", new Double(minx));
      o.write2("miny", new Double(miny));
      o.write2("maxx", new Double(maxx));
      o.write2("maxy", new Double(maxy));
      o.write2("params", params);
   }

   public void jobReadFrom(SerialInputStream i)
   {
      while (true)
      {
         String t = i.readNextToken();
         if (t == null) return;
         if (t.compareTo("}") == 0) return;
         if (t.compareTo("product") == 0) product = (String)i.read();
         else if (t.compareTo("minx") == 0) minx = ((Double)i.read()).doubleValue();
         else if (t.compareTo("miny") == 0) miny = ((Double)i.read()).doubleValue();
         else if (t.compareTo("maxx") == 0) maxx = ((Double)i.read()).doubleValue();
         else if (t.compareTo("maxy") == 0) maxy = ((Double)i.read()).doubleValue();
         else if (t.compareTo("params") == 0) params = (Hashtable)i.read();
      }
   }
}
