/*
 * Calls the Order port through the OrderSession/OrderAdmin client library against a server holding
 * one Roads file. Orders are placed with Client call 16 and OrderTest.order, which answers the
 * order number at element 1. Tests check that deleteOrder2 removes an order's files but keeps its
 * record, that concurrent orders get distinct numbers, and that a user without the order privilege
 * is refused.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.service.geoshop.order.OrderAdmin;
import ch.tormelia.service.geoshop.order.OrderSession;
import ch.tormelia.service.geoshop.portal.PortalException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/** The Order port, called through the client library OrderSession/OrderAdmin. */
public class OrderPortTest
{
   static TestServer server;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer(t -> TestServer.writeData(t.file("data/pool/Roads"), "r1", 600000, 200000, 601000, 201000));
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   void getOrdersAndDeleteOrder2KeepsTheRecord() throws Exception
   {
      Vector c = server.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD);
      Vector r = server.call("Client", 16, (Integer)c.elementAt(0), OrderTest.order((Vector)c.elementAt(2), "a@b.c"));
      int orderno = (Integer)r.elementAt(1);

      OrderSession s = new OrderSession();
      s.connect(server.url(), TestServer.ADMIN, TestServer.PASSWORD);
      // Order call 2 finds only this order, since the concurrency test removes its eight orders
      // again.
      Vector orders = server.call("Order", 2, s.getID());
      assertEquals(1, orders.size());
      IServerOrder o = (IServerOrder)orders.elementAt(0);
      assertEquals(orderno, o.getOrderNo());
      // The order's file lies in its own directory, whose removal deleteOrder2 is checked against.
      File zip = new File(o.getFile());
      assertTrue(zip.exists());

      OrderAdmin.deleteOrder2(orderno);
      assertFalse(zip.getParentFile().exists());
      // Order call 3 still answers the record after deletion, with status DELIVERED.
      o = (IServerOrder)server.call("Order", 3, s.getID(), orderno).elementAt(0);
      assertEquals("DELIVERED", o.getStatus());
      s.disconnect();
   }

   @Test
   void ordersPlacedAtOnceGetDistinctNumbers() throws Exception
   {
      Vector products = (Vector)server.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD).elementAt(2);
      // Each task opens its own session with connect before ordering.
      Callable<Object> order = () -> server.call("Client", 16, server.connect(), OrderTest.order(products, "a@b.c")).elementAt(1);
      Set<Object> numbers = new HashSet<>();
      // Eight threads place eight orders at once; the set keeps only distinct numbers.
      for (Future<Object> f : Executors.newFixedThreadPool(8).invokeAll(Collections.nCopies(8, order)))
         numbers.add(f.get());
      // the other case expects its own order alone
      int session = (Integer)server.call("Order", 0, 0, TestServer.ADMIN, TestServer.PASSWORD).elementAt(0);
      for (Object n : numbers)
         server.call("Order", 4, session, n);
      assertEquals(8, numbers.size(), numbers.toString());
   }

   @Test
   void userWithoutOrderPrivilegeIsRefused() throws Exception
   {
      server.addUser("bert", "secret", "client");
      // connect itself refuses, with a message naming the missing privilege.
      PortalException e = assertThrows(PortalException.class,
         () -> new OrderSession().connect(server.url(), "bert", "secret"));
      assertTrue(e.getMessage().contains("insufficient privilege"), e.getMessage());
   }
}
