/*
 * Runs two server processes. b holds the real Roads data and its users; a holds only the index
 * files b_roads and c_lake, whose transfer files are deleted, so a has to obtain the data from b
 * through its DataServer_b and DataServer_c options. The PortalServer_b options make a push
 * uploaded indexes to b. b starts first because a's options need b's port. Tests order on a over
 * ranges that touch one index and wait for the order status; one test starts its own pair d and e.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.geoshop.portal.PortalException;
import ch.tormelia.service.geoshop.portal.PortalSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two instances: a sends job results to b's Portal port (PortalServer_b) and orders the data of its
 * files b_* and c_* from b (DataServer_b, DataServer_c; c's product "broken" fails on b).
 */
public class RemoteTest
{
   static TestServer a, b;

   @BeforeAll
   static void start() throws Exception
   {
      b = new TestServer(t ->
      {
         // upload_Roads lets b accept a's portal uploads; broken is added after addUser has
         // written the file, so the user is saved again.
         IServerUser u = t.addUser("shop", "pw", "client", "order", "upload_Roads");
         u.getProducts().add("broken");
         SerialOutputStream.saveObject(t.file("user/users/shop.usr").toString(), u);
         try
         {
            Path pro = t.file("user/products/roads.pro");
            // broken.pro is roads.pro with a new name and a pre_execute script that does not
            // exist, so ordering it on b fails; the replacement only happens if roads.pro contains
            // exactly name "roads".
            Files.writeString(pro.resolveSibling("broken.pro"), Files.readString(pro)
               .replace("name \"roads\"", "name \"broken\" pre_execute \"nosuch.sh\""));
         }
         catch (Exception e)
         {
            throw new AssertionError(e);
         }
         // A user with only the client privilege, which the portal must refuse.
         t.addUser("reader", "pw", "client");
         TestServer.writeData(t.file("data/pool/Roads"), "roads", 600000, 200000, 601000, 201000);
      });
      String url = "http://localhost:" + b.port;
      // UPLOAD_BUFFER_SIZE=64 makes a send uploads to b in blocks of 64 bytes, as the upload test
      // relies on.
      a = new TestServer(t ->
      {
         TestServer.writeData(t.file("data/pool/Roads"), "b_roads", 600000, 200000, 601000, 201000);
         // c_lake's range 700000/250000 to 701000/251000 does not overlap b_roads', so each order
         // range selects one remote source.
         TestServer.writeData(t.file("data/pool/Roads"), "c_lake", 700000, 250000, 701000, 251000);
         // Only the indexes stay on a.
         t.file("data/pool/Roads/b_roads.itf").toFile().delete();
         t.file("data/pool/Roads/c_lake.itf").toFile().delete();
      }, "PortalServer_b.SERVER=" + url, "PortalServer_b.USER=shop", "PortalServer_b.PASSWORD=pw",
         "PortalServer_b.MODEL_Roads=idx", "PortalServer_b.UPLOAD_BUFFER_SIZE=64", "DataServer_b.SERVER=" + url,
         "DataServer_b.USER=shop", "DataServer_b.PASSWORD=pw", "DataServer_b.PRODUCT=roads",
         "DataServer_c.SERVER=" + url, "DataServer_c.USER=shop", "DataServer_c.PASSWORD=pw", "DataServer_c.PRODUCT=broken");
   }

   @AfterAll
   static void stop() throws Exception
   {
      a.stop();
      b.stop();
   }

   @Test
   void uploadedIndexReachesThePortalServer() throws Exception
   {
      Path tmp = Files.createTempDirectory("idx");
      TestServer.writeData(tmp, "lake", 610000, 210000, 611000, 211000);
      byte[] idx = Files.readAllBytes(tmp.resolve("lake.idx"));
      // Request id 18 sends the file name and bytes to a; forwarding to b is asynchronous, hence
      // the wait for the file.
      a.call("Client", 18, a.connect(), "lake.idx", idx);
      // in blocks of 64 bytes: full ones, a partial one, then the end
      TestServer.waitFor(() -> b.file("data/pool/Roads/lake.idx").toFile().exists(), 30);
      // Byte-for-byte equality shows that splitting into blocks and joining them again loses
      // nothing.
      assertArrayEquals(idx, Files.readAllBytes(b.file("data/pool/Roads/lake.idx")));

      PortalSession s = new PortalSession();
      // The portal refuses a client-only user with "insufficient privilege" and a wrong password
      // with "invalid password"; either way the session stays unconnected.
      PortalException e = assertThrows(PortalException.class, () -> s.connect(url(b), "reader", "pw"));
      assertTrue(e.getMessage().contains("insufficient privilege"), e.getMessage());
      e = assertThrows(PortalException.class, () -> s.connect(url(b), "shop", "wrong"));
      assertTrue(e.getMessage().contains("invalid password"), e.getMessage());
      assertFalse(s.isConnected());
   }

