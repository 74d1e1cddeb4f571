/*
 * Keeps one login on the Order port. connect gets a session id with request 0, and every later
 * call sends that id and the stored server through a new HTTPCallClient. Every failure reaches
 * callers as a PortalException. A successful connect also publishes the session in the static last
 * field, which OrderAdmin reads.
 */
package ch.tormelia.service.geoshop.order;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.geoshop.portal.PortalException;

import java.util.Vector;

/**
 * Client for the Order port of a GeoShop server. Request ids: 0 connect(user, password),
 * 1 disconnect, 2 getOrders, 3 getOrder(orderno), 4 deleteOrder(orderno), 5 deleteOrder2(orderno).
 * The session connected last is the one OrderAdmin calls on.
 */
public class OrderSession
{
   public long getID()
   {
      return sessionid;
   }


   public boolean isConnected()
   {
      return connected;
   }


   public void connect(String _server, String _usr, String _passwd) throws PortalException
   {
      Vector arguments = new Vector(2);
      arguments.addElement(_usr);
      arguments.addElement(_passwd);
      // Session id 0 is sent because none exists yet; the first result element is taken as the
      // Integer id.
      Vector results = call(_server, 0, 0, arguments);
      // Server, id and flag change only after the call returns, so a failed connect leaves the
      // earlier state untouched.
      sessionid = ((Integer)results.elementAt(0)).intValue();
      server = _server;
      connected = true;
      last = this;
   }


   public void disconnect() throws PortalException
   {
      if (!connected)
         throw new PortalException(PortalException.NO_ACTIVE_SESSION);
      call(server, 1, sessionid, new Vector(0));
      // Cleared only when the server call succeeded; last still points here, so later OrderAdmin
      // calls fail with NO_ACTIVE_SESSION.
      connected = false;
   }


   /**
    * Makes one call of this session.
    */
   Vector call(int _reqid, Vector _arguments) throws PortalException
   {
      if (!connected)
         throw new PortalException(PortalException.NO_ACTIVE_SESSION);
      return call(server, _reqid, sessionid, _arguments);
   }


   private static Vector call(String _server, int _reqid, int _sessionid, Vector _arguments) throws PortalException
   {
      try
      {
         return new HTTPCallClient(_server, service, port, _reqid, _sessionid).execute(_arguments);
      }
      catch (HTTPCallException e)
      {
         // Server errors keep their code; any other exception becomes UNKNOWN_ERROR with its text.
         throw new PortalException(e.getErrorCode(), e.toString());
      }
      catch (Exception e)
      {
         throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
      }
   }


   /** The session connected last. */
   static OrderSession last = null;

   private static final String service = "GeoShop";
   private static final String port = "Order";

   private String server;
   private int sessionid;
   private boolean connected = false;
}
