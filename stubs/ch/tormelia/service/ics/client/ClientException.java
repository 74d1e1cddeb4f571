/** Stand-in for the ICS server client's exception (not the real one): the ICS server cannot be reached. */
package ch.tormelia.service.ics.client;

public class ClientException extends Exception
{
   public ClientException(String message)
   {
      super(message);
   }
}