   @Test
   void remoteDataIsOrderedFromTheDataServer() throws Exception
   {
      // The range 599000/199000 to 602000/202000 encloses b_roads but not c_lake.
      String zip = order(599000, 199000, 602000, 202000, "DELIVERED");
      assertTrue(entries(zip).contains("b_roads.itf"), entries(zip).toString());
      // b delivered without mail, and its order's data was dropped
      assertFalse(b.file("data/mail").toFile().exists());
      try (var files = Files.walk(b.file("data/download")))
      {
         assertFalse(files.anyMatch(f -> f.endsWith("order.zip")));
      }
   }

   @Test
   void failedRemoteOrderStopsTheOrder() throws Exception
   {
      // b's order stops (no script nosuch.sh); a sees that in b's order record
      order(699000, 249000, 702000, 252000, "STOPPED");
   }

   @Test
   void remoteZipNamedAfterTheRemoteOrderNumberIsTaken() throws Exception
   {
      // both name the zip after the order number; d's numbers run ahead of e's
      TestServer d = new TestServer(t ->
      {
         // Its lastorder is set to 100 before start, so d's order numbers run ahead of e's, and a
         // zip e took under its own number would not be d's.
         t.addUser("shop", "pw", "client", "order");
         TestServer.writeData(t.file("data/pool/Roads"), "roads", 600000, 200000, 601000, 201000);
         t.file("data/orders").toFile().mkdirs();
         SerialOutputStream.saveObject(t.file("data/orders/lastorder").toString(), 100);
      }, "GeoShopServer.ORDER_ZIP_WITH_ORDERNO=ON");
      TestServer e = new TestServer(t ->
      {
         TestServer.writeData(t.file("data/pool/Roads"), "d_roads", 600000, 200000, 601000, 201000);
         t.file("data/pool/Roads/d_roads.itf").toFile().delete();
      }, "GeoShopServer.ORDER_ZIP_WITH_ORDERNO=ON", "DataServer_d.SERVER=" + url(d), "DataServer_d.USER=shop",
         "DataServer_d.PASSWORD=pw", "DataServer_d.PRODUCT=roads");
      try
      {
         Vector c = e.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD);
         // OrderTest.order clips the first product to r1's range, which d_roads covers; request id
         // 16 answers the URL as element 0.
         Vector r = e.call("Client", 16, (Integer)c.elementAt(0), OrderTest.order((Vector)c.elementAt(2), "a@b.c"));
         assertTrue(entries((String)r.elementAt(0)).contains("d_roads.itf"), r.toString());
      }
      finally
      {
         d.stop();
         e.stop();
      }
   }

   /** orders roads over the range on a and waits for the status; answers the download URL */
   private static String order(double minx, double miny, double maxx, double maxy, String status) throws Exception
   {
      Vector r = a.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD);
      int session = (Integer)r.elementAt(0);
      IServerProduct p = (IServerProduct)((Vector)r.elementAt(2)).elementAt(0);
      p.setRange(minx, miny, maxx, maxy);
      IServerOrder o = (IServerOrder)new SerialInputStream(new ByteArrayInputStream(
         "@ch.tormelia.geoshop.server.IServerOrder email \"a@b.c\" shipping 1 }".getBytes())).read();
      o.setProduct(p);
      // The price call precedes the order; its answer is not checked.
      a.call("Client", 10, session, o);
      // Request id 6 answers before delivering, so the status is polled.
      r = a.call("Client", 6, session, o);
      int orderno = (Integer)r.elementAt(0);
      // Times out with an AssertionError after 30 seconds if the expected status, for example
      // STOPPED, is never reached.
      TestServer.waitFor(() -> status(session, orderno).equals(status), 30);
      return (String)r.elementAt(1);
   }

   private static String url(TestServer t)
   {
      return "http://localhost:" + t.port;
   }

   private static String status(int session, int orderno)
   {
      try
      {
         // Checked exceptions become AssertionError so that the lambda given to waitFor can call
         // this.
         return ((IServerOrder)a.call("Client", 20, session, orderno).elementAt(0)).getStatus();
      }
      catch (Exception e)
      {
         throw new AssertionError(e);
      }
   }

   private static Vector<String> entries(String url) throws Exception
   {
      Vector<String> names = new Vector<>();
      try (ZipInputStream z = new ZipInputStream(new URL(url).openStream()))
      {
         for (var e = z.getNextEntry(); e != null; e = z.getNextEntry())
            names.add(e.getName().toLowerCase());
      }
      return names;
   }
}
