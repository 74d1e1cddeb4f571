/*
 * Runs four scenarios against one server that is started before the first test and stopped after
 * the last. Because all tests share that server, the users, log and files that one test adds stay
 * there for the others, so each test uses its own user and data file names. Work on an upload
 * finishes some time after the call returns, so the tests poll the files and the log with
 * TestServer.waitFor before asserting. The helpers read the shipped product under a new name,
 * count a text in the server log, and fetch the printed file list of model Roads.
 */
package unnamed;

import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.geoshop.upload.UploadSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Uploads through the Client port (into the upload directory) and through the Upload port. */
public class UploadTest
{
   /**
    * Set once in start and stopped in stop; every test and helper reaches the same instance, so no
    * test may stop or replace it.
    */
   static TestServer server;

   /**
    * Runs once, so pre.sh appends to one pre.out for the whole class;
    * noPreUploadRunsWithoutTheUploadRight relies on that file never getting a line for ivo.
    */
   @BeforeAll
   static void start() throws Exception
   {
      // a pre-upload script that notes the user of each job it runs for (cwd: the installation)
      server = new TestServer(s -> write(s.file("pre.sh"), "grep '^user ' \"$1\" >> pre.out\n"),
         "GeoShopServer.PRE_UPLOAD=pre.sh");
   }

   @AfterAll
   static void stop() throws Exception
   {
      server.stop();
   }

   /** the shipped product file under another name */
   static byte[] product(String name) throws Exception
   {
      // String.replace changes every occurrence of the name statement, so product("ulla") yields
      // the roads product with name "ulla" and nothing else changed.
      return Files.readString(server.file("user/products/roads.pro"))
         .replace("name \"roads\"", "name \"" + name + "\"").getBytes();
   }

   @Test
   void clientUploadIsLoadedAndInstalledOnlyWithPrivilege() throws Exception
   {
      // ulla gets install_product and otto does not; both upload the same kind of file, so the
      // only difference in the outcome comes from that privilege.
      server.addUser("ulla", "pw", "client", "install_product");
      server.addUser("otto", "pw", "client");
      for (String user : new String[] {"ulla", "otto"})
      {
         // The session number is the first element of the login answer and is passed as the
         // session of the upload call that follows.
         int session = (Integer)server.call("Client", 0, 0, user, "pw").elementAt(0);
         // a path in the name is dropped: the file stays in the user's upload directory
         server.call("Client", 18, session, "sub/" + user + ".pro", product(user));
      }
      // The installed file is named ulla.pro, not sub/ulla.pro, which shows that the directory
      // part of the uploaded name was dropped.
      TestServer.waitFor(() -> Files.exists(server.file("user/products/ulla.pro")), 20);
      TestServer.waitFor(() -> server.log().contains("user otto has no privilege to install otto.pro"), 20);
      assertFalse(Files.exists(server.file("user/products/otto.pro")));
      // A refused product must not stay behind in otto's upload directory.
      assertFalse(Files.exists(server.file("data/upload/otto/otto.pro")));
      // No sub directory may be created from the name "sub/ulla.pro".
      assertFalse(Files.exists(server.file("data/upload/ulla/sub")));
   }

   @Test
   void uploadPortLoadsReloadsAndDeletesFiles() throws Exception
   {
      UploadSession us = new UploadSession();
      us.connect(server.url(), TestServer.ADMIN, TestServer.PASSWORD);
      // The session id is narrowed to int because the raw calls below take it as an int session.
      int id = (int)us.getID();

      // a model file in two blocks, then null to end it
      byte[] ili = Files.readString(server.file("user/models/Roads.ili")).replace("Roads", "Lakes").getBytes();
      // Integer division puts an odd byte into the second block: 1001 bytes give blocks 0..500
      // (500 bytes) and 500..1001 (501 bytes).
      int half = ili.length / 2;
      server.call("Upload", 3, id, "Lakes.ili", Arrays.copyOfRange(ili, 0, half));
      server.call("Upload", 3, id, "Lakes.ili", Arrays.copyOfRange(ili, half, ili.length));
      server.call("Upload", 3, id, "Lakes.ili", null);
      TestServer.waitFor(() -> Files.exists(server.file("user/models/Lakes.ili")), 20);

      Path data = Files.createTempDirectory("data");
      TestServer.writeData(data, "south", 500000, 80000, 501000, 81000);
      // The index file is sent and closed with a null block before the data file it refers to.
      server.call("Upload", 3, id, "south.idx", Files.readAllBytes(data.resolve("south.idx")));
      server.call("Upload", 3, id, "south.idx", null);
      // A raw Hashtable carries the extra options of the data file upload; the same options go
      // with the closing null block.
      Hashtable options = new Hashtable();
      options.put("note", "first");
      server.call("Upload", 6, id, "south.itf", Files.readAllBytes(data.resolve("south.itf")), options);
      server.call("Upload", 6, id, "south.itf", null, options);
      // Both the answer of getFiles and the file in data/pool/Roads must show the data file before
      // reload and delete can work on it.
      TestServer.waitFor(() -> files(id).contains("south.itf")
         && Files.exists(server.file("data/pool/Roads/south.itf")), 20);

      // the data file goes back to the upload directory and the loader indexes it once more
      int jobs = count(": index generation for ");
      // jobs is counted before reloadFile, so the wait below looks only for the two new
      // occurrences of the text that the reload has to add.
      us.reloadFile("Roads", "south.itf");
      TestServer.waitFor(() -> count(": index generation for ") == jobs + 2, 20);
      // (?s) lets . cross line ends, and the greedy .* makes the match end at the last "adding job
      // N" line: with jobs 3 and 7 in the log, group 1 is "7", the newest job.
      Matcher m = Pattern.compile("(?s).*adding job (\\d+): index generation for").matcher(server.log());
      // find must succeed before group(1) can be read.
      assertTrue(m.find());
      // The test waits until that newest job has logged "done." before it checks privileges and
      // deletes the file.
      TestServer.waitFor(() -> server.log().contains("job " + m.group(1) + " done."), 20);
      // reload, like delete, needs the upload right of the file's model
      server.addUser("ida", "pw", "upload_Lakes");
      // ida holds only upload_Lakes, so any request on model Roads must be refused.
      int ida = (Integer)server.call("Upload", 0, 0, "ida", "pw").elementAt(0);
      HTTPCallException e = assertThrows(HTTPCallException.class, () -> server.call("Upload", 5, ida, "Roads", "south.itf"));
      assertEquals(UploadImpl.INSUFFICIENT_PRIVILEGE, e.getErrorCode());

      // Deleting the data file must take it out of the list and remove its index file south.idx
      // from the pool.
      us.deleteFile("Roads", "south.itf");
      assertFalse(files(id).contains("south.itf"));
      assertFalse(Files.exists(server.file("data/pool/Roads/south.idx")));

      // A name that climbs out of the upload directory with "../" is refused, and the error code
      // comes from UploadHelper, not UploadImpl.
      e = assertThrows(HTTPCallException.class,
         () -> server.call("Upload", 3, id, "../south.idx", new byte[] {1}));
      assertEquals(UploadHelper.INTERNAL_ERROR, e.getErrorCode());
      // After disconnect the old id is no longer a session, so any request that uses it gets
      // NO_ACTIVE_SESSION.
      us.disconnect();
      e = assertThrows(HTTPCallException.class, () -> server.call("Upload", 2, id, "Roads"));
      assertEquals(UploadImpl.NO_ACTIVE_SESSION, e.getErrorCode());
      // A login with a wrong password is refused with its own error code.
      e = assertThrows(HTTPCallException.class, () -> server.call("Upload", 0, 0, TestServer.ADMIN, "wrong"));
      assertEquals(UploadImpl.INVALID_USER_PASSWORD, e.getErrorCode());
   }

