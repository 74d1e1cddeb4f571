/*
 * Tests ordering against one shared server process, started once with a Roads transfer file r1
 * covering 600000/200000 to 601000/201000. The administrator login at startup supplies the session
 * id and the product list that most tests reuse. order() parses an order from serial text and
 * attaches a product built from the first product, clipped to that same range, so every order hits
 * r1. Tests then call Client request ids 10 (price), 6 and 16 (order), 1 and 20. Results are
 * checked through the order's status, the downloaded zip and the mail files under data/mail, which
 * all tests share.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.net.HTTPCallException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Ordering through the Client port: price, asynchronous and synchronous orders, their delivery. */
public class OrderTest
{
   static TestServer server;
   static int session;
   static Vector products;

   @BeforeAll
   static void start() throws Exception
   {
      // The data range equals the range order() sets, so the order's range covers r1 exactly.
      server = new TestServer(t -> TestServer.writeData(t.file("data/pool/Roads"), "r1", 600000, 200000, 601000, 201000));
      // Login answers the session id as element 0, the preferences as element 1 and the user's
      // products as element 2; this session is shared by all tests here and is never logged out.
      Vector r = server.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD);
      session = (Integer)r.elementAt(0);
      products = (Vector)r.elementAt(2);
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   /** an order of the product roads over the pool's data, shipped by e-mail to email (none if null) */
   static IServerOrder order(Vector products, String email) throws Exception
   {
      return order(products, email, 1);
   }

   /** the same with the given shipping (1 e-mail, other values postal mail) */
   static IServerOrder order(Vector products, String email, int shipping) throws Exception
   {
      // The email clause is left out when email is null; for example null and shipping 2 give the
      // text "@ch.tormelia.geoshop.server.IServerOrder shipping 2 }".
      String text = "@ch.tormelia.geoshop.server.IServerOrder " + (email == null ? "" : "email \"" + email + "\" ")
         + "shipping " + shipping + " }";
      IServerOrder o = (IServerOrder)new SerialInputStream(new ByteArrayInputStream(text.getBytes())).read();
      // The range is set on a new product built from the list's first element, not on the element
      // itself.
      IServerProduct p = new IServerProduct((IServerProduct)products.elementAt(0));
      p.setRange(600000, 200000, 601000, 201000);
      o.setProduct(p);
      return o;
   }

   /** the names of the entries of the zip at url, fetched by HTTP GET */
   static List<String> zipEntries(String url) throws Exception
   {
      List<String> names = new ArrayList<>();
      // try-with-resources closes the HTTP stream even when reading an entry fails.
      try (ZipInputStream in = new ZipInputStream(new URL(url).openStream()))
      {
         // getNextEntry answers null after the last entry; only the names are read, never the
         // contents.
         for (ZipEntry e; (e = in.getNextEntry()) != null;)
            names.add(e.getName());
      }
      return names;
   }

   static String status(int orderno)
   {
      try
      {
         // Request id 20 answers the order with that number as element 0. Checked exceptions
         // become AssertionError so that status can run inside waitFor's BooleanSupplier, which
         // cannot throw them.
         return ((IServerOrder)server.call("Client", 20, session, orderno).elementAt(0)).getStatus();
      }
      catch (Exception e)
      {
         throw new AssertionError(e);
      }
   }

   private static List<String> mails() throws Exception
   {
      List<String> mails = new ArrayList<>();
      // listFiles answers null while data/mail does not exist, which counts as no mails.
      File[] files = server.file("data/mail").toFile().listFiles();
      for (File f : files == null ? new File[0] : files)
         mails.add(Files.readString(f.toPath()));
      return mails;
   }

   @Test
   void sendOrderDeliversTheZipAndMails() throws Exception
   {
      IServerOrder o = order(products, "anna@example.org");
      // Element 0 of the answer is the price; it must be positive and later equal the delivered
      // order's price.
      Vector price = (Vector)server.call("Client", 10, session, o).elementAt(0);
      assertTrue((Double)price.elementAt(0) > 0);
      // Request id 6 answers the order number and download URL right away and delivers afterwards,
      // so the status is polled for up to 30 seconds.
      Vector r = server.call("Client", 6, session, o);
      int orderno = (Integer)r.elementAt(0);
      String url = (String)r.elementAt(1);
      assertTrue(orderno > 0);
      TestServer.waitFor(() -> status(orderno).equals("DELIVERED"), 30);

      IServerOrder done = (IServerOrder)server.call("Client", 20, session, orderno).elementAt(0);
      assertEquals(price.elementAt(0), done.getPrice());
      assertTrue(zipEntries(url).contains("r1.itf"), url);
      // Matched as one substring across the line break, so To and Subject must be adjacent lines
      // in the mail file.
      String confirm = "To: anna@example.org\nSubject: GeoShop: order " + orderno + ", confirmation";
      String deliver = "To: anna@example.org\nSubject: GeoShop: order " + orderno + ", delivery";
      List<String> mails = mails();
      assertTrue(mails.stream().anyMatch(m -> m.contains(confirm)), mails.toString());
      // The delivery mail must name the order and also carry the download URL.
      assertTrue(mails.stream().anyMatch(m -> m.contains(deliver) && m.contains(url)), mails.toString());
   }

