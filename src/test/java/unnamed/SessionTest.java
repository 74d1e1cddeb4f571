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
            sql(t, "create table gs_login (geoshop_sessionid int, login_time varchar(30), logout_time varchar(30),"
               + " elapsed_time int, geoshop_user varchar(30), name1 varchar(30), name2 varchar(30), adr1 varchar(30),"
               + " adr2 varchar(30), zip varchar(30), city varchar(30), country varchar(30), tel varchar(30),"
               + " fax varchar(30), email varchar(30), remark varchar(30))",
               "create table gs_order (OrderNo int, OrderDate int, OrderTime varchar(30), OrderState varchar(30),"
               + " GS_User varchar(30), GS_File varchar(200), RangeMin varchar(30), RangeMax varchar(30),"
               + " Topics varchar(100), Language varchar(5), Name1 varchar(30), Name2 varchar(30), Adr1 varchar(30),"
               + " Adr2 varchar(30), ZIP varchar(30), City varchar(30), Country varchar(30), Tel varchar(30),"
               + " Fax varchar(30), EMail varchar(30), Product varchar(30), Shipping varchar(10), OrderSize bigint,"
               + " Remark varchar(30), Price double)");
            Files.writeString(t.file("data/query/q.qry"), "{ \"sql\" \"select 1\" }");
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
         IServerUser u = t.addUser("sam", "s1", "client");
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
      IServerOrder o = new IServerOrder();
      o.setProduct(p);
      server.call("Client", 6, session, o);
      assertEquals("[roads 600000/200000 " + TestServer.ADMIN + "]", sql(server, "select Product || ' ' || RangeMin"
         + " || ' ' || GS_User from gs_order where OrderNo > 0").toString());

      server.call("Client", 1, session);
      assertEquals(1, sql(server, "select logout_time from gs_login where geoshop_sessionid = " + session
         + " and logout_time is not null").size());
   }
}
