/*
 * Starts one TestServer with a Roads data file, opens an admin session and drives the Admin port
 * by request number through HTTPCallClient. It checks users, products and their jobs, views,
 * formats, the login and loader switches, and the refusals on the wrong port or without privilege.
 * Helpers turn admin answers into strings so waitFor can poll them.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The Admin port, called as an administration client calls it on ADMIN_PORT. */
public class AdminPortTest
{
   static TestServer server;
   /**
    * Admin session id shared by all tests; admin() sends it with every request.
    */
   static int session;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer(s -> TestServer.writeData(s.file("data/pool/Roads"), "r1", 600000, 200000, 601000, 201000));
      // Request 0 returns the session id as the first element.
      session = (Integer)admin(0, TestServer.ADMIN, TestServer.PASSWORD).elementAt(0);
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   static Vector admin(int reqid, Object... args) throws Exception
   {
      return new HTTPCallClient("http://localhost:" + server.adminPort, "GeoShop", "Admin", reqid, session)
         .execute(new Vector(Arrays.asList(args)));
   }

   static int refusal(int port, String name, String password) throws Exception
   {
      HTTPCallClient c = new HTTPCallClient("http://localhost:" + port, "GeoShop", "Admin", 0, 0);
      // Returns the error code of the refused connect; the test fails if the call succeeds.
      return assertThrows(HTTPCallException.class, () -> c.execute(new Vector(Arrays.asList(name, password)))).getErrorCode();
   }

