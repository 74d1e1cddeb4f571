/** Stand-in for the maker's library ch.tormelia.net (not the real one): failure of an HTTPCallClient call. */
package ch.tormelia.net;

public class HTTPCallException extends Exception
{
   private int errorCode;

   /**
    * @param errorCode the error code the server set, 2 when the server cannot be reached, or the
    * HTTP status of a failed request
    */
   public HTTPCallException(int errorCode, String message)
   {
      super(message);
      this.errorCode = errorCode;
   }

   public int getErrorCode()
   {
      return errorCode;
   }
}
