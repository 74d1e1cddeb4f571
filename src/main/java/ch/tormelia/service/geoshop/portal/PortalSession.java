/*
 * Runs a login session with the GeoShop Portal over HTTP calls. connect sends the user and
 * password, keeps the returned session number, and builds the disconnect and upload clients bound
 * to it. disconnect and uploadFile need a prior successful connect and otherwise fail with
 * NO_ACTIVE_SESSION. Call failures are rethrown as PortalException.
 */
package ch.tormelia.service.geoshop.portal;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class PortalSession
{
   public long getID()
   {
      return sessionid;
   }
   
   
   public boolean isConnected()
   {
      return  connected;
   }
   
   
   private void assertConnected() throws PortalException
   {
      if (!connected)
	  	 throw new PortalException(PortalException.NO_ACTIVE_SESSION);
   }
   

   public void connect(String _server, String _usr, String _passwd) throws PortalException 
   {
      connectCall = new HTTPCallClient(_server, service, port, 0, 0);
      arguments = new Vector(2);
  	  arguments.addElement(_usr);
  	  arguments.addElement(_passwd);
	  
  	  try
  	  {
         results = connectCall.execute(arguments);
      
    	 // The first result must be an Integer session id; a missing or differently typed value
    	 // lands in the generic catch below as UNKNOWN_ERROR.
    	 sessionid = ((Integer)results.elementAt(0)).intValue();
		 disconnectCall = new HTTPCallClient(_server, service, port, 1, sessionid);
		 uploadFileCall = new HTTPCallClient(_server, service, port, 2, sessionid);
		 // Set only after every step above succeeds, so a failed connect leaves connected
		 // unchanged.
		 connected = true;
  	  }
  	  catch(HTTPCallException e)
  	  {
		 // The two-argument constructor keeps the call's code unchanged, so an HTTP status such as
		 // 404 stays 404 here instead of becoming INTERFACE_ERROR.
		 throw new PortalException(e.getErrorCode(), e.toString());
      }
      catch(Exception e)
      {
		 throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
      }
   }

				 
   public void disconnect() throws PortalException 
   {
      assertConnected();
      try
      {
      	 disconnectCall.execute(null);
		 // Cleared only after the server call returns; if it throws, the session still counts as
		 // connected and disconnect can be tried again.
		 connected = false;
      }
      catch(HTTPCallException e)
      {
		 throw new PortalException(e.getErrorCode(), e.toString());
      }
      catch(Exception e)
      {
		 throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
      }
   }
   
      
   public void uploadFile(String _fname, byte _buffer[], String _date, String _time) throws PortalException 
   {
      assertConnected();
   	  try
   	  {
      	 // Arguments go in this order: file name, raw bytes, date, then time.
      	 arguments = new Vector(4);
      	 arguments.addElement(_fname);
      	 arguments.addElement(_buffer);
	   	 arguments.addElement(_date);
      	 arguments.addElement(_time);
      	 uploadFileCall.execute(arguments);
	  }
      catch(HTTPCallException e)
      {
	 	 throw new PortalException(e.getErrorCode(), e.toString());
      }
      catch(Exception e)
      {
	 	 throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
      }
   }  

   
   private static final String service = "GeoShop";
   private static final String port = "Portal";

   private int sessionid;

   private HTTPCallClient connectCall;
   private HTTPCallClient disconnectCall;
   private HTTPCallClient uploadFileCall;
   
   private boolean connected = false;
   
   private Vector arguments;
   private Vector results;


}
