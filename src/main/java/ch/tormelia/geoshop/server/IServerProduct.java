/*
 * Holds one shop product and carries it through the serial stream. Lazy getters create an empty
 * Vector or Hashtable the first time a list or table is asked for, so callers can add to it
 * directly. writeTo writes the fields as they are, so a container never touched is written as
 * null. The copy constructor copies each container and every IServerModel in the model list, so
 * edits to a copy's lists, tables or models don't reach the original; the values inside the tables
 * stay shared.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A product of the shop: name, display name and display names by language code, the client it
 * belongs to ("all" for every client), its models (IServerModel), its files ("model\\file"
 * strings), a range, params, services (model name, or "*", to a service name or to a Hashtable or
 * Vector of service options), the price function and the on_sendorder, pre_execute, post_execute
 * and post_download scripts.
 */
public class IServerProduct implements Serial
{
   private String name = null;
   private String displayName = null;
   private Hashtable displayNames = null;
   /**
    * readFrom keeps this default when the stream has no client key, but it sets null when the key
    * carries a null value.
    */
   private String client = "all";
   /**
    * addModel puts IServerModel objects here, but setModels and readFrom accept any Vector. For
    * that reason the copy constructor and removeModel check the element type.
    */
   private Vector models = null;
   private Vector files = null;
   /**
    * The range corners. setRange stores them as given and does not put min and max in order.
    */
   private double minx = 0;
   private double miny = 0;
   private double maxx = 0;
   private double maxy = 0;
   private Hashtable params = null;
   private Hashtable services = null;
   private String priceFunction = null;
   private String onSendOrder = null;
   private String preExecute = null;
   private String postExecute = null;
   private String postDownload = null;

   public IServerProduct()
   {
   }

   /**
    * Copies the product with its own lists, tables and models.
    */
   public IServerProduct(IServerProduct p)
   {
      name = p.name;
      displayName = p.displayName;
      // Hashtable.clone copies the table but not its keys and values, so a nested Vector or
      // Hashtable in services stays shared with the original.
      displayNames = copy(p.displayNames);
      client = p.client;
      if (p.models != null)
      {
         models = new Vector(p.models.size());
         for (int i = 0; i < p.models.size(); i++)
         {
            Object m = p.models.elementAt(i);
            // Only IServerModel elements are duplicated. Any other element goes into the copy as
            // the same object.
            models.addElement((m instanceof IServerModel) ? new IServerModel((IServerModel)m) : m);
         }
      }
      files = (p.files == null) ? null : new Vector(p.files);
      minx = p.minx;
      miny = p.miny;
      maxx = p.maxx;
      maxy = p.maxy;
      params = copy(p.params);
      services = copy(p.services);
      priceFunction = p.priceFunction;
      onSendOrder = p.onSendOrder;
      preExecute = p.preExecute;
      postExecute = p.postExecute;
      postDownload = p.postDownload;
   }

   /**
    * Null stays null, so a product without a given table has none in the copy, and the lazy getter
    * creates a fresh one later.
    */
   private static Hashtable copy(Hashtable h)
   {
      return (h == null) ? null : (Hashtable)h.clone();
   }

   public String getName()
   {
      return name;
   }

