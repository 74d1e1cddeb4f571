/*
 * One server runs with LOG_LOGIN and ORDER_TO_DB, so logins, logouts and orders become rows in the
 * H2 database under data/dba, and sql() reads them back directly. The user sam is given one query,
 * q.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** Sessions across a restart, and the login and order rows written through JDBC. */
public class SessionTest
{
   static TestServer server;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer(t ->
      {
         try
         {
            Files.writeString(t.file("data/query/q.qry"), "{ \"sql\" \"select 1\" }");
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
         IServerUser u = t.addUser("sam", "s1", "client");
         // addUser has already saved the user, so the file is written again to include q.
         u.getQueries().add("q");
         SerialOutputStream.saveObject(t.file("user/users/sam.usr").toString(), u);
      }, "GeoShopServer.LOG_LOGIN=ON", "GeoShopServer.ORDER_TO_DB=ON");
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   /** runs the statements on the installation's database and answers the first column of the rows selected */
   static Vector sql(TestServer t, String... statements) throws Exception
   {
      Vector r = new Vector();
      try (Connection c = DriverManager.getConnection("jdbc:h2:" + t.file("data/dba/geoshop"), "", "");
           Statement s = c.createStatement())
      {
         // execute answers true only for statements that produce a result set; column 1 of every
         // row is collected as a string.
         for (String q : statements)
            if (s.execute(q))
               for (ResultSet rs = s.getResultSet(); rs.next();)
                  r.add(rs.getString(1));
      }
      return r;
   }

   @Test
   void sessionSurvivesARestart() throws Exception
   {
      // The session id from before the restart must still be accepted afterwards, and request id
      // 21 must answer a one-element list; logout then ends it.
      int session = (Integer)server.call("Client", 0, 0, "sam", "s1", "all", "fr").elementAt(0);
      server.restart();
      assertEquals(1, ((Vector)server.call("Client", 21, session).elementAt(0)).size());
      server.call("Client", 1, session);
   }

   @Test
   void loginAndOrderAreWrittenToTheDatabase() throws Exception
   {
      Vector r = server.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD);
      int session = (Integer)r.elementAt(0);
      assertEquals("[" + TestServer.ADMIN + "]", sql(server, "select geoshop_user from gs_login where geoshop_sessionid = "
         + session + " and logout_time is null").toString());

      IServerProduct p = (IServerProduct)((Vector)r.elementAt(2)).elementAt(0);
      p.setRange(600000, 200000, 601000, 201000);
      // The order is built directly, without email or shipping. Its gs_order row must show product
      // roads, RangeMin 600000/200000 and the user, with Fax null.
      IServerOrder o = new IServerOrder();
      o.setProduct(p);
      server.call("Client", 6, session, o);
      assertEquals("[roads 600000/200000 " + TestServer.ADMIN + "]", sql(server, "select Product || ' ' || RangeMin"
         + " || ' ' || GS_User from gs_order where OrderNo > 0").toString());
      assertEquals(1, sql(server, "select Fax from gs_order where Fax is null").size());

      // Logout must fill logout_time on that session's row.
      server.call("Client", 1, session);
      assertEquals(1, sql(server, "select logout_time from gs_login where geoshop_sessionid = " + session
         + " and logout_time is not null").size());
   }
}
