/*
 * Each instance copies src/main/install into a new temporary folder, picks two free ports and runs
 * AppServerMain with geoshop.opt in a child JVM on this test's classpath. Fixed overrides (ports,
 * host, loader interval, bin directory and ics command under stubs) come first and the caller's
 * follow. prepare runs before the first start, so it can write users and data through file().
 * restart reuses the folder, ports and overrides, so data, sessions on disk and the log carry
 * over.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.net.HTTPCallClient;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Test helper: runs the host stand-in with the module in a process of its own, on a fresh copy of
 * the shipped installation in a temporary folder and on free ports of this machine, as the README's
 * start command does.
 */
public class TestServer
{
   public static final String ADMIN = "Administrator";
   public static final String PASSWORD = "geoshop";

   public final Path dir;
   public final int port;
   public final int adminPort;
   /**
    * Kept for every start, so a restart uses the same arguments.
    */
   private final List<String> overrides = new ArrayList<>();
   private Process process;

   public TestServer(String... overrides) throws Exception
   {
      this(null, overrides);
   }

   /** prepare runs on the copied installation before the server starts, e.g. to add data */
   public TestServer(Consumer<TestServer> prepare, String... overrides) throws Exception
   {
      dir = Files.createTempDirectory("geoshop");
      // The target folder is new, so copy writes every file.
      copy(Paths.get("src/main/install"), dir);
      // Both ports come from binding port 0 and releasing the socket.
      port = freePort();
      adminPort = freePort();
      Path stubs = Paths.get("stubs").toAbsolutePath();
      this.overrides.addAll(Arrays.asList(
         "GeoShopServer.HTTP_PORT=" + port, "GeoShopServer.ADMIN_PORT=" + adminPort,
         "GeoShopServer.HOST=localhost", "GeoShopServer.LOADER_INTERVAL=1",
         "AppServer.BIN_DIR=" + stubs.resolve("bin"), "AppServer.ICS_COMMAND=" + stubs.resolve("bin/ics")));
      this.overrides.addAll(Arrays.asList(overrides));
      // prepare sees dir and the ports, but no server is running yet.
      if (prepare != null)
         prepare.accept(this);
      start();
   }

   public String url()
   {
      return "http://localhost:" + port;
   }

   public Path file(String name)
   {
      return dir.resolve(name);
   }

   public void start() throws Exception
   {
      List<String> cmd = new ArrayList<>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
         "ch.tormelia.appserver.AppServerMain", dir.resolve("geoshop.opt").toString()));
      cmd.addAll(overrides);
      // Output is appended, so server.out holds every run and log() shows them all.
      process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
         .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.out").toFile())).start();
      // The log line alone is not enough: the port must also accept a connection. canConnect fails
      // fast if the process has died, instead of waiting 60 seconds.
      waitFor(() -> log().contains("listening on localhost:" + port) && canConnect(), 60);
   }

   public void stop() throws Exception
   {
      process.destroy();
      // Waiting for the exit frees the ports before a restart binds them again.
      process.waitFor();
   }

   public void restart() throws Exception
   {
      stop();
      start();
   }

   /** writes a user with the shipped product and view into the installation's users directory */
   public IServerUser addUser(String name, String password, String... privileges)
   {
      IServerUser u = new IServerUser();
      u.setName(name);
      u.setPassword(password);
      for (String p : privileges)
         u.setPrivilege(p);
      Hashtable prefs = new Hashtable();
      prefs.put("display.view", "default");
      u.setPreferences(prefs);
      u.getProducts().add("roads");
      u.getViews().add("default");
      // The file is named after the user and overwritten if present; changes made to the answered
      // user later must be saved again.
      SerialOutputStream.saveObject(file("user/users/" + name + ".usr").toString(), u);
      return u;
   }

   /**
    * writes an INTERLIS 1 transfer file of the model Roads and its binary index (as Index.readHeader
    * reads it) with the given range into dir, e.g. the pool's model directory
    */
   public static void writeData(Path dir, String name, double minx, double miny, double maxx, double maxy)
   {
      try
      {
         Files.createDirectories(dir);
         Files.writeString(dir.resolve(name + ".itf"), "SCNT\r\ntest data\r\n////\r\nMTID Roads\r\nMODL Roads\r\n"
            + "TOPI Network\r\nTABL Road\r\nOBJE 1 Main\r\nETAB\r\nETOP\r\nEMOD\r\nENDE\r\n");
         try (DataOutputStream o = new DataOutputStream(new FileOutputStream(dir.resolve(name + ".idx").toFile())))
         {
            // Layout: three ints (1, 1, 0), three length-prefixed UTF-8 strings (file name, Roads,
            // Network), the range as four doubles, a count of 1 and one entry of seven doubles
            // ending with the range again. For r1 that is 12 + 10 + 9 + 11 + 32 + 4 + 56 = 134
            // bytes.
            o.writeInt(1);
            o.writeInt(1);
            o.writeInt(0);
            for (String text : new String[] {name + ".itf", "Roads", "Network"})
            {
               byte[] b = text.getBytes(StandardCharsets.UTF_8);
               o.writeInt(b.length);
               o.write(b);
            }
            for (double d : new double[] {minx, miny, maxx, maxy})
               o.writeDouble(d);
            o.writeInt(1);
            for (double d : new double[] {0, 0, 0, minx, miny, maxx, maxy})
               o.writeDouble(d);
         }
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
   }

   /** the console output of all runs of this server */
   public String log()
   {
      try
      {
         // Before the first start there is no file, which answers an empty string.
         return Files.readString(dir.resolve("server.out"), StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
         return "";
      }
   }

   /** one call of a port of the GeoShop service */
   public Vector call(String port, int reqid, long session, Object... args) throws Exception
   {
      // A new client per call; args become the request vector, and session 0 is used for login.
      return new HTTPCallClient(url(), "GeoShop", port, reqid, session).execute(new Vector(Arrays.asList(args)));
   }

   /** connects as Administrator to the Client port and answers the session id */
   public int connect() throws Exception
   {
      return (Integer)call("Client", 0, 0, ADMIN, PASSWORD).elementAt(0);
   }

   public static void waitFor(BooleanSupplier condition, int seconds) throws Exception
   {
      // The condition is checked every 200 ms until it holds or the deadline in milliseconds has
      // passed.
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("condition not met within " + seconds + " s");
         Thread.sleep(200);
      }
   }

   private boolean canConnect()
   {
      // The connection is closed at once; only whether it is accepted matters.
      try (Socket s = new Socket("localhost", port))
      {
         return true;
      }
      catch (IOException e)
      {
         if (!process.isAlive())
            throw new AssertionError("server ended: " + log());
         return false;
      }
   }

   private static int freePort() throws IOException
   {
      try (ServerSocket s = new ServerSocket(0))
      {
         return s.getLocalPort();
      }
   }

   private static void copy(Path from, Path to) throws IOException
   {
      try (Stream<Path> files = Files.walk(from))
      {
         for (Path p : (Iterable<Path>)files::iterator)
         {
            // The relative path is resolved as a string so that the folder structure under from is
            // rebuilt under to.
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p))
               Files.createDirectories(target);
            else if (!new File(target.toString()).exists())
               Files.copy(p, target);
         }
      }
   }
}
