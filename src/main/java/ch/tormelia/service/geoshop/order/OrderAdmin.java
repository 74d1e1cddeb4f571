/*
 * Sends administrative order requests through the shared, last-connected OrderSession, packing the
 * arguments into a Vector that the session forwards with its own server and session id.
 */
package ch.tormelia.service.geoshop.order;

import ch.tormelia.service.geoshop.portal.PortalException;

import java.util.Vector;

/**
 * Order administration calls, made on the OrderSession connected last.
 */
public class OrderAdmin
{
   /**
    * Deletes the data of an order and keeps its record (request 5 of the Order port).
    */
   public static void deleteOrder2(int _orderno) throws PortalException
   {
      OrderSession s = OrderSession.last;
      if (s == null)
         throw new PortalException(PortalException.NO_ACTIVE_SESSION);
      Vector arguments = new Vector(1);
      arguments.addElement(Integer.valueOf(_orderno));
      // Request 5 with the number boxed as an Integer; call throws NO_ACTIVE_SESSION once that
      // session has disconnected.
      s.call(5, arguments);
   }
}