   @Test
   void executeOrderByPostalMailAnswersTheUrlAndOrderNumberAndKeepsThePassword() throws Exception
   {
      // A separate user, so that the logout with preferences below leaves the shared administrator
      // session alone.
      server.addUser("berta", "secret", "client", "order");
      Vector login = server.call("Client", 0, 0, "berta", "secret");
      int own = (Integer)login.elementAt(0);
      // Request id 16 delivers before it answers, with the URL as element 0 and the number as
      // element 1, the reverse of request id 6; the status is therefore checked without waiting.
      Vector r = server.call("Client", 16, own, order((Vector)login.elementAt(2), "berta@example.org", 2));
      String url = (String)r.elementAt(0);
      int orderno = (Integer)r.elementAt(1);
      assertEquals("DELIVERED", status(orderno));
      assertTrue(zipEntries(url).contains("r1.itf"), url);
      // Shipping 2 must appear in the confirmation as "Versand : MAIL".
      assertTrue(mails().stream().anyMatch(m -> m.contains("order " + orderno + ", confirmation") && m.contains("Versand : MAIL")));

      // Request id 1 with the preferences from login; afterwards an empty password must be refused
      // and the old password still accepted.
      server.call("Client", 1, own, login.elementAt(1));
      assertThrows(HTTPCallException.class, () -> server.call("Client", 0, 0, "berta", ""));
      assertTrue((Integer)server.call("Client", 0, 0, "berta", "secret").elementAt(0) > 0);
   }

   @Test
   void getOrderAnswersAnotherUsersOrderOnlyWithOrderPrivilege() throws Exception
   {
      // Both users have only the client privilege; the owner may read its own order, the other
      // gets INSUFFICIENT_PRIVILEGE.
      server.addUser("cleo", "secret", "client");
      server.addUser("dora", "secret", "client");
      Vector login = server.call("Client", 0, 0, "cleo", "secret");
      int own = (Integer)login.elementAt(0);
      int orderno = (Integer)server.call("Client", 16, own, order((Vector)login.elementAt(2), "cleo@example.org", 2)).elementAt(1);
      assertEquals("DELIVERED", ((IServerOrder)server.call("Client", 20, own, orderno).elementAt(0)).getStatus());
      int other = (Integer)server.call("Client", 0, 0, "dora", "secret").elementAt(0);
      HTTPCallException e = assertThrows(HTTPCallException.class, () -> server.call("Client", 20, other, orderno));
      assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE, e.getErrorCode());
   }

   @Test
   void failingPreOrderScriptIsAnError() throws Exception
   {
      // A server of its own, so the missing pre-order script does not affect the shared one; the
      // finally block stops it even when an assertion fails.
      TestServer t = new TestServer("GeoShopServer.PRE_ORDER=missing.sh");
      try
      {
         int own = t.connect();
         // Both the answering (6) and the delivering (16) order call must fail with
         // INTERNAL_ERROR.
         for (int reqid : new int[] {6, 16})
         {
            HTTPCallException e = assertThrows(HTTPCallException.class,
               () -> t.call("Client", reqid, own, order(products, "anna@example.org")));
            assertEquals(ClientImpl.INTERNAL_ERROR, e.getErrorCode());
         }
      }
      finally
      {
         t.stop();
      }
   }

   @Test
   void orderWithoutEmailIsRefusedAtConfirmation() throws Exception
   {
      int before = mails().size();
      // Without an email, request id 6 answers -1 as the order number. Mails are counted before
      // and after because mails from other tests remain in the shared folder.
      Vector r = server.call("Client", 6, session, order(products, null));
      assertEquals(-1, r.elementAt(0));
      assertEquals(before, mails().size());
   }

   @Test
   void deliveryCopiesToOutputAndSendsByFtp() throws Exception
   {
      Path output = Files.createTempDirectory("output");
      Path home = Files.createTempDirectory("ftp");
      int port;
      // Binding port 0 lets the system choose a free port, which is released again before the FTP
      // server binds it.
      try (ServerSocket s = new ServerSocket(0))
      {
         port = s.getLocalPort();
      }
      FtpServerFactory factory = new FtpServerFactory();
      ListenerFactory listener = new ListenerFactory();
      listener.setServerAddress("localhost");
      listener.setPort(port);
      factory.addListener("default", listener.createListener());
      BaseUser user = new BaseUser();
      user.setName("shop");
      user.setPassword("ftpsecret");
      user.setHomeDirectory(home.toString());
      // Write permission lets the server store the delivered file in the user's home directory.
      user.setAuthorities(Collections.singletonList(new WritePermission()));
      factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
      factory.getUserManager().save(user);
      FtpServer ftp = factory.createServer();
      ftp.start();
      try
      {
         IServerOrder o = order(products, "anna@example.org");
         // The product's output and ftp_* parameters direct the delivery; request id 16 returns
         // only after delivering, so the files can be checked once FTP has stopped.
         o.getProduct().getParams().put("output", output.toString());
         o.getProduct().getParams().put("ftp_server", "localhost");
         o.getProduct().getParams().put("ftp_port", "" + port);
         o.getProduct().getParams().put("ftp_user", "shop");
         o.getProduct().getParams().put("ftp_password", "ftpsecret");
         server.call("Client", 16, session, o);
      }
      finally
      {
         ftp.stop();
      }
      // Both copies are named after the transfer file r1.itf.
      assertTrue(Files.exists(output.resolve("r1.itf")), "copy delivery");
      assertTrue(Files.exists(home.resolve("r1.itf")), "ftp delivery");
   }
}
