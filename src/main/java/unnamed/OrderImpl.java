/*
 * Dispatches the numbered requests of the order port. execute checks the session and the
 * privilege, then calls one handler, which leaves its answer in the results field that execute
 * hands to the request. The request, its arguments, its environment and the current session are
 * kept in fields, so the handlers take no parameters and an instance serves one request at a time.
 * Only connect creates a session; every other request uses the one found by its id.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Order port: reading and deleting the saved orders. Every function but connect needs a session of
 * a user with order or admin privilege.
 */
public class OrderImpl
{
   /**
    * Error codes sent back with setError; 1000 and 1001 come both from connect and from the
    * per-request check.
    */
   public static final int INVALID_USER_PASSWORD = 1000;
   public static final int INSUFFICIENT_PRIVILEGE = 1001;
   public static final int NO_ACTIVE_SESSION = 1002;
   public static final int INTERNAL_ERROR = 1006;

   private Request r;
   private Session s;
   private Vector arguments;
   private Vector results;
   private Hashtable env;

   public void execute(Request r)
   {
      this.r = r;
      arguments = r.getArguments();
      env = r.getEnv();
      int reqid = r.getRequestId();
      long sessionid = r.getSessionId();

      // verify session id, request 0 (connect) is the only one without a session
      s = Session.getSession(sessionid);
      // Any other request whose session id getSession does not resolve is refused before the
      // switch.
      if (s == null && reqid != 0)
      {
         r.setError(NO_ACTIVE_SESSION, "no active session");
         return;
      }
      if (s != null)
      {
         // a session opened on another port gives no access to the orders
         if (reqid != 0 && !hasOrderPrivilege(s.getUser()))
         {
            Log.security("order request " + reqid + " refused for user " + s.getUser().getName());
            r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
            return;
         }
         // touch is reached only when the request is allowed.
         s.touch();
      }

      switch (reqid)
      {
         case 0: // connect(user,password) -> sessionid
            connect();
            break;
         case 1: // disconnect()
            disconnect();
            break;
         case 2: // getOrders() -> vector of orders
            getOrders();
            break;
         case 3: // getOrder(orderno) -> order
            getOrder();
            break;
         case 4: // deleteOrder(orderno): deletes the order record and its data
            // The order number must arrive as an Integer; any other argument type throws
            // ClassCastException here.
            OrderDB.delete(((Integer)arguments.elementAt(0)).intValue());
            break;
         case 5: // deleteOrder2(orderno): deletes the order's data, keeps the record
            OrderDB.delete2(((Integer)arguments.elementAt(0)).intValue());
            break;
         default: // unknown function
            r.setError(3, "unknown or depricated function");
            return;
      }
      r.setResults(results);
   }

   private static boolean hasOrderPrivilege(IServerUser u)
   {
      return u.hasPrivilege("order") || u.hasAdminPrivilege();
   }

   public void connect()
   {
      String user = (String)arguments.elementAt(0);
      String password = (String)arguments.elementAt(1);
      try
      {
         // connect may throw LoginException with its own message or return null; both end in
         // INVALID_USER_PASSWORD, and only the null case logs the remote host.
         s = Session.connect(user, password);
      }
      catch (LoginException ex)
      {
         r.setError(INVALID_USER_PASSWORD, ex.getMessage());
         return;
      }
      if (s == null)
      {
         String remote_host = (String)env.get("Remote-Host");
         if (remote_host != null) Log.security("remote host for order request is " + remote_host);
         r.setError(INVALID_USER_PASSWORD, "invalid user/password");
         return;
      }
      IServerUser u = s.getUser();
      if (!hasOrderPrivilege(u))
      {
         Log.security(u.getName() + " has no ORDER privilege");
         // The session just opened is closed again, so a user without order privilege keeps no
         // session from this port.
         s.disconnect();
         r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
         return;
      }
      results = new Vector(1);
      // The session id goes back as a one-element Vector holding an Integer.
      results.addElement(new Integer(s.getID()));
      Log.message("order session opened for user " + u.getName() + " at " + (String)env.get("Remote-Host"));
   }

   public void disconnect()
   {
      s.disconnect();
      Log.message("order session closed for user " + s.getUser().getName() + " at " + (String)env.get("Remote-Host"));
   }

   public void getOrders()
   {
      results = new Vector(100);
      // resetRead and readNext read OrderDB as one pass. Holding the OrderDB class lock keeps
      // other code that locks it from restarting or advancing the pass midway. The loop ends at
      // the first null.
      synchronized (OrderDB.class)
      {
         OrderDB.resetRead();
         for (;;)
         {
            IServerOrder o = OrderDB.readNext();
            if (o == null) break;
            results.addElement(o);
         }
      }
   }

   public void getOrder()
   {
      int orderno = ((Integer)arguments.elementAt(0)).intValue();
      results = new Vector(1);
      // Whatever OrderDB.read returns, null included, becomes the single element.
      results.addElement(OrderDB.read(orderno));
   }
}