   /**
    * Returns the display name, or the product name when none is set.
    */
   public String getDisplayName()
   {
      return (displayName == null) ? name : displayName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public Hashtable getDisplayNames()
   {
      // Created on first use and kept, so the returned table is the product's own and edits to it
      // change the product.
      if (displayNames == null) displayNames = new Hashtable(5);
      return displayNames;
   }

   public String getClient()
   {
      return client;
   }

   public Vector getModels()
   {
      if (models == null) models = new Vector(5);
      return models;
   }

   public void setModels(Vector models)
   {
      this.models = models;
   }

   public void addModel(IServerModel m)
   {
      // Goes through getModels so the list exists before the add. Nothing checks for a model with
      // the same name, so one can be added twice.
      getModels().addElement(m);
   }

   /**
    * Removes every model with that name.
    */
   public void removeModel(String modelName)
   {
      Vector ms = getModels();
      // Walks from the end so that removing element i does not shift the elements still to be
      // checked. With models A, B, A and the name A, index 2 is removed first, then index 0,
      // leaving B. modelName must not be null, because equals is called on it.
      for (int i = ms.size() - 1; i >= 0; i--)
      {
         Object m = ms.elementAt(i);
         if (m instanceof IServerModel && modelName.equals(((IServerModel)m).getModelName())) ms.removeElementAt(i);
      }
   }

   public Vector getFiles()
   {
      if (files == null) files = new Vector(5);
      return files;
   }

   public void setFiles(Vector files)
   {
      this.files = files;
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

   public Hashtable getParams()
   {
      if (params == null) params = new Hashtable(10);
      return params;
   }

   public void setParams(Hashtable params)
   {
      this.params = params;
   }

   public Hashtable getServices()
   {
      if (services == null) services = new Hashtable(5);
      return services;
   }

   public void setServices(Hashtable services)
   {
      this.services = services;
   }

   public String getPriceFunction()
   {
      return priceFunction;
   }

   public String getOnSendOrder()
   {
      return onSendOrder;
   }

   public void setOnSendOrder(String onSendOrder)
   {
      this.onSendOrder = onSendOrder;
   }

   public String getPreExecute()
   {
      return preExecute;
   }

   public void setPreExecute(String preExecute)
   {
      this.preExecute = preExecute;
   }

   public String getPostExecute()
   {
      return postExecute;
   }

   public void setPostExecute(String postExecute)
   {
      this.postExecute = postExecute;
   }

   public String getPostDownload()
   {
      return postDownload;
   }

   public void setPostDownload(String postDownload)
   {
      this.postDownload = postDownload;
   }

   public void writeTo(SerialOutputStream o)
   {
      // These keys are the ones readFrom matches; renaming a key on one side only stops that field
      // from being read.
      o.openComplexObject(getClass().getName());
      o.write2("name", name);
      o.write2("display_name", displayName);
      o.write2("display_names", displayNames);
      o.write2("client", client);
      o.write2("models", models);
      o.write2("files", files);
      o.write2("minx", Double.valueOf(minx));
      o.write2("miny", Double.valueOf(miny));
      o.write2("maxx", Double.valueOf(maxx));
      o.write2("maxy", Double.valueOf(maxy));
      o.write2("params", params);
      o.write2("services", services);
      o.write2("price_function", priceFunction);
      o.write2("on_sendorder", onSendOrder);
      o.write2("pre_execute", preExecute);
      o.write2("post_execute", postExecute);
      o.write2("post_download", postDownload);
      o.closeComplexObject();
   }

   public Object readFrom(SerialInputStream i)
   {
      for (;;)
      {
         String t = i.readNextToken();
         if (t == null || t.equals("}")) break;
         Object v = i.read();
         // The four range keys go through number, so a null gives 0 and a stored Integer reads as
         // a double. Keys absent from the stream leave the field unchanged, including the default
         // client "all".
         if (t.equals("name")) name = (String)v;
         else if (t.equals("display_name")) displayName = (String)v;
         else if (t.equals("display_names")) displayNames = (Hashtable)v;
         else if (t.equals("client")) client = (String)v;
         else if (t.equals("models")) models = (Vector)v;
         else if (t.equals("files")) files = (Vector)v;
         else if (t.equals("minx")) minx = number(v);
         else if (t.equals("miny")) miny = number(v);
         else if (t.equals("maxx")) maxx = number(v);
         else if (t.equals("maxy")) maxy = number(v);
         else if (t.equals("params")) params = (Hashtable)v;
         else if (t.equals("services")) services = (Hashtable)v;
         else if (t.equals("price_function")) priceFunction = (String)v;
         else if (t.equals("on_sendorder")) onSendOrder = (String)v;
         else if (t.equals("pre_execute")) preExecute = (String)v;
         else if (t.equals("post_execute")) postExecute = (String)v;
         else if (t.equals("post_download")) postDownload = (String)v;
      }
      return this;
   }

   /**
    * Used by the four range keys: null gives 0, and any other value must be a Number.
    */
   private static double number(Object v)
   {
      return (v == null) ? 0 : ((Number)v).doubleValue();
   }
}
