/*
 * Exercises the Client port's calls beyond login against one TestServer prepared in start. The
 * server holds a Roads data file in the pool and an H2 table of two parcel rows, both with id 7,
 * which two query definitions read. It also holds a probe product derived from the roads product
 * and two client users, of whom only the first has the query, the product and the change_password
 * privilege. The first user's session, opened once, is shared by every test, so a test that
 * changes that user's password restores it before returning. Images are checked both through port
 * calls and through the /image servlet helper get.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.net.HTTPCallException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/** The Client port's functions beyond login: images, links, queries, password, products, events. */
public class ClientFunctionsTest
{
   /**
    * Shared by all tests of the class and stopped once in stop.
    */
   static TestServer server;
   /**
    * Element 0 of login call 0 for the first user; the password test logs in separately so this
    * session stays valid throughout.
    */
   static int session;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer(t ->
      {
         // The written range matches the one selection() asks for, so images and links over that
         // selection hit r1.
         TestServer.writeData(t.file("data/pool/Roads"), "r1", 600000, 200000, 601000, 201000);
         try
         {
            // The two rows differ in category and name, so the dataset query's filters can pick
            // out the Main road alone.
            sql(t.file("data/dba/geoshop"), "create table parcel (id int, category varchar(20), name varchar(20),"
               + " minx double, miny double, maxx double, maxy double)",
               "insert into parcel values (7, 'road', 'Main', 600100, 200100, 600300, 200200),"
               + " (7, 'path', 'Mill', 600400, 200100, 600500, 200200)");
            // parcel.qry binds its one parameter to id and answers the four bounds and id,
            // converting the bounds to numbers and id to an integer, which is why the query test
            // expects 600100.0 beside a plain 7.
            Files.writeString(t.file("data/query/parcel.qry"), "{ \"sql\" \"select * from parcel where id = ? order by minx\""
               + " \"params\" [ \"id\" ] \"columns\" [ \"minx\" \"miny\" \"maxx\" \"maxy\" \"id\" ]"
               + " \"numeric\" [ \"minx\" \"miny\" \"maxx\" \"maxy\" ] \"integer\" [ \"id\" ] \"fields\" [ { \"name\" \"id\" } ] }");
            // Two positional parameters, category then keyword, feed the like filter on name.
            Files.writeString(t.file("data/query/dataset.qry"), "{ \"sql\" \"select name, id from parcel"
               + " where category = ? and name like ?\" \"params\" [ \"category\" \"keyword\" ] }");
            // probe copies the roads product, renamed, with the Roads model's order entry replaced
            // by a product script service, so call 13 runs product.sh.
            Files.writeString(t.file("user/products/probe.pro"), Files.readString(t.file("user/products/roads.pro"))
               .replace("\"roads\"", "\"probe\"")
               .replace("{ \"Roads\" \"order\" }", "{ \"Roads\" { \"service\" \"product\" \"script\" \"product.sh\" } }"));
         }
         catch (Exception e)
         {
            // The setup lambda cannot throw checked exceptions, so any failure aborts server
            // construction unchecked.
            throw new RuntimeException(e);
         }
         // Only this user gets change_password; the second user, with client alone, is the
         // counterpart that the password test expects to be refused.
         IServerUser u = t.addUser("quinn", "q1", "client", "multi", "change_password");
         u.getQueries().add("parcel");
         u.getProducts().add("probe");
         // Saved after its query and product lists change, so the stored user file carries them.
         SerialOutputStream.saveObject(t.file("user/users/quinn.usr").toString(), u);
         t.addUser("rita", "r1", "client");
      }, "GeoShopServer.CACHE_VIEWS=ON");
      session = (Integer)server.call("Client", 0, 0, "quinn", "q1").elementAt(0);
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   static void sql(Path db, String... statements) throws Exception
   {
      // Opens the H2 database at the file's absolute path with empty credentials; statements run
      // in the given order, so the insert follows the create.
      try (Connection c = DriverManager.getConnection("jdbc:h2:" + db.toAbsolutePath(), "", "");
           Statement s = c.createStatement())
      {
         for (String q : statements)
            s.execute(q);
      }
   }

   /**
    * Covers the whole extent of r1 with the default view; a new object per call lets a test change
    * its view or params freely.
    */
   static IServerSelection selection()
   {
      IServerSelection sel = new IServerSelection();
      sel.setRange(600000, 200000, 601000, 201000);
      sel.setView("default");
      return sel;
   }

