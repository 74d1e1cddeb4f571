/*
 * Calls the Client port over HTTP as a client would, against a default TestServer shared by the
 * class. Tests cover login and logout with preferences kept between sessions, filtering of an odd
 * choice2 product parameter at login, language key replacement in a plain Hashtable, and refusal
 * of a wrong password.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.net.HTTPCallException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The Client port, called as a client calls it. */
public class ClientPortTest
{
   static TestServer server;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer();
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   void loginAnswersTheSessionAndLogoutKeepsThePreferences() throws Exception
   {
      server.addUser("anna", "secret", "client");
      Vector r = server.call("Client", 0, 0, "anna", "secret");
      // [ id, preferences, products, queries, view, privileges, views, icons ]
      assertEquals(8, r.size());
      int session = (Integer)r.elementAt(0);
      // Positive, unlike the 0 that login itself is sent with.
      assertTrue(session > 0);
      assertEquals("default", ((Hashtable)r.elementAt(1)).get("display.view"));
      assertEquals(1, ((Vector)r.elementAt(2)).size());
      assertEquals("[roads]", ((Vector)r.elementAt(4)).toString());
      assertEquals("[client]", ((Vector)r.elementAt(5)).toString());
      assertEquals(1, ((Vector)r.elementAt(6)).size());

      Hashtable prefs = (Hashtable)r.elementAt(1);
      prefs.put("display.zoom", "5");
      // Logging out with call 1 stores the changed preferences and ends the session, so the next
      // call fails with NO_ACTIVE_SESSION.
      server.call("Client", 1, session, prefs);
      HTTPCallException e = assertThrows(HTTPCallException.class, () -> server.call("Client", 21, session));
      assertEquals(ClientImpl.NO_ACTIVE_SESSION, e.getErrorCode());

      r = server.call("Client", 0, 0, "anna", "secret");
      // A fresh login answers the zoom stored at logout.
      assertEquals("5", ((Hashtable)r.elementAt(1)).get("display.zoom"));
   }

   @Test
   void loginFiltersAChoice2OptionWithAnOddNumberOfEntries() throws Exception
   {
      // The choice2 value has five comma-separated entries; login drops the unpaired trailing b,
      // keeping choice2, X, a, 1 joined with ", ".
      Files.writeString(server.file("user/products/odd.pro"), "@ch.tormelia.geoshop.server.IServerProduct name \"odd\""
         + " client \"all\" models [ ] params { \"x\" \"choice2,X,a,1,b\" } }");
      IServerUser u = server.addUser("dora", "secret", "client");
      u.getProducts().add("odd");
      u.getPreferences().put("product.odd.params.x", "a");
      // Saved after its product list and preference change, so the stored user file carries them.
      SerialOutputStream.saveObject(server.file("user/users/dora.usr").toString(), u);
      Vector products = (Vector)server.call("Client", 0, 0, "dora", "secret").elementAt(2);
      // The odd product is answered at index 1 of the product list.
      assertEquals("choice2, X, a, 1", ((IServerProduct)products.elementAt(1)).getParams().get("x"));
   }

   @Test
   void languageKeysOfAPlainHashtableAreReplaced()
   {
      Hashtable h = new Hashtable();
      h.put("title", "Strassen");
      h.put("title_fr", "Routes");
      // For fr, the value of title_fr replaces title and the suffixed key is removed.
      Language.setLanguage("fr", h, true);
      assertEquals("{title=Routes}", h.toString());
   }

   @Test
   void wrongPasswordIsRefused() throws Exception
   {
      HTTPCallException e = assertThrows(HTTPCallException.class,
         () -> server.call("Client", 0, 0, TestServer.ADMIN, "wrong"));
      assertEquals(ClientImpl.INVALID_USER_PASSWORD, e.getErrorCode());
   }
}