   /** a product whose one service runs script through the ICS service "product" */
   static Object product(String name, String script)
   {
      // SerialInputStream parses the text into the product object that request 8 receives.
      String text = "@ch.tormelia.geoshop.server.IServerProduct name \"" + name + "\" client \"all\" models [ ] "
         + "services { \"Roads\" { \"service\" \"product\" \"script\" \"" + script + "\" } } }";
      return new SerialInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).read();
   }

   /** executeProduct in the background, as the call waits for the job */
   static CompletableFuture<Vector> execute(int s, String product)
   {
      // Request 13 returns only when the product job ends, so it runs in another thread while the
      // test watches the job list.
      return CompletableFuture.supplyAsync(() ->
      {
         try
         {
            // Arguments are session, product, rectangle 0/0 .. 1/1, no params and one input object
            // in; the asserts below read the log file at 0 and the output objects at 1.
            return server.call("Client", 13, s, product, 0.0, 0.0, 1.0, 1.0, new Hashtable(), new Vector(Arrays.asList("in")));
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
   }

   @Test
   void functionsOfTheAdministration() throws Exception
   {
      assertTrue(admin(3).contains("upload_Roads"));
      IServerUser bert = (IServerUser)admin(4, "bert", "pw").elementAt(0);
      bert.getProducts().add("roads");
      // The changed user is sent back; a client login as bert works until request 6 deletes bert.
      assertEquals(true, admin(5, bert).elementAt(0));
      assertTrue(admin(2).stream().anyMatch(u -> ((IServerUser)u).getProducts().contains("roads")));
      server.call("Client", 0, 0, "bert", "pw");
      assertTrue(admin(18).size() >= 2);
      assertEquals(true, admin(6, "bert").elementAt(0));
      assertThrows(HTTPCallException.class, () -> server.call("Client", 0, 0, "bert", "pw"));

      // products and the jobs they run: success ends the job (4, removed), failure stops it (1)
      Files.writeString(server.file("fail.sh"), "echo script failed\nexit 1\n");
      admin(8, product("copy", "product.sh"));
      admin(8, product("fail", server.file("fail.sh").toString()));
      assertEquals(3, admin(7).size());
      IServerUser a = (IServerUser)admin(2).stream().filter(u -> ((IServerUser)u).getName().equals(TestServer.ADMIN)).findFirst().get();
      a.getProducts().addAll(Arrays.asList("copy", "fail"));
      admin(5, a);
      int s = server.connect();
      admin(27);
      CompletableFuture<Vector> stopped = execute(s, "copy");
      // After request 27 the job stays in state 2 without ending, which the next steps rely on.
      TestServer.waitFor(() -> jobStates().equals("[2]"), 20);
      int waiting = ((Job)admin(19).elementAt(0)).getId();
      assertEquals(true, admin(21, waiting).elementAt(0));
      // Request 21 on the waiting job ends the call with no output objects.
      assertEquals("[]", stopped.get(30, TimeUnit.SECONDS).elementAt(1).toString());
      assertEquals(true, admin(20, waiting).elementAt(0));
      CompletableFuture<Vector> run = execute(s, "copy");
      TestServer.waitFor(() -> jobStates().equals("[2]"), 20);
      assertFalse(run.isDone());
      admin(26);
      // Only after request 26 does the job end, returning the input in as its output and leaving
      // the job list.
      assertEquals("[in]", run.get(30, TimeUnit.SECONDS).elementAt(1).toString());
      TestServer.waitFor(() -> jobStates().equals("[]"), 20);
      Vector r = execute(s, "fail").get(30, TimeUnit.SECONDS);
      // A failing script still answers: its log file holds the script's output, there is no output
      // object, and the job stays listed in state 1.
      assertTrue(Files.readString(Path.of((String)r.elementAt(0))).contains("script failed"));
      assertEquals("[]", r.elementAt(1).toString());
      assertEquals("[1]", jobStates());
      TestServer.waitFor(() -> counts().equals("[1, 0, 0, 1]"), 20);
      int id = ((Job)admin(19).elementAt(0)).getId();
      assertEquals(true, admin(21, id).elementAt(0));
      assertEquals(true, admin(20, id).elementAt(0));
      // A second request 20 for the same id answers false.
      assertEquals(false, admin(20, id).elementAt(0));
      admin(9, "fail");
      assertEquals(2, admin(7).size());

      // views and formats
      assertEquals("[roads]", admin(12).toString());
      Hashtable v = new Hashtable();
      v.put("name", "second");
      v.put("layers", new Vector());
      admin(13, v);
      // The truncated view file is not counted: after deleting default, only second is listed.
      Files.writeString(server.file("user/views/broken.vi"), "{ \"name\" ");
      assertEquals(2, admin(10).size());
      admin(14, "default");
      assertEquals("[second]", admin(11).toString());
      Hashtable f = new Hashtable();
      f.put("extension", "xyz");
      admin(16, f);
      assertEquals(2, admin(15).size());
      admin(17, "xyz");
      assertEquals(1, admin(15).size());
      assertEquals("[Roads;r1.itf;MOUNTED;LOCAL]", admin(23).toString());

      // login and loader switched off and on; an uploaded view is installed once the loader runs
      server.addUser("carl", "pw", "client");
      admin(25);
      // While request 25 is in effect a valid login fails as INVALID_USER_PASSWORD; request 24
      // lets carl in again.
      assertEquals(ClientImpl.INVALID_USER_PASSWORD,
         assertThrows(HTTPCallException.class, () -> server.call("Client", 0, 0, "carl", "pw")).getErrorCode());
      admin(24);
      server.call("Client", 0, 0, "carl", "pw");
      admin(29);
      server.call("Client", 18, s, "third.vi", "{ \"name\" \"third\" \"layers\" [ ] }".getBytes(StandardCharsets.UTF_8));
      // The sleep shows the uploaded view third is not installed while the loader is off; after
      // request 28 waitFor polls until it appears.
      Thread.sleep(2500);
      assertEquals("[second]", admin(11).toString());
      admin(28);
      TestServer.waitFor(() -> viewNames().equals("[second, third]"), 20);
   }

   @Test
   void refusedOnTheHttpPortAndWithoutAdminPrivilege() throws Exception
   {
      // Admin requests on the plain HTTP port are refused with code 3, even for the admin user.
      assertEquals(3, refusal(server.port, TestServer.ADMIN, TestServer.PASSWORD));
      server.addUser("dora", "pw", "client");
      assertEquals(AdminImpl.INSUFFICIENT_PRIVILEGE, refusal(server.adminPort, "dora", "pw"));
      int s = (Integer)server.call("Client", 0, 0, "dora", "pw").elementAt(0);
      HTTPCallClient c = new HTTPCallClient("http://localhost:" + server.adminPort, "GeoShop", "Admin", 2, s);
      // A session from the client port, used on the admin port, gets INSUFFICIENT_PRIVILEGE.
      assertEquals(AdminImpl.INSUFFICIENT_PRIVILEGE, assertThrows(HTTPCallException.class, () -> c.execute(new Vector())).getErrorCode());
   }

   static String jobStates()
   {
      return quiet(19, o -> "" + ((Job)o).getState());
   }

   static String viewNames()
   {
      return quiet(11, o -> (String)o);
   }

   static String counts()
   {
      return quiet(22, o -> "" + o);
   }

   static String quiet(int reqid, java.util.function.Function<Object, String> f)
   {
      try
      {
         Vector r = admin(reqid);
         // Each element is replaced by its string in place, so the whole answer compares as one
         // text.
         r.replaceAll(f::apply);
         return r.toString();
      }
      catch (Exception e)
      {
         // A failed call yields the exception text instead of throwing, so a waitFor predicate
         // just keeps polling.
         return e.toString();
      }
   }
}
