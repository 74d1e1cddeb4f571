/*
 * Keeps one login on the Upload port. connect gets a session id with request 0. deleteFile,
 * reloadFile and disconnect check the connected flag, then send the stored server and id through a
 * new HTTPCallClient. Model and file travel as two String arguments in that order, and every
 * failure reaches the caller as a PortalException.
 */
package ch.tormelia.service.geoshop.upload;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.geoshop.portal.PortalException;

import java.util.Vector;

/**
 * Client for the Upload port of a GeoShop server; connect must succeed before the other calls.
 * Request ids: 0 connect, 1 disconnect, 4 deleteFile, 5 reloadFile.
 */
public class UploadSession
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
      // Shared guard, so no request goes out before connect has stored a server and session id.
      if (!connected)
         throw new PortalException(PortalException.NO_ACTIVE_SESSION);
   }


   public void connect(String _server, String _usr, String _passwd) throws PortalException
   {
      Vector arguments = new Vector(2);
      arguments.addElement(_usr);
      arguments.addElement(_passwd);
      // Session id 0 is sent because none exists yet; element 0 of the reply is cast to Integer as
      // the new id.
      Vector results = call(_server, 0, 0, arguments);
      sessionid = ((Integer)results.elementAt(0)).intValue();
      server = _server;
      // Set last, so a connect that throws leaves the session unconnected with its old values.
      connected = true;
   }


   public void disconnect() throws PortalException
   {
      assertConnected();
      call(server, 1, sessionid, new Vector(0));
      // Stays true when the disconnect request throws, so disconnect can be called again.
      connected = false;
   }


   /**
    * Deletes a data file of a model on the server.
    */
   public void deleteFile(String _model, String _file) throws PortalException
   {
      assertConnected();
      Vector arguments = new Vector(2);
      arguments.addElement(_model);
      arguments.addElement(_file);
      // Request 4; a refusal by the server arrives as the PortalException built in call, not as a
      // return value.
      call(server, 4, sessionid, arguments);
   }


   /**
    * Makes the server load a data file of a model again.
    */
   public void reloadFile(String _model, String _file) throws PortalException
   {
      assertConnected();
      Vector arguments = new Vector(2);
      arguments.addElement(_model);
      arguments.addElement(_file);
      // Request 5, with the same argument layout as deleteFile.
      call(server, 5, sessionid, arguments);
   }


   private static Vector call(String _server, int _reqid, int _sessionid, Vector _arguments) throws PortalException
   {
      try
      {
         return new HTTPCallClient(_server, service, port, _reqid, _sessionid).execute(_arguments);
      }
      catch (HTTPCallException e)
      {
         // HTTPCallException keeps its error code; anything else becomes UNKNOWN_ERROR carrying
         // the exception text.
         throw new PortalException(e.getErrorCode(), e.toString());
      }
      catch (Exception e)
      {
         throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
      }
   }


   private static final String service = "GeoShop";
   private static final String port = "Upload";

   private String server;
   private int sessionid;
   private boolean connected = false;
}
