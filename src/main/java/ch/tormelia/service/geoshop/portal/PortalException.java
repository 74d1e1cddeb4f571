/*
 * Carries a numeric portal error code with a readable message, and getMessage returns that message
 * instead of the superclass's. Codes 1 to 3 cover generic failures, and codes from 1000 up cover
 * login and session failures.
 */
package ch.tormelia.service.geoshop.portal;

public class PortalException extends Exception
{
   public final static int UNKNOWN_ERROR			  	  	  	 = 1;
   public final static int NETWORK_ERROR			  	  	  	 = 2;
   public final static int INTERFACE_ERROR			  	  	 	 = 3;
   
   
   public final static int INVALID_USER_PASSWORD             = 1000;
   public final static int INSUFFICIENT_PRIVILEGE            = 1001;
   public final static int NO_ACTIVE_SESSION                 = 1002;
   public final static int INVALID_USER                      = 1003;
   public final static int INVALID_USER_SESSION              = 1004;

   
   private PortalException()
   {
   }

   public PortalException(int _errorcode)
   {
   	  // Any code from 100 to 999 is treated as an HTTP status and collapsed to INTERFACE_ERROR, so
   	  // a 404 is stored as 3 with the message "interface error".
   	  if (_errorcode >= 100 && _errorcode <= 999)
   	  	 this.errorcode = INTERFACE_ERROR; // standard HTTP error 
   	  else
   	     this.errorcode = _errorcode;
   	     
   	  switch(errorcode)
   	  {
   	  	case NETWORK_ERROR : 
   	  		message = "network error"; 
   	  		break;
   	  		
   	  	case INTERFACE_ERROR : 
   	  		message = "interface error"; 
   	  		break;
   	  		
   	  	case INVALID_USER_PASSWORD : 
   	  		message = "invalid user/password"; 
   	  		break;
   	  		
   	  	case INSUFFICIENT_PRIVILEGE : 
   	  		message = "insufficient privilege"; 
   	  		break;
   	  		
   	  	case NO_ACTIVE_SESSION : 
   	  		message = "no active session"; 
   	  		break;
   	  		
   	  	case INVALID_USER :
   	  		message = "invalid user"; 
	  		break;
	  		
   	  	case INVALID_USER_SESSION :
	  		message = "invalid user session"; 
   	  		break;
   	  	   	  		
   	  	// UNKNOWN_ERROR itself and any code without a case here, such as 5 or 2000, fall through
   	  	// to this generic text.
   	  	default:
   	  		message = "unknown exception"; 
   	  }
   }

   /**
    * Stores the code exactly as given, with no HTTP-range remapping, next to the caller's own
    * message.
    */
   public PortalException(int _errorcode, String _message)
   {
      errorcode = _errorcode;
      message = _message;
   }

   public String getMessage()
   {
      return message;
   }

   private int errorcode;
   private String message;
}