   static byte[] get(String query, int status) throws Exception
   {
      HttpURLConnection c = (HttpURLConnection)new URL(server.url() + "/image?sessionid=" + session + "&" + query)
         .openConnection();
      assertEquals(status, c.getResponseCode());
      // Error bodies come from the error stream, since HttpURLConnection.getInputStream throws for
      // a status of 400 or more.
      return (status == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
   }

   static void assertImage(byte[] b, int width, int height) throws Exception
   {
      // Checks the GIF signature first, so a non-image answer fails here instead of as a null
      // image from ImageIO.
      assertEquals("GIF8", new String(b, 0, 4, "ISO-8859-1"));
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(b));
      assertEquals(width, image.getWidth());
      assertEquals(height, image.getHeight());
   }

   @Test
   void mapImagesHaveTheAskedSize() throws Exception
   {
      // Call 8 answers the rendered image at element 2, drawn at the asked size.
      Vector r = server.call("Client", 8, session, selection(), 300, 200);
      assertImage((byte[])r.elementAt(2), 300, 200);
      assertImage(get("reqid=image1&p1=600000/200000&p2=601000/201000&res=120x80&view=default&image_format=gif", 200),
         120, 80);
      // With trafoinfo=1 the servlet answers HTML; the image address is cut from between src=" and
      // its ?x1= parameters and resolved against /image.
      String html = new String(get("reqid=image1&fit=Roads/r1.itf&res=50x40&trafoinfo=1", 200));
      String src = html.substring(html.indexOf("src=\"") + 5, html.indexOf("?x1="));
      assertImage(new URL(new URL(server.url() + "/image"), src).openStream().readAllBytes(), 50, 40);
      // image2 draws a query's result, with the area chosen by query=parcel and id=7 instead of
      // p1/p2.
      assertImage(get("reqid=image2&query=parcel&id=7&res=64x48&view=default", 200), 64, 48);
      html = new String(get("reqid=image2&query=parcel&id=7&res=50x40&trafoinfo=1&geoshop_ids=1", 200));
      // geoshop_ids=1 makes the page carry the selected ids, here 7.
      assertTrue(html.contains("&geoshop_ids=7\""), html);
      // Without res the servlet answers status 500 with a message naming the missing parameter.
      assertTrue(new String(get("reqid=image1&p1=600000/200000&p2=601000/201000", 500)).contains("<res> is missing"));
   }

   @Test
   void linksNameTheMountedData() throws Exception
   {
      // Call 11 asks for the class Roads link at 600500/200500 inside r1's range; the link names
      // the data file relative to the pool.
      Vector r = server.call("Client", 11, session, selection(), 600500.0, 200500.0, "Roads");
      assertTrue(((String)r.elementAt(0)).startsWith("Roads/r1.itf?"), r.toString());
      // Without a class, call 17 answers one Hashtable per hit, the link under the key link.
      r = server.call("Client", 17, session, selection(), 600500.0, 200500.0);
      assertEquals(1, r.size());
      assertTrue(((String)((Hashtable)r.elementAt(0)).get("link")).startsWith("Roads/r1.itf?"), r.toString());
      String html = new String(get("reqid=link1&p1=600000/200000&p2=601000/201000&p=600500/200500&oclass=Roads", 200));
      assertTrue(html.contains("<frame src=\"Roads/r1.itf?"), html);
   }

   @Test
   void imagesLeaveTheCachedViewsAsStored() throws Exception
   {
      // outer nests inner, which names the roads layer; bare has no layers.
      Files.writeString(server.file("user/views/outer.vi"), "{ \"name\" \"outer\" \"layers\" [ { \"name\" \"inner\" \"color\" \"red\" } ] }");
      Files.writeString(server.file("user/views/inner.vi"), "{ \"name\" \"inner\" \"layers\" [ { \"name\" \"roads\" \"color\" \"black\" } ] }");
      Files.writeString(server.file("user/views/bare.vi"), "{ \"name\" \"bare\" }");
      IServerUser u = server.addUser("vera", "v1", "client", "multi");
      u.getViews().addAll(Arrays.asList("outer", "inner"));
      SerialOutputStream.saveObject(server.file("user/users/vera.usr").toString(), u);
      Vector r = server.call("Client", 0, 0, "vera", "v1");
      String views = r.elementAt(6).toString();
      IServerSelection sel = selection();
      sel.setView("outer");
      // Params address a nested layer as inner:roads and add a layerless view, so drawing walks
      // through the cached views.
      sel.setParams(new Vector(Arrays.asList("inner:roads", "bare")));
      assertImage((byte[])server.call("Client", 8, (Integer)r.elementAt(0), sel, 30, 20).elementAt(2), 30, 20);
      // A second login must answer the same views text, so drawing must not change the cached view
      // objects.
      assertEquals(views, server.call("Client", 0, 0, "vera", "v1").elementAt(6).toString());
      assertTrue(views.contains("{color=black, name=roads}"), views);
   }

