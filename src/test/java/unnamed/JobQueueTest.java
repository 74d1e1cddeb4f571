/*
 * Checks that jobs queued while the job queue is off are kept as files in data/jobs and run after
 * a restart. Setup writes a Roads data file and appends JOBQUEUE=OFF to geoshop.opt. The test
 * places two orders, cancels the one carrying portal order number 77, switches the queue on,
 * restarts and waits for the other to be DELIVERED. setJobQueue edits the options file by plain
 * text replacement, so its from string must occur there.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The job queue: queued jobs are kept in data/jobs over a restart; cancelPortalOrder drops one. */
public class JobQueueTest
{
   static TestServer server;

   @BeforeAll
   static void start() throws Exception
   {
      server = new TestServer(t ->
      {
         TestServer.writeData(t.file("data/pool/Roads"), "roads", 600000, 200000, 601000, 201000);
         // Appended under the section header, so the first orders are only queued, not run.
         setJobQueue(t, "[GeoShopServer]", "[GeoShopServer]\nJOBQUEUE=OFF");
      });
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   void queuedOrderRunsAfterRestartAndCancelledOneIsDropped() throws Exception
   {
      Vector r = server.call("Client", 0, 0, TestServer.ADMIN, TestServer.PASSWORD);
      int session = (Integer)r.elementAt(0);
      IServerProduct p = (IServerProduct)((Vector)r.elementAt(2)).elementAt(0);
      // The range extends past r1's extent on every side.
      p.setRange(599000, 199000, 602000, 202000);
      IServerOrder o = (IServerOrder)new SerialInputStream(new ByteArrayInputStream(
         "@ch.tormelia.geoshop.server.IServerOrder email \"a@b.c\" shipping 1 }".getBytes())).read();
      o.setProduct(p);
      // Each order is sent with call 10 and then call 6; call 6 answers the order number.
      server.call("Client", 10, session, o);
      int orderno = (Integer)server.call("Client", 6, session, o).elementAt(0);
      // The second order carries portal_orderno 77, the number call 19 cancels by.
      p.getParams().put("portal_orderno", "77");
      server.call("Client", 10, session, o);
      server.call("Client", 6, session, o);
      // Both jobs stay on disk because the queue is off.
      assertEquals(2, jobs().length);

      // The portal order number is passed as a long.
      server.call("Client", 19, session, 77L);
      String[] left = jobs();
      assertEquals(1, left.length);
      // The remaining file is the first order's delivery job.
      assertTrue(Files.readString(server.file("data/jobs/" + left[0])).contains("delivery of order " + orderno));

      // Replaces the line appended at setup, so the restarted server runs the stored job.
      setJobQueue(server, "JOBQUEUE=OFF", "JOBQUEUE=ON");
      server.restart();
      int s = server.connect();
      TestServer.waitFor(() -> status(s, orderno).equals("DELIVERED"), 30);
   }

   private static void setJobQueue(TestServer t, String from, String to)
   {
      try
      {
         Path opt = t.file("geoshop.opt");
         Files.writeString(opt, Files.readString(opt).replace(from, to));
      }
      catch (Exception e)
      {
         // Thrown unchecked so it can escape the setup lambda.
         throw new AssertionError(e);
      }
   }

   private static String[] jobs()
   {
      // The lastjob file is left out, so only job files are counted.
      return Arrays.stream(server.file("data/jobs").toFile().list()).filter(f -> !f.equals("lastjob"))
         .toArray(String[]::new);
   }

   private static String status(int session, int orderno)
   {
      try
      {
         // Call 20 answers the order of this number at element 0.
         return ((IServerOrder)server.call("Client", 20, session, orderno).elementAt(0)).getStatus();
      }
      catch (Exception e)
      {
         throw new AssertionError(e);
      }
   }
}
