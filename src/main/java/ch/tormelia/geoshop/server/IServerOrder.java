/*
 * Holds one shop order and moves it through the serial stream so that both sides can exchange it.
 * writeTo writes every field under a fixed lower-case key, with numbers boxed, and nests the user
 * definition and the product as their own serial objects. readFrom fills the fields back from the
 * same keys. The copy constructor gives each copy its own product, so changes to a copy's product
 * leave the original's alone, while the user definition stays one shared object.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * An order: order number, date (yyyymmdd), time, status, user name and user definition, the
 * ordered product, the delivered file, the server, the address fields, e-mail, shipping (1 e-mail,
 * else mail), language (1 en, 2 de, 3 fr, 4 it, 5 es), price and currency, size and remark.
 */
public class IServerOrder implements Serial
{
   /**
    * Starts at 0, and readFrom also gives 0 when the stream holds a null value here.
    */
   private int orderNo = 0;
   /**
    * Kept as a single int in yyyymmdd form, so comparing two dates as numbers orders them by day.
    */
   private int date = 0;
   private String time = null;
   private String status = null;
   private String user = null;
   /**
    * The full user object, held by reference; the copy constructor does not duplicate it.
    */
   private IServerUser userDef = null;
   private IServerProduct product = null;
   private String file = null;
   private String server = null;
   /**
    * The address, contact and shipping fields and the remark have getters but no setters. They get
    * values only from readFrom or the copy constructor.
    */
   private String name1 = null;
   private String name2 = null;
   private String adr1 = null;
   private String adr2 = null;
   private String zip = null;
   private String city = null;
   private String country = null;
   private String tel = null;
   private String fax = null;
   private String email = null;
   /**
    * The default 0 falls under "else", so an order whose shipping was never set counts as mail.
    */
   private int shipping = 0;
   /**
    * The default 0 is none of the codes 1 to 5.
    */
   private int language = 0;
   private double price = 0;
   private String currency = null;
   private long size = 0;
   private String remark = null;

   public IServerOrder()
   {
   }

   /**
    * Copies the order together with its product; the user definition is shared.
    */
   public IServerOrder(IServerOrder o)
   {
      orderNo = o.orderNo;
      date = o.date;
      time = o.time;
      status = o.status;
      user = o.user;
      userDef = o.userDef;
      // The product is copied through IServerProduct's copy constructor, which gives it its own
      // tables and models. A null product stays null.
      product = (o.product == null) ? null : new IServerProduct(o.product);
      file = o.file;
      server = o.server;
      name1 = o.name1;
      name2 = o.name2;
      adr1 = o.adr1;
      adr2 = o.adr2;
      zip = o.zip;
      city = o.city;
      country = o.country;
      tel = o.tel;
      fax = o.fax;
      email = o.email;
      shipping = o.shipping;
      language = o.language;
      price = o.price;
      currency = o.currency;
      size = o.size;
      remark = o.remark;
   }

   public int getOrderNo()
   {
      return orderNo;
   }

   public void setOrderNo(int orderNo)
   {
      this.orderNo = orderNo;
   }

   public int getDate()
   {
      return date;
   }

   public void setDate(int date)
   {
      this.date = date;
   }

   public String getTime()
   {
      return time;
   }

   public void setTime(String time)
   {
      this.time = time;
   }

   public String getStatus()
   {
      return status;
   }

   public void setStatus(String status)
   {
      this.status = status;
   }

   public String getUser()
   {
      return user;
   }

   public void setUser(String user)
   {
      this.user = user;
   }

   public IServerUser getUserDef()
   {
      return userDef;
   }

   public void setUserDef(IServerUser userDef)
   {
      this.userDef = userDef;
   }

   public IServerProduct getProduct()
   {
      return product;
   }

   public void setProduct(IServerProduct product)
   {
      this.product = product;
   }

   public String getFile()
   {
      return file;
   }

   public void setFile(String file)
   {
      this.file = file;
   }

   public String getServer()
   {
      return server;
   }

   public void setServer(String server)
   {
      this.server = server;
   }

   public String getName1()
   {
      return name1;
   }

   public String getName2()
   {
      return name2;
   }

   public String getAdr1()
   {
      return adr1;
   }

