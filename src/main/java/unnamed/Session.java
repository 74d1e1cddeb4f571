/*
 * Keeps a process-wide registry of logged-in sessions in a static Vector. Entries are created in
 * connect, found by id in getSession, pruned of idle non-admin entries when getSessions is called,
 * and removed in disconnect. Each session holds its user, creation and last-access times, and
 * per-session scratch data such as price info, a one-shot last query and the params table used by
 * uploads in progress. When login logging is configured, connect inserts a row, touch updates
 * elapsed seconds and disconnect writes the logout time, all keyed by the session id. saveSessions
 * and restoreSessions carry the registry across restarts through writeTo and readFrom.
 */
package unnamed;

import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class Session implements Serial
{
  /**
   * When false, connect admits only users with admin privilege; it starts false and is switched by
   * enableLogin and disableLogin.
   */
  private static boolean login = false;
  /**
   * Shared list of every open Session. getNextId checks new ids against it, and restoreSessions
   * replaces the whole Vector object.
   */
  private static Vector sessions = new Vector(10);  
  /**
   * Source of session ids; see getNextId.
   */
  static Random r = new SecureRandom();
  private int      id     = 0;
  private IServerUser user   = null;
  private long     time   = 0;
  /**
   * Timestamp in milliseconds of the last touch; verifySessions compares its age against the user
   * timeout.
   */
  private long     last_access = 0;
  private Vector   price_info = null;
  private Hashtable price_opts = null;
  private String last_query = null;
  
  /*
    dynamic request data,
    for example: file upload information
  */  
  private Hashtable params = new Hashtable(0);
  
  private String client = null;
  private String language = null;
  
  /**
   * Only id, user, times, client and language are written, so price data, the last query and
   * params are lost across a save and restore.
   */
  public void writeTo (SerialOutputStream o)
  {
    o.openComplexObject ("unnamed.Session");
    o.write2 ("id",          new Integer(id));
    o.write2 ("user",        user);
    o.write2 ("time",        new Long(time));
    o.write2 ("last_access", new Long(last_access));
    o.write2 ("client",      client);
    o.write2 ("language",    language);
    o.closeComplexObject();
  }  
  
  public Object readFrom (SerialInputStream i)
  {
    // Transient fields are reset before reading so a reused object carries no stale data; id and
    // user are not reset and keep their old values if their tokens are absent.
    time = 0;
    last_access = 0;
    price_info = null;
    price_opts = null;
    last_query = null;
    client = null;
    language = null;
    params = new Hashtable(0);
    
    // Reads name/value pairs until the closing brace or the end of the stream. An unknown token
    // still has its value consumed by i.read(), which keeps the stream aligned on the next name.
    while (true)
    {
      String t = i.readNextToken();
      if (t == null || t.compareTo ("}") == 0)
        break;
      if (t.compareTo("id")==0)
        id = ((Integer)i.read()).intValue();
      else if (t.compareTo("user")==0)
        user = (IServerUser)i.read();
      else if (t.compareTo("time")==0)
        time = ((Long)i.read()).longValue();
      else if (t.compareTo("last_access")==0)
        last_access = ((Long)i.read()).longValue();
      else if (t.compareTo("client")==0)
        client = (String)i.read();
      else if (t.compareTo("language")==0)
        language = (String)i.read();
      else // ignore all other tokens!!
        i.read();
    }
    return this;
  }   
   
  /**
   * Draws random ints until one is non-negative and not used by any registered session, so the
   * returned id is unique within the registry at the time of the call. It is synchronized on the
   * class.
   */
  private static synchronized int getNextId() 
  {
    int rnum = 0;
    while (true)
    {
      rnum = r.nextInt();
      // Negative draws are retried; zero is accepted.
      if (rnum < 0)
        continue;
      boolean found = false;
      for (Enumeration e = sessions.elements(); e.hasMoreElements();) 
      {
        Session ss = (Session)e.nextElement();
        if (ss.id == rnum)
        {                            
          found = true;
          break;
        }
      }                         
      if (!found)
        break;
    } 
    return rnum;
  }  
  
  public static void saveSessions()
  {
    // The option defaults to ON, so the file is written unless RESTORE_SESSIONS is explicitly set
    // to another value; the log line is printed either way.
    if (ConfigDB.getOptionNVL("RESTORE_SESSIONS","ON").equals("ON"))
      SerialOutputStream.saveObject(ConfigDB.getTempDir()+"/sessions.dat",sessions);
    Log.message("sessions saved.");
  }

  public static void restoreSessions()
  {
    if (ConfigDB.getOptionNVL("RESTORE_SESSIONS","ON").equals("ON"))
    {
      sessions = (Vector)SerialInputStream.loadObject(ConfigDB.getTempDir()+"/sessions.dat");
      // A missing or unreadable file yields null, which is replaced by an empty registry.
      if (sessions == null)
        sessions = new Vector(10);
      // The file is deleted after loading, so a second restore without an intervening save starts
      // from nothing.
      FileUtil.deleteFile(ConfigDB.getTempDir()+"/sessions.dat");
    }
    Log.message("sessions restored.");
  }
  
  public void setParams (Hashtable params)
  {
    this.params = params;
  }
  
  public Hashtable getParams ()
  {
    return params;
  } 
   
  public static void enableLogin()
  {
    // Besides the static flag, the USER_LOGIN option is stored so the setting is recorded in the
    // configuration.
    login = true;
    ConfigDB.setOption("USER_LOGIN","ON");
    Log.message("UserLogin enabled.");
  } 
  
  public static void disableLogin()
  {
    login = false;
    ConfigDB.setOption("USER_LOGIN","OFF");
    Log.message("UserLogin disabled.");
  }  
  
  /**
   * Turns a value into an SQL literal. Null or blank becomes an unquoted null; anything else is
   * single-quoted with embedded quotes doubled, so O'Hara becomes 'O''Hara'.
   */
  private static String SQLString(String value)
  {
    if (value == null)
      return "null";
    if (value.trim().equals(""))
      return "null";
    return "'"+value.replace("'","''")+"'";
  }
  
  /**
   * Returns null for bad credentials, for a non-admin while login is disabled, or for a second
   * session of a user without multi-session privilege, checked in that order. Otherwise it
   * registers a new session whose creation and last-access times are the same instant.
   */
  public static Session connect (String user, String password) 
  {
    IServerUser u = UserDB.getUser(user,password);
    if (u == null) // invalid user/password
      return null;       
    if (!login && !u.hasAdminPrivilege()) 
      return null;  // this user cannot login currently                       
    // check multi login
    for (Enumeration e = sessions.elements(); e.hasMoreElements();) 
    {
      Session s = (Session)e.nextElement();
      // Sessions are matched by user name; a user holding the multi-session privilege skips this
      // rejection entirely.
      if (u.getName().equals(s.user.getName()) && !u.hasMultiSessionPrivilege())
      {
        Log.security ("multi login attempt for user "+u.getName());
        return null;
      }
    }                         
    Session gs = new Session();
    gs.id     = getNextId();
    gs.user   = u;
    gs.time   = System.currentTimeMillis();
    gs.last_access = gs.time;
    sessions.addElement (gs);       
    // Login logging is best-effort: if the database connection fails, the session is still
    // registered and returned.
    if (ConfigDB.logLogin())
    {
      JdbcProxy db = new JdbcProxy();
      if (db.connect(ConfigDB.getJdbcSource(),
                     ConfigDB.getJdbcUser(),
                     ConfigDB.getJdbcPassword()))
      {
        Hashtable preferences = gs.user.getPreferences();
        // The row holds the session id, the login time, the user name with quotes doubled, and the
        // order.* preferences; missing preferences become NULL through SQLString.
        String insert = "insert into gs_login " +
                        "(geoshop_sessionid,login_time,geoshop_user," +
                        "name1,name2,adr1,adr2,zip,city,country,tel,fax,email,remark) values " +
                         "("+gs.id+",'"+
                         ch.tormelia.appserver.util.SysUtil.getDateAndTime()+"','"+
                         String.valueOf(gs.user.getName()).replace("'","''")+"'"+
                         ","+SQLString((String)preferences.get("order.name1"))+
                         ","+SQLString((String)preferences.get("order.name2"))+
                         ","+SQLString((String)preferences.get("order.adr1"))+
                         ","+SQLString((String)preferences.get("order.adr2"))+
                         ","+SQLString((String)preferences.get("order.zip"))+
                         ","+SQLString((String)preferences.get("order.city"))+
                         ","+SQLString((String)preferences.get("order.country"))+
                         ","+SQLString((String)preferences.get("order.tel"))+
                         ","+SQLString((String)preferences.get("order.fax"))+
                         ","+SQLString((String)preferences.get("order.email"))+
                         ","+SQLString((String)preferences.get("order.remark"))+
                         ")";
        db.execSQL(insert);
        db.disconnect();
      }
    }     
    return gs;
  }
  
  public void touch()
  {
    // elapsed_time is whole seconds since creation, so a session created 90500 ms ago stores 90.
    if (ConfigDB.logLogin())
    {
      JdbcProxy db = new JdbcProxy();
      if (db.connect(ConfigDB.getJdbcSource(),
                     ConfigDB.getJdbcUser(),
                     ConfigDB.getJdbcPassword()))
      {
        String update = "update gs_login set "+
                        "elapsed_time="+((System.currentTimeMillis()-time)/1000)+
                        " where geoshop_sessionid="+id;
        db.execSQL(update);
        db.disconnect();
      }
    }
    // last_access is updated even when logging is off; this is what keeps verifySessions from
    // expiring an active session.
    last_access = System.currentTimeMillis();
  }
  
  public void disconnect()
  {
    if (ConfigDB.logLogin())
    {
      JdbcProxy db = new JdbcProxy();
      if (db.connect(ConfigDB.getJdbcSource(),
                     ConfigDB.getJdbcUser(),
                     ConfigDB.getJdbcPassword()))
      {
        String update = "update gs_login set "+
                        "logout_time="+SQLString(ch.tormelia.appserver.util.SysUtil.getDateAndTime())+","+
                        "elapsed_time="+((System.currentTimeMillis()-time)/1000)+
                        " where geoshop_sessionid="+id;
        db.execSQL(update);
        db.disconnect();
      }
    }
    // Session does not override equals, so removeElement removes this exact object.
    sessions.removeElement (this);
  }
  
  /**
   * Linear scan that returns null when no session matches. The long id is compared with the int
   * field by widening, so an id outside int range never matches.
   */
  public static Session getSession (long id) 
  {                                                                                           
    Session s = null;
    for (Enumeration e = sessions.elements(); e.hasMoreElements();) 
    {
      Session ss = (Session)e.nextElement();
      if (ss.id == id)
      {
        s = ss;
        break;
      }
    }                         
    return s;
  }    
  
  private static void verifySessions ()
  {
    // Collects the sessions to keep. Admins are always kept; others are kept while their idle time
    // is at most the timeout in seconds times 1000. With a timeout of 600, a session idle for
    // 600001 ms is dropped.
    Vector verifiedSessions = new Vector (20);
    // The registry stays locked while filtering, and retainAll shrinks the same Vector object that
    // other holders reference instead of swapping in a new list.
    synchronized (sessions)
    {
      for (Enumeration e = sessions.elements(); e.hasMoreElements();) 
      {
        Session s = (Session)e.nextElement();
        if (System.currentTimeMillis() - s.last_access > 1000L*ConfigDB.getUserTimeout() &&
            !s.getUser().hasAdminPrivilege())
          Log.message ("session for user "+s.user.getName()+" killed because of timeout");
        else
          verifiedSessions.addElement(s);
      }                                         
      sessions.retainAll(verifiedSessions);
    }
  }  
  
  /**
   * Prunes first, then returns the live shared Vector rather than a copy.
   */
  public static Vector getSessions() 
  {                                                                                           
    verifySessions ();         
    return sessions;
  }                  
  
  public int getID()
  {
    return id;
  }
  
  public void setUser (IServerUser user)
  {
    this.user = user;
  }

  public IServerUser getUser()
  {
    return user;
  }

  public String getUserName()
  {
    return user.getName();
  }

  public String getUserPassword()
  {
    return user.getPassword();
  }
                  
  public long getAge()
  {
    // Milliseconds since creation.
    return System.currentTimeMillis() - time;
  }
  
  public long getLastAccess()
  {
    // Returns idle time in milliseconds, not the stored timestamp.
    return System.currentTimeMillis() - last_access;
  }  

  public void setPriceInfo (Vector price_info)
  {
    this.price_info = price_info;
  }

  public Vector getPriceInfo()
  {
    return price_info;
  }

  public void setPriceOpts (Hashtable price_opts)
  {
    this.price_opts = price_opts;
  }

  public Hashtable getPriceOpts()
  {
    return price_opts;
  }
  
  public void setLastQuery (String last_query)
  {
    this.last_query = last_query;
  }
  
  public String getLastQuery ()
  {
    String q = this.last_query;
    // A second call returns null until setLastQuery is called again.
    this.last_query = null; // only return query once
    return q;
  }
  
  public void setClient (String client)
  {
    this.client = client;
  }
  
  public String getClient ()
  {
    return client;
  } 
  
  public void setLanguage (String language)
  {
    this.language = language;
  }
  
  public String getLanguage ()
  {
    return language;
  }  
}
