/*
 * Drives the loader, which turns each file dropped into data/upload into a job whose "adding job
 * N: info" and "job N done." or "failed" lines in the server log the tests wait on. It also checks
 * the timer queue, fed by a touch.tim that runs touch.sh every second. Tests cover a model file,
 * data files with and without an index, data of a model lacking a pool directory, a zip holding a
 * text file, and the timer. All tests share one server and its upload directory, so each uses its
 * own file names.
 */
package unnamed;

import ch.tormelia.io.SerialOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The loader over the Administrator's upload directory data/upload, and the timer queue. */
public class LoaderTest
{
   static TestServer server;

   @BeforeAll
   static void start() throws Exception
   {
      // a timer that runs a script of the test every second; the script touches timer.flag
      server = new TestServer(s ->
      {
         try
         {
            // Quoting the absolute flag path keeps the script working when the path contains
            // spaces.
            Files.writeString(s.file("touch.sh"), "touch '" + s.file("timer.flag") + "'\n");
            Files.createDirectories(s.file("user/timers"));
            Files.writeString(s.file("user/timers/touch.tim"),
               "{ \"script\" \"" + s.file("touch.sh") + "\" \"interval\" \"1\" }");
         }
         catch (IOException e)
         {
            throw new UncheckedIOException(e);
         }
      });
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   void iliInstallsItsModel() throws Exception
   {
      // Copies the Roads model renamed to Rivers, so installing it creates a new model with its
      // own pool and meta directories.
      String ili = Files.readString(server.file("user/models/Roads.ili")).replace("Roads", "Rivers");
      Files.writeString(upload("Rivers.ili"), ili);
      waitDone("installation of model file Rivers.ili");
      assertTrue(Files.exists(server.file("user/models/Rivers.ili")));
      assertTrue(Files.isDirectory(server.file("data/pool/Rivers")));
      assertTrue(Files.isDirectory(server.file("data/meta/Rivers")));
      // The uploaded file is removed once installed.
      assertFalse(Files.exists(upload("Rivers.ili")));
   }

   @Test
   void itfWithIdxIsIndexedAndMounted() throws Exception
   {
      TestServer.writeData(server.file("data/upload"), "north", 600000, 200000, 601000, 201000);
      // The Upload port session lists the Roads files through files().
      int session = (Integer)server.call("Upload", 0, 0, TestServer.ADMIN, TestServer.PASSWORD).elementAt(0);
      // Done only when the data file and its index are both in the Roads pool and the file is
      // listed.
      TestServer.waitFor(() -> Files.exists(server.file("data/pool/Roads/north.itf"))
         && Files.exists(server.file("data/pool/Roads/north.idx")) && files(session).contains("north.itf"), 20);
   }

   @Test
   void itfWithoutIdxIsIndexedWithTheRangeOfItsCoordinates() throws Exception
   {
      // No index accompanies this file; its line runs from 600100/200200 to 600300.5/200050, so
      // the range taken per axis is minx 600100, miny 200050, maxx 600300.5, maxy 200200.
      Files.writeString(upload("mid.itf"), "SCNT\r\n////\r\nMTID Roads\r\nMODL Roads\r\nTOPI Network\r\nTABL Road\r\n"
         + "OBJE 1 Main\r\nSTPT 600100.0 200200.0\r\nLIPT 600300.5 200050.0\r\nELIN\r\nETAB\r\nETOP\r\nEMOD\r\nENDE\r\n");
      int session = (Integer)server.call("Upload", 0, 0, TestServer.ADMIN, TestServer.PASSWORD).elementAt(0);
      TestServer.waitFor(() -> files(session).contains("mid.itf"), 20);
      int client = server.connect();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The full time window answers every Roads event; in the serial text, doubles carry a D
      // suffix.
      new SerialOutputStream(b).write(server.call("Client", 14, client, "Roads", 0L, Long.MAX_VALUE));
      for (String value : new String[] {"\"mid.itf\"", "\"minx\" 600100.0D", "\"miny\" 200050.0D", "\"maxx\" 600300.5D", "\"maxy\" 200200.0D"})
         assertTrue(b.toString().contains(value), b.toString());
   }

   @Test
   void dataOfAModelWithoutPoolDirectoryFails() throws Exception
   {
      // This user may upload only to Ponds, through a subdirectory named after the user, and no
      // pool directory exists for Ponds.
      server.addUser("ida", "pw", "upload_Ponds");
      Files.createDirectories(upload("ida"));
      Files.writeString(upload("ida/pond.itf"), "SCNT\r\n////\r\nMTID Ponds\r\nMODL Ponds\r\nTOPI Water\r\nTABL Pond\r\n"
         + "OBJE 1 Main\r\nSTPT 600100.0 200200.0\r\nLIPT 600300.5 200050.0\r\nELIN\r\nETAB\r\nETOP\r\nEMOD\r\nENDE\r\n");
      Pattern p = Pattern.compile("adding job (\\d+): " + Pattern.quote("index generation for pond.itf"));
      TestServer.waitFor(() -> p.matcher(server.log()).find(), 20);
      // The job number is taken by a second match, since the match inside the lambda is not kept.
      Matcher m = p.matcher(server.log());
      m.find();
      // The index job for pond.itf must end with a failed line.
      TestServer.waitFor(() -> server.log().contains("job " + m.group(1) + " failed"), 20);
   }

   @Test
   void zipIsUnpackedAndTxtGoesToTheModelDirectory() throws Exception
   {
      Path dir = Files.createTempDirectory("zip");
      Files.writeString(dir.resolve("Roads.txt"), "about roads");
      // zip -j stores the file without its directory, so the archive entry is plain Roads.txt.
      assertEquals(0, new ProcessBuilder("zip", "-q", "-j", upload("meta.zip").toString(),
         dir.resolve("Roads.txt").toString()).start().waitFor());
      waitDone("installation of metadata file Roads.txt");
      // The text lands in the model directory under a lower-case name.
      assertEquals("about roads", Files.readString(server.file("user/models/roads.txt")));
      assertFalse(Files.exists(upload("meta.zip")));
   }

   @Test
   void dueTimerRunsItsScript() throws Exception
   {
      TestServer.waitFor(() -> Files.exists(server.file("timer.flag")), 20);
   }

   static Path upload(String name)
   {
      return server.file("data/upload/" + name);
   }

   /** waits until the job with this info is queued and done */
   static void waitDone(String info) throws Exception
   {
      // Matching the number of the adding line first ties the done line to this job when other
      // jobs share the log.
      Pattern p = Pattern.compile("adding job (\\d+): " + Pattern.quote(info));
      TestServer.waitFor(() -> p.matcher(server.log()).find(), 20);
      Matcher m = p.matcher(server.log());
      m.find();
      TestServer.waitFor(() -> server.log().contains("job " + m.group(1) + " done."), 20);
   }

   /** the data files of model Roads that the Upload port's getFiles answers */
   static String files(int session)
   {
      try
      {
         return server.call("Upload", 2, session, "Roads").toString();
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }
}
