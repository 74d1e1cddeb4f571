/*
 * One shared server is prepared with an H2 table road and two query files, all and first, that
 * bind a kind parameter. Tests check login privileges per port, parameter binding, preferences
 * that survive a restart, FilePreprocessor templates, ITFUtil's model lookup, the admin format
 * listing and a failed startup. Some tests change the shared installation by adding users and
 * format files.
 */
package unnamed;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: privileges at login, queries' parameters, kept text, templates, transfer files. */
public class RulesTest
{
   static TestServer server;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer(s ->
      {
         try (Connection c = DriverManager.getConnection("jdbc:h2:" + s.file("data/dba/geoshop"), "", ""))
         {
            // 'it''s' is SQL for a quote inside a string, so rows a and b have kind it's; len is a
            // varchar column.
            c.createStatement().execute("create table road(name varchar(20), kind varchar(20), len varchar(9));"
               + "insert into road values ('a', 'it''s', '1.5'), ('b', 'it''s', '2'), ('c', 'x', '3')");
            String q = "\"sql\" \"select name, len from road where kind = ? order by name\" \"params\" [ \"kind\" ] "
               + "\"columns\" [ \"name\" \"len\" ] \"numeric\" [ \"len\" ]";
            // all sets multi true and answers every matching row; first leaves it out and answers
            // only the first row.
            Files.writeString(s.file("data/query/all.qry"), "{ " + q + " \"multi\" true }");
            Files.writeString(s.file("data/query/first.qry"), "{ " + q + " }");
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   static int refused(String port, String user) throws Exception
   {
      // Answers the error code of the refused login.
      return assertThrows(HTTPCallException.class, () -> server.call(port, 0, 0, user, "pw")).getErrorCode();
   }

   @Test
   void privilegesAtLogin() throws Exception
   {
      server.addUser("anna", "pw", "client");
      server.addUser("max", "pw", "client", "multi");
      server.addUser("uli", "pw", "upload_Roads");
      // A user with only upload_Roads is refused on Client but accepted on Upload; a client-only
      // user is refused on Upload and Portal.
      assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE, refused("Client", "uli"));
      server.call("Upload", 0, 0, "uli", "pw");
      assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE, refused("Upload", "anna"));
      assertEquals(ClientImpl.INSUFFICIENT_PRIVILEGE, refused("Portal", "anna"));
      server.call("Client", 0, 0, "anna", "pw");
      // A second login of the client-only user while its first session is open is refused with
      // INVALID_USER_PASSWORD, while the multi privilege allows two logins.
      assertEquals(ClientImpl.INVALID_USER_PASSWORD, refused("Client", "anna"));
      server.call("Client", 0, 0, "max", "pw");
      server.call("Client", 0, 0, "max", "pw");
   }

   @Test
   void queryParametersAreBound() throws Exception
   {
      int s = server.connect();
      Hashtable p = new Hashtable();
      p.put("kind", "it's");
      // Rows come back flattened as name, len; because len is listed as numeric, '2' returns as
      // 2.0. The quote in it's reaches SQL as a bound value, and an empty parameter table matches
      // no row.
      assertEquals("[a, 1.5, b, 2.0]", server.call("Client", 9, s, "all", p).elementAt(0).toString());
      assertEquals("[a, 1.5]", server.call("Client", 9, s, "first", p).elementAt(0).toString());
      assertEquals("[]", server.call("Client", 9, s, "all", new Hashtable()).elementAt(0).toString());
   }

   @Test
   void preferencesAreReadBackUnchangedAfterARestart() throws Exception
   {
      server.addUser("rita", "pw", "client");
      Vector r = server.call("Client", 0, 0, "rita", "pw");
      Hashtable prefs = (Hashtable)r.elementAt(1);
      // Quotes, a backslash, non-ASCII letters, a newline, a tab, brackets, null and 12L must all
      // come back unchanged after being saved at logout (request id 1) and reloaded after the
      // restart.
      String text = "say \"grüezi\" \\ to Zoë,\n\tthen: {[ null ]} 12L";
      prefs.put("order.remark", text);
      server.call("Client", 1, (Integer)r.elementAt(0), prefs);
      server.restart();
      assertEquals(text, ((Hashtable)server.call("Client", 0, 0, "rita", "pw").elementAt(1)).get("order.remark"));
   }

   @Test
   void templatesAndTransferFiles(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception
   {
      Path t = dir.resolve("t");
      // Expected in process: %name% takes its value without expanding the %size% inside it,
      // unknown names and a lone % stay, %n%%n% gives xx, %% stays, and %number% stays because its
      // value is an Integer.
      Files.writeString(t, "Dear %name%, 100% of %size% %unknown% %n%%n% %% %number%");
      Hashtable v = new Hashtable();
      v.put("name", "<Zoë & %size%>");
      v.put("size", "5");
      v.put("n", "x");
      v.put("number", 1);
      FilePreprocessor.process(t.toString(), dir.resolve("o").toString(), v);
      assertEquals("Dear <Zoë & %size%>, 100% of 5 %unknown% xx %% %number%", Files.readString(dir.resolve("o")));
      FilePreprocessor.processHTML(t.toString(), dir.resolve("h").toString(), v);
      // processHTML also turns <, & and > in values into entities.
      assertTrue(Files.readString(dir.resolve("h")).startsWith("Dear &lt;Zoë &amp; %size%&gt;, 100% of 5"));

      // The MODL line after //// is found despite surrounding blanks. Without MODL, or without the
      // file, the answer is empty, and a 3000-character header line before //// is still passed
      // over.
      Files.writeString(t, "SCNT\r\n////\r\n  MODL  Roads \r\nTOPI Network\r\n");
      assertEquals("Roads", ITFUtil.getModel(t.toString()));
      Files.writeString(t, "SCNT\r\n////\r\nMTID Roads\r\n");
      assertEquals("", ITFUtil.getModel(t.toString()));
      assertEquals("", ITFUtil.getModel(new File(dir.toFile(), "missing.itf").toString()));
      Files.writeString(t, "SCNT\r\n" + "x".repeat(3000) + "\r\n////\r\nMODL Roads\r\n");
      assertEquals("Roads", ITFUtil.getModel(t.toString()));
   }

   @Test
   void xtfFormatWithoutFormatFilesIsUnknown() throws Exception
   {
      // With itf.frm removed and only an empty xtf.frm present, admin request id 15 answers
      // [null].
      Files.delete(server.file("user/formats/itf.frm"));
      Files.writeString(server.file("user/formats/xtf.frm"), "");
      String url = "http://localhost:" + server.adminPort;
      Vector c = new HTTPCallClient(url, "GeoShop", "Admin", 0, 0).execute(new Vector(List.of(TestServer.ADMIN, TestServer.PASSWORD)));
      assertEquals("[null]", new HTTPCallClient(url, "GeoShop", "Admin", 15, (Integer)c.elementAt(0)).execute(new Vector()).toString());
   }

   @Test
   void aStartupErrorEndsTheServer() throws Exception
   {
      // The installation is prepared by starting the server once and stopping it. The server is
      // then rerun with USER_TIMEOUT=1h, which must end it with exit status 1 and log a
      // NumberFormatException.
      TestServer s = new TestServer();
      s.stop();
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
         "ch.tormelia.appserver.AppServerMain", s.file("geoshop.opt").toString(), "GeoShopServer.HTTP_PORT=" + s.port,
         "GeoShopServer.ADMIN_PORT=" + s.adminPort, "GeoShopServer.USER_TIMEOUT=1h").directory(s.dir.toFile())
         .redirectErrorStream(true).redirectOutput(s.file("server.out").toFile()).start();
      try
      {
         assertTrue(p.waitFor(30, TimeUnit.SECONDS), s.log());
         assertEquals(1, p.exitValue());
         assertTrue(s.log().contains("SYSERR: GeoShop startup java.lang.NumberFormatException"));
      }
      finally
      {
         // destroy covers a process that has not ended within 30 seconds.
         p.destroy();
      }
   }
}