   @Test
   void queriesRunOnTheJdbcTable() throws Exception
   {
      Vector queries = (Vector)server.call("Client", 21, session).elementAt(0);
      assertEquals(1, queries.size());
      assertNotNull(((Hashtable)queries.elementAt(0)).get("fields"));
      Hashtable params = new Hashtable();
      params.put("id", "7");
      Vector r = server.call("Client", 9, session, "parcel", params);
      assertEquals("[[600100.0, 200100.0, 600300.0, 200200.0, 7]]", r.toString());
      // With the pattern Ma% for the name, only Main of category road is answered, not Mill.
      r = (Vector)server.call("Client", 15, session, "road", "", "Ma%").elementAt(0);
      assertEquals(1, r.size());
      assertEquals("Main", ((Hashtable)r.elementAt(0)).get("name"));
   }

   @Test
   void passwordChangesOnlyWithThePrivilege() throws Exception
   {
      // A separate session changes the password, leaving the shared session to restore it.
      int other = (Integer)server.call("Client", 0, 0, "quinn", "q1").elementAt(0);
      assertEquals(Boolean.TRUE, server.call("Client", 12, other, "q2").elementAt(0));
      server.call("Client", 1, other);
      // The new password logs in with the full eight-element login answer, and the old one is then
      // refused.
      assertEquals(8, server.call("Client", 0, 0, "quinn", "q2").size());
      HTTPCallException e = assertThrows(HTTPCallException.class, () -> server.call("Client", 0, 0, "quinn", "q1"));
      assertEquals(ClientImpl.INVALID_USER_PASSWORD, e.getErrorCode());
      // Restores the old password so the shared login data stays valid for other tests.
      server.call("Client", 12, session, "q1");

      int rita = (Integer)server.call("Client", 0, 0, "rita", "r1").elementAt(0);
      // Without change_password, call 12 answers FALSE and the old password keeps working.
      assertEquals(Boolean.FALSE, server.call("Client", 12, rita, "x").elementAt(0));
      server.call("Client", 1, rita);
      assertEquals(8, server.call("Client", 0, 0, "rita", "r1").size());
   }

   @Test
   void productAnswersItsOutputAndLog() throws Exception
   {
      Vector input = new Vector();
      input.add("parcel");
      input.add(7);
      // The answer holds the log file path at element 0 and echoes the input vector at element 1.
      Vector r = server.call("Client", 13, session, "probe", 600000.0, 200000.0, 601000.0, 201000.0, new Hashtable(),
         input);
      assertEquals(input, r.elementAt(1));
      String log = Files.readString(Path.of((String)r.elementAt(0)));
      // The log names the product, the range as minx/miny .. maxx/maxy, and the user.
      assertTrue(log.contains("product probe: 600000/200000 .. 601000/201000 for quinn"), log);
   }

   @Test
   void eventsAreTheDataFilesOfTheTimeWindow() throws Exception
   {
      long time = Files.getLastModifiedTime(server.file("data/pool/Roads/r1.itf")).toMillis();
      // A window one second either side of r1's modification time, in milliseconds, holds exactly
      // that file.
      Vector r = server.call("Client", 14, session, "Roads", time - 1000, time + 1000);
      assertEquals(1, r.size());
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Serialized to text so the file name can be checked without casting the event.
      new SerialOutputStream(b).write(r.elementAt(0));
      assertTrue(b.toString().contains("\"r1.itf\""), b.toString());
      // A window starting at the modification time itself answers nothing, so a file at the start
      // bound is not counted.
      assertEquals(0, server.call("Client", 14, session, "Roads", time, time + 1000).size());
   }
}