   @Test
   void noPreUploadRunsWithoutTheUploadRight() throws Exception
   {
      // ivo holds only the client right, so he may send files through the Client port but has no
      // upload right for model Roads.
      server.addUser("ivo", "pw", "client");
      int session = (Integer)server.call("Client", 0, 0, "ivo", "pw").elementAt(0);
      Path data = Files.createTempDirectory("data");
      TestServer.writeData(data, "west", 500000, 80000, 501000, 81000);
      server.call("Client", 18, session, "west.itf", Files.readAllBytes(data.resolve("west.itf")));
      // The refusal is visible only in the log, so the test waits for that line instead of for a
      // file.
      TestServer.waitFor(() -> server.log().contains("user ivo has no privilege to upload data from Roads"), 20);
      // This passes when pre.out is missing or has no line for ivo; the file may already exist
      // because other tests ran jobs.
      assertFalse(Files.exists(server.file("pre.out")) && Files.readString(server.file("pre.out")).contains("ivo"));
   }

   @Test
   void deletingAShapeFileSkipsNamesWithoutExtension() throws Exception
   {
      int id = (Integer)server.call("Upload", 0, 0, TestServer.ADMIN, TestServer.PASSWORD).elementAt(0);
      Path data = Files.createTempDirectory("data");
      TestServer.writeData(data, "lake", 500000, 80000, 501000, 81000);
      byte[] idx = Files.readAllBytes(data.resolve("lake.idx"));
      // ISO-8859-1 maps each byte to exactly one char and back, so every byte of the index except
      // the replaced name comes back unchanged.
      idx = new String(idx, "ISO-8859-1").replace("lake.itf", "lake.shp").getBytes("ISO-8859-1");
      server.call("Upload", 3, id, "lake.idx", idx);
      server.call("Upload", 3, id, "lake.idx", null);
      TestServer.waitFor(() -> files(id).contains("lake.shp"), 20);
      // README has no extension; the delete of lake.shp must pass over this name in the pool
      // rather than fail on it.
      write(server.file("data/pool/Roads/README"), "pool of Roads");
      server.call("Upload", 4, id, "Roads", "lake.shp");
      // The request on Roads and lake.shp must take lake.shp out of the file list even with README
      // in the pool.
      assertFalse(files(id).contains("lake.shp"));
   }

   /**
    * IOException is rethrown unchecked, so callers such as the lambda in start need not declare
    * it.
    */
   static void write(Path file, String text)
   {
      try
      {
         Files.writeString(file, text);
      }
      catch (java.io.IOException e)
      {
         throw new java.io.UncheckedIOException(e);
      }
   }

   static int count(String text)
   {
      // Pattern.quote makes the text match literally, and limit -1 keeps trailing empty parts, so
      // an occurrence at the very end still counts: "a X b X" splits into "a ", " b ", "" and
      // gives 2, not 1.
      return server.log().split(Pattern.quote(text), -1).length - 1;
   }

   /** the data file names of model Roads that getFiles answers */
   static String files(int id)
   {
      try
      {
         // The answer Vector is printed with toString, so callers check a file name as a substring
         // of that text.
         return server.call("Upload", 2, id, "Roads").toString();
      }
      catch (Exception e)
      {
         // Failures are wrapped unchecked so that files can be called inside the waitFor lambdas.
         throw new RuntimeException(e);
      }
   }
}
