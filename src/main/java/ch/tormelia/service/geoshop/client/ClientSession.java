/*
 * Talks to the Client port of a GeoShop server through HTTP calls and keeps the state of one
 * session. connect sends the user, password and client type with session id 0. It keeps the whole
 * result vector and takes the session id from its first element. Later calls send that id with
 * their request. Every request goes through call, which turns any failure into a PortalException.
 */
package ch.tormelia.service.geoshop.client;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.geoshop.portal.PortalException;

import java.util.Vector;

/**
 * Client for the Client port of a GeoShop server; connect must succeed before the other calls.
 * Request ids: 0 connect, 1 disconnect, 6 sendOrder, 10 calculatePrice, 19 cancelPortalOrder,
 * 20 getOrder.
 */
public class ClientSession
{
   public long getID()
   {
      return sessionid;
   }


   public boolean isConnected()
   {
      return connected;
   }


   private void assertConnected() throws PortalException
   {
      // Every call except connect checks this first. Using the session before connect or after
      // disconnect fails with NO_ACTIVE_SESSION instead of sending a request.
      if (!connected)
         throw new PortalException(PortalException.NO_ACTIVE_SESSION);
   }


   /**
    * Opens a session for the user with the given client type. The results of the connect call
    * (session id, preferences, products, ...) are kept; getProducts returns the products.
    */
   public void connect(String _server, String _usr, String _passwd, String _client) throws PortalException
   {
      Vector arguments = new Vector(3);
      arguments.addElement(_usr);
      arguments.addElement(_passwd);
      arguments.addElement(_client);
      // Session id 0 because no session exists yet. If the call throws, server, sessionid and
      // connected are left as they were.
      connectResults = call(_server, 0, 0, arguments);
      sessionid = ((Integer)connectResults.elementAt(0)).intValue();
      server = _server;
      connected = true;
   }


   public void disconnect() throws PortalException
   {
      assertConnected();
      // No preferences are handed back, so the user's preferences stay as they are.
      call(server, 1, sessionid, new Vector(0));
      // Set only after the call returns, so a failed disconnect leaves the session marked
      // connected.
      connected = false;
   }


   /**
    * The products (IServerProduct) that the connect call returned.
    */
   public Vector getProducts() throws PortalException
   {
      assertConnected();
      // The products are the third element of the connect results. They are not fetched again, so
      // the list stays as it was at connect time.
      return (Vector)connectResults.elementAt(2);
   }


   /**
    * Returns the price information: price, currency, then the lines of the price calculation.
    */
   public Vector calculatePrice(IServerOrder _order) throws PortalException
   {
      assertConnected();
      Vector arguments = new Vector(1);
      arguments.addElement(_order);
      Vector results = call(server, 10, sessionid, arguments);
      // The first element of the result is itself the price vector.
      return (Vector)results.elementAt(0);
   }


   /**
    * Returns the order number the server gave the order (-1 when the order was not confirmed).
    */
   public int sendOrder(IServerOrder _order) throws PortalException
   {
      assertConnected();
      Vector arguments = new Vector(1);
      arguments.addElement(_order);
      Vector results = call(server, 6, sessionid, arguments);
      return ((Integer)results.elementAt(0)).intValue();
   }


   public IServerOrder getOrder(int _orderno) throws PortalException
   {
      assertConnected();
      Vector arguments = new Vector(1);
      arguments.addElement(Integer.valueOf(_orderno));
      Vector results = call(server, 20, sessionid, arguments);
      return (IServerOrder)results.elementAt(0);
   }


   /**
    * Cancels the jobs of the server that work on the given order of the calling portal.
    */
   public void cancelPortalOrder(long _portalorderno) throws PortalException
   {
      assertConnected();
      Vector arguments = new Vector(1);
      arguments.addElement(Long.valueOf(_portalorderno));
      // The result vector is not used. Only a failure, raised as a PortalException, reaches the
      // caller.
      call(server, 19, sessionid, arguments);
   }


   private static Vector call(String _server, int _reqid, int _sessionid, Vector _arguments) throws PortalException
   {
      try
      {
         // Builds a new HTTPCallClient for each request from the server address, the fixed service
         // and port names, the request id and the session id.
         return new HTTPCallClient(_server, service, port, _reqid, _sessionid).execute(_arguments);
      }
      catch (HTTPCallException e)
      {
         // Keeps the HTTP error code. Any other exception becomes UNKNOWN_ERROR, and both cases
         // carry the exception text as the message.
         throw new PortalException(e.getErrorCode(), e.toString());
      }
      catch (Exception e)
      {
         throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
      }
   }


   private static final String service = "GeoShop";
   private static final String port = "Client";

   private String server;
   private int sessionid;
   private Vector connectResults;
   private boolean connected = false;
}