   public String getAdr2()
   {
      return adr2;
   }

   public String getZIP()
   {
      return zip;
   }

   public String getCity()
   {
      return city;
   }

   public String getCountry()
   {
      return country;
   }

   public String getTel()
   {
      return tel;
   }

   public String getFax()
   {
      return fax;
   }

   public String getEMail()
   {
      return email;
   }

   public int getShipping()
   {
      return shipping;
   }

   public int getLanguage()
   {
      return language;
   }

   public void setLanguage(int language)
   {
      this.language = language;
   }

   public double getPrice()
   {
      return price;
   }

   public void setPrice(double price)
   {
      this.price = price;
   }

   public void setCurrency(String currency)
   {
      this.currency = currency;
   }

   public long getSize()
   {
      return size;
   }

   public void setSize(long size)
   {
      this.size = size;
   }

   public String getRemark()
   {
      return remark;
   }

   public void writeTo(SerialOutputStream o)
   {
      // Ints, doubles and longs are boxed so that they go through the same write2 call as the
      // strings. readFrom reads them back through Number.
      o.openComplexObject(getClass().getName());
      o.write2("orderno", Integer.valueOf(orderNo));
      o.write2("date", Integer.valueOf(date));
      o.write2("time", time);
      o.write2("status", status);
      o.write2("user", user);
      o.write2("userdef", userDef);
      o.write2("product", product);
      o.write2("file", file);
      o.write2("server", server);
      o.write2("name1", name1);
      o.write2("name2", name2);
      o.write2("adr1", adr1);
      o.write2("adr2", adr2);
      o.write2("zip", zip);
      o.write2("city", city);
      o.write2("country", country);
      o.write2("tel", tel);
      o.write2("fax", fax);
      o.write2("email", email);
      o.write2("shipping", Integer.valueOf(shipping));
      o.write2("language", Integer.valueOf(language));
      o.write2("price", Double.valueOf(price));
      o.write2("currency", currency);
      o.write2("size", Long.valueOf(size));
      o.write2("remark", remark);
      o.closeComplexObject();
   }

   /**
    * Fills this object in place and returns it rather than a new one.
    */
   public Object readFrom(SerialInputStream i)
   {
      for (;;)
      {
         String t = i.readNextToken();
         if (t == null || t.equals("}")) break;
         Object v = i.read();
         // Numeric keys go through Number and turn a null value into 0, so a size stored as an
         // Integer or a Long reads the same. Keys the stream lacks leave the field as it was.
         // Unknown keys are read and ignored.
         if (t.equals("orderno")) orderNo = (v == null) ? 0 : ((Number)v).intValue();
         else if (t.equals("date")) date = (v == null) ? 0 : ((Number)v).intValue();
         else if (t.equals("time")) time = (String)v;
         else if (t.equals("status")) status = (String)v;
         else if (t.equals("user")) user = (String)v;
         else if (t.equals("userdef")) userDef = (IServerUser)v;
         else if (t.equals("product")) product = (IServerProduct)v;
         else if (t.equals("file")) file = (String)v;
         else if (t.equals("server")) server = (String)v;
         else if (t.equals("name1")) name1 = (String)v;
         else if (t.equals("name2")) name2 = (String)v;
         else if (t.equals("adr1")) adr1 = (String)v;
         else if (t.equals("adr2")) adr2 = (String)v;
         else if (t.equals("zip")) zip = (String)v;
         else if (t.equals("city")) city = (String)v;
         else if (t.equals("country")) country = (String)v;
         else if (t.equals("tel")) tel = (String)v;
         else if (t.equals("fax")) fax = (String)v;
         else if (t.equals("email")) email = (String)v;
         else if (t.equals("shipping")) shipping = (v == null) ? 0 : ((Number)v).intValue();
         else if (t.equals("language")) language = (v == null) ? 0 : ((Number)v).intValue();
         else if (t.equals("price")) price = (v == null) ? 0 : ((Number)v).doubleValue();
         else if (t.equals("currency")) currency = (String)v;
         else if (t.equals("size")) size = (v == null) ? 0 : ((Number)v).longValue();
         else if (t.equals("remark")) remark = (String)v;
      }
      return this;
   }
}
