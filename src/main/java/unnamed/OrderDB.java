/*
 * Keeps orders as one serialized file per order number in the configured order directory, next to
 * a lastorder file holding the last number handed out. initialize must run first because it sets
 * the directory and loads the counter. After that, nextOrderNo hands out numbers, write stamps and
 * saves a new order, and update saves it again. Each successful file save is mirrored into the
 * gs_order table when the ORDER_TO_DB option is ON. resetRead and readNext share a static cursor
 * for walking all stored orders, which verify uses to log unreadable records.
 */
package unnamed;

import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class OrderDB
{
 /**
  * Directory holding the order files; set only by initialize.
  */
 private static String orderDir;
 /**
  * Last order number issued; it is saved to the lastorder file after each increment.
  */
 private static Integer nextOrder;
 /**
  * Directory listing and position used by readNext; only resetRead refreshes them.
  */
 static String[] orders;
 static int actorder;

//---------------------------------------------------------
//check order-database
//---------------------------------------------------------
 public static void verify()
 {
  resetRead(); while (readNext()!=null) {}
 }
//---------------------------------------------------------
//retrieve last assigned order number
//---------------------------------------------------------
 private static void loadOrderNo()
 {
  if (FileUtil.fileExists(orderDir+"/lastorder"))
  {
   // A missing or unreadable counter file makes numbering start at zero.
   nextOrder=(Integer)SerialInputStream.loadObject(orderDir+"/lastorder"); if (nextOrder==null) nextOrder=new Integer(0);
  }
  else nextOrder=new Integer(0);                                                                   // first order gets no. 1
 }
//---------------------------------------------------------
//initialize module
//---------------------------------------------------------
 public static void initialize()
 {
  Log.message("initializing OrderDB ...");
  Log.incNestLevel();
  orderDir=ConfigDB.getOrderDir();
  loadOrderNo();
  // Fast boot skips the full scan of stored orders.
  if (!ConfigDB.getFastBoot()) verify();
  Log.decNestLevel();
 }
//---------------------------------------------------------
//return new order no.
//---------------------------------------------------------
 public synchronized static int nextOrderNo()
 {
  // The new number is saved before it is returned, so numbering continues after a restart; a
  // counter of 41 yields 42, and lastorder then holds 42.
  nextOrder=new Integer(nextOrder.intValue()+1);
  SerialOutputStream.saveObject(orderDir+"/lastorder",nextOrder);
  return(nextOrder.intValue());
 }
//---------------------------------------------------------
//read saved order from disk
//---------------------------------------------------------
 public static IServerOrder read(int orderno)
 {
  return((IServerOrder)SerialInputStream.loadObject(orderDir+"/"+orderno));
 }

 //--
 //-- write order to database
 //--

 private static String SqlString(String s)
 {
  // Null becomes the SQL keyword null; otherwise single quotes are doubled, so it's becomes
  // 'it''s'.
  return(s==null?"null":"'"+s.replace("'","''")+"'");                                            // quote and escape SQL string literal
 }

 private static String getMinRange(IServerOrder o)
 {
  IServerProduct p=o.getProduct();
  // The range is written only for orders whose product has no file list. Coordinates are truncated
  // to whole numbers, so 600123.7 and 200456.2 give 600123/200456.
  if (p.getFiles().size()==0) return(((long)p.getMinX())+"/"+((long)p.getMinY()));
  else return("");
 }

 private static String getMaxRange(IServerOrder o)
 {
  IServerProduct p=o.getProduct();
  if (p.getFiles().size()==0) return(((long)p.getMaxX())+"/"+((long)p.getMaxY()));
  else return("");
 }

 private static String getTopics(IServerOrder o)
 {
  IServerProduct p=o.getProduct();
  // Joins one entry per model with commas, in the form M1(T1,T2),M2(T3).
  Vector models=p.getModels();
  String result="";
  Enumeration e=models.elements();
  while (e.hasMoreElements())
  {
   IServerModel m=(IServerModel)e.nextElement();
   String s=modelToString(m);
   if (result.compareTo("")==0) result=s;
   else result+=","+s;
  }
  return(result);
 }
//---------------------------------------------------------
//convert model-topics to string
//---------------------------------------------------------
 private static String modelToString(IServerModel m)
 {
  String result="";
  Enumeration e=m.getTopicNames();
  while (e.hasMoreElements())
  {
   String s=(String)e.nextElement();
   if (result.compareTo("")==0) result=s;
   else result+=","+s;
  }
  return(m.getModelName()+"("+result+")");
 }

 private static String getLanguage(IServerOrder o)
 {
  // Language codes 1 to 5 map to en, de, fr, it and es; any other code falls back to de.
  if      (o.getLanguage()==1) return("en");
  else if (o.getLanguage()==2) return("de");
  else if (o.getLanguage()==3) return("fr");
  else if (o.getLanguage()==4) return("it");
  else if (o.getLanguage()==5) return("es");
  else                         return("de");
 }

 private static String getShipping(IServerOrder o)
 {
  // Shipping code 1 is stored as EMAIL; every other code is stored as MAIL.
  if (o.getShipping()==1) return("EMAIL");
  else                    return("MAIL");
 }
//---------------------------------------------------------
//write order to database
//---------------------------------------------------------
 public static void saveToDB(IServerOrder o)
 {
  // Database mirroring is off unless the ORDER_TO_DB option is exactly ON; when the option is
  // absent, OFF is assumed.
  if (!ConfigDB.getOptionNVL("ORDER_TO_DB","OFF").equals("ON")) return;
  JdbcProxy db=new JdbcProxy();
  db.connect(ConfigDB.getJdbcSource(),ConfigDB.getJdbcUser(),ConfigDB.getJdbcPassword());
  // Deleting any row with the same number first lets both new and updated orders be written with a
  // single insert.
  db.execSQL("delete from gs_order where orderno="+o.getOrderNo());
  // Number, date, size and price are inserted unquoted; every text field passes through SqlString.
  db.execSQL("insert into gs_order (OrderNo,OrderDate,OrderTime,OrderState,"+
             "GS_User,GS_File,RangeMin,RangeMax,Topics,Language,Name1,Name2,"+
             "Adr1,Adr2,ZIP,City,Country,Tel,Fax,EMail,Product,Shipping,"+
             "OrderSize,Remark,Price) values ("+
             o.getOrderNo()+","+o.getDate()+","+SqlString(o.getTime())+","+SqlString(o.getStatus())+","+
             SqlString(o.getUser())+","+SqlString(o.getFile())+","+
             SqlString(getMinRange(o))+","+SqlString(getMaxRange(o))+","+SqlString(getTopics(o))+","+
             SqlString(getLanguage(o))+","+
             SqlString(o.getName1())+","+SqlString(o.getName2())+","+SqlString(o.getAdr1())+","+SqlString(o.getAdr2())+","+
             SqlString(o.getZIP())+","+SqlString(o.getCity())+","+SqlString(o.getCountry())+","+
             SqlString(o.getTel())+","+SqlString(o.getFax())+","+SqlString(o.getEMail())+","+
             SqlString(o.getProduct().getName())+","+SqlString(getShipping(o))+","+
             o.getSize()+","+SqlString(o.getRemark())+","+o.getPrice()+")"
            );
  db.disconnect();
 }
//---------------------------------------------------------
//save order to order-database
//---------------------------------------------------------
 private static boolean save(IServerOrder o)
 {
  boolean result=SerialOutputStream.saveObject(orderDir+"/"+o.getOrderNo(),
                                               o);
  // The table is written only after the file save succeeds, so a failed file write leaves the
  // database unchanged.
  if (result) saveToDB(o);
  else Log.syserr("unable to save order "+o.getOrderNo());
  return(result);
 }
//---------------------------------------------------------
//insert new order
//---------------------------------------------------------
 public synchronized static long write(IServerOrder o)
 {
  Calendar c=Calendar.getInstance();
  // Calendar months start at 0, hence the +1; the result reads as the digits of year, month and
  // day, with month and day taking two places each.
  o.setDate(10000*c.get(c.YEAR)+100*(c.get(c.MONTH)+1)+c.get(c.DAY_OF_MONTH));
  o.setTime(SysUtil.getTime());
  // The order number must already be set on the order, for example from nextOrderNo, since it
  // names the file.
  if (save(o)) return(o.getOrderNo());
  else return(-1);
 }
//---------------------------------------------------------
//update an existing order
//---------------------------------------------------------
 public synchronized static void update(IServerOrder o)
 {
  save(o);
 }
//---------------------------------------------------------
//delete a saved order (including data)
//---------------------------------------------------------
 public static void delete(int orderno)
 {
  IServerOrder o=read(orderno); if (o==null) return;
  // Removes the whole directory containing the order's data file, then the order record itself.
  File f=new File(o.getFile());
  String dir=f.getParent();
  FileUtil.deleteDirectory(dir);
  FileUtil.deleteFile(orderDir+"/"+orderno);
 }
//---------------------------------------------------------
//delete the data of a saved order (order record is kept)
//---------------------------------------------------------
 public static void delete2(int orderno)
 {
  IServerOrder o=read(orderno); if (o==null) return;
  File f=new File(o.getFile());
  String dir=f.getParent();
  // Unlike delete, the order file stays, so the order can still be read.
  FileUtil.deleteDirectory(dir);
 }
//---------------------------------------------------------
//reset reading of all orders
//---------------------------------------------------------
 public static void resetRead()
 {
  // Must be called before readNext. The listing is a snapshot, so orders saved afterwards are not
  // seen until the next reset.
  File f=new File(orderDir); orders=f.list(); actorder=0;
 }
//---------------------------------------------------------
//read next order
//---------------------------------------------------------
 public static IServerOrder readNext()
 {
  while (actorder<orders.length)
  {
   String actfile=orders[actorder]; actorder++;
   int orderno;
   // Names that are not numbers, such as lastorder, are skipped.
   try { orderno=Integer.parseInt(actfile); } catch (Exception e) { continue; }
   IServerOrder o=read(orderno);
   if (o!=null) return(o);
   else Log.error("invalid order record "+actfile);
  }
  return(null);
 }

}
