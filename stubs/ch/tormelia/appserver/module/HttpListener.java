/**
 * Part of the stand-in for the host application server (not the real one): a small HTTP/1.0
 * server on one port of this machine, one thread per connection, "Connection: close".
 * POST /<service>/<port>?reqid=<int>&sessionid=<long> with the arguments Vector in the serial
 * format as body goes to the server registered for the POST service; the answer (HTTP 200) is the
 * serial Vector [ Integer errorcode, String message, Vector results ] (errorcode 0: no error).
 * GET /<service>?<query> goes to a registered GET service, which writes the whole response
 * itself; GET /<name>/<path> serves the file <path> of a directory registered with registerUrl.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

public class HttpListener implements Runnable
{
   private AppServer app;
   private ServerSocket serverSocket;

   /** listens on port of "localhost". */
   public HttpListener(AppServer app, int port) throws IOException
   {
      this.app = app;
      serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
   }

   /** accepts connections until the process ends. */
   public void run()
   {
      while (true)
      {
         try
         {
            final Socket socket = serverSocket.accept();
            new Thread(new Runnable()
            {
               public void run()
               {
                  handle(socket);
               }
            }).start();
         }
         catch (IOException e)
         {
            System.err.println("HttpListener: " + e);
         }
      }
   }

   private void handle(Socket socket)
   {
      try
      {
         InputStream in = new BufferedInputStream(socket.getInputStream());
         OutputStream out = socket.getOutputStream();
         try
         {
            handle(socket, in, out);
            out.flush();
         }
         finally
         {
            socket.close();
         }
      }
      catch (Exception e)
      {
         System.err.println("HttpListener: " + e);
      }
   }

   private void handle(Socket socket, InputStream in, OutputStream out) throws IOException
   {
      String requestLine = readLine(in);
      if (requestLine == null)
         return;
      String[] parts = requestLine.split(" ");
      if (parts.length < 2)
      {
         sendText(out, 400, "bad request line");
         return;
      }
      String method = parts[0];
      String target = parts[1];

      // headers, with the names in their usual form (e.g. "Authorization", "Content-Length")
      Hashtable env = new Hashtable();
      String line;
      while ((line = readLine(in)) != null && line.length() > 0)
      {
         int colon = line.indexOf(':');
         if (colon > 0)
            env.put(headerName(line.substring(0, colon).trim()), line.substring(colon + 1).trim());
      }
      env.put("Remote-Host", socket.getInetAddress().getHostAddress());
      int localPort = socket.getLocalPort();

      String path = target;
      String query = "";
      int q = target.indexOf('?');
      if (q >= 0)
      {
         path = target.substring(0, q);
         query = target.substring(q + 1);
      }
      String[] segments = path.split("/");
      // segments[0] is the empty text before the leading "/"
      String first = (segments.length > 1) ? decodePath(segments[1]) : "";

      if (method.equals("POST"))
      {
         RequestServer server = (RequestServer)app.postServers.get(first);
         if (server == null || segments.length != 3)
         {
            sendText(out, 404, "unknown service " + path);
            return;
         }
         Hashtable params = parseQuery(query);
         byte[] body = readBody(in, (String)env.get("Content-Length"));
         int reqid;
         long sessionid;
         Object args;
         try
         {
            reqid = Integer.parseInt((String)params.getOrDefault("reqid", "0"));
            sessionid = Long.parseLong((String)params.getOrDefault("sessionid", "0"));
            args = new SerialInputStream(new ByteArrayInputStream(body)).read();
         }
         catch (Exception e)
         {
            sendText(out, 400, "bad request: " + e);
            return;
         }
         if (args != null && !(args instanceof Vector))
         {
            sendText(out, 400, "arguments must be a Vector");
            return;
         }
         Request r = new Request(first, decodePath(segments[2]), reqid, sessionid, (Vector)args, env, localPort);
         try
         {
            server.execute(r);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            sendText(out, 500, e.toString());
            return;
         }
         Vector answer = new Vector(3);
         answer.addElement(Integer.valueOf(r.getErrorCode()));
         answer.addElement(r.getErrorMessage());
         answer.addElement(r.getErrorCode() == 0 ? r.getResults() : null);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         new SerialOutputStream(bytes).write(answer);
         HTTPMessage.writeResponseHeader(out, 200, ".txt", System.currentTimeMillis(), bytes.size());
         bytes.writeTo(out);
      }
      else if (method.equals("GET"))
      {
         RequestServer server = (RequestServer)app.getServers.get(first);
         String dir = (String)app.urls.get(first);
         if (server != null)
         {
            Request r = new Request(first, parseQuery(query), env, localPort, out);
            try
            {
               server.execute(r);
            }
            catch (Exception e)
            {
               e.printStackTrace();
               if (!r.isWritten())
                  sendText(out, 500, e.toString());
               return;
            }
            if (!r.isWritten())
            {
               if (r.getErrorCode() != 0)
                  sendText(out, 500, "error " + r.getErrorCode() + ": " + r.getErrorMessage());
               else
                  sendText(out, 500, "no answer");
            }
         }
         else if (dir != null && segments.length > 2)
            sendFile(out, dir, path.substring(segments[1].length() + 2));
         else
            sendText(out, 404, "not found " + path);
      }
      else
         sendText(out, 405, "method " + method + " not allowed");
   }

   /** sends the file at the (encoded) relative path rel of dir; 404 outside dir or missing. */
   private void sendFile(OutputStream out, String dir, String rel) throws IOException
   {
      Path base = new File(dir).toPath().toAbsolutePath().normalize();
      Path file = base.resolve(decodePath(rel)).normalize();
      File f = file.toFile();
      if (!file.startsWith(base) || !f.isFile())
      {
         sendText(out, 404, "not found " + rel);
         return;
      }
      HTTPMessage.writeResponseHeader(out, 200, f.getName(), f.lastModified(), f.length());
      FileInputStream in = new FileInputStream(f);
      try
      {
         in.transferTo(out);
      }
      finally
      {
         in.close();
      }
   }

   private static void sendText(OutputStream out, int status, String text) throws IOException
   {
      byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
      HTTPMessage.writeResponseHeader(out, status, ".txt", System.currentTimeMillis(), bytes.length);
      out.write(bytes);
   }

   private static byte[] readBody(InputStream in, String contentLength) throws IOException
   {
      if (contentLength == null)
         return new byte[0];
      int length = Integer.parseInt(contentLength.trim());
      return in.readNBytes(length);
   }

   /** one line without its CR LF; null at the end of the input. */
   private static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) >= 0 && c != '\n')
         line.write(c);
      if (c < 0 && line.size() == 0)
         return null;
      String s = line.toString(StandardCharsets.ISO_8859_1);
      if (s.endsWith("\r"))
         s = s.substring(0, s.length() - 1);
      return s;
   }

   /** "content-length" -> "Content-Length". */
   private static String headerName(String name)
   {
      StringBuilder sb = new StringBuilder(name.toLowerCase());
      for (int i = 0; i < sb.length(); i++)
         if (i == 0 || sb.charAt(i - 1) == '-')
            sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
      return sb.toString();
   }

   private static Hashtable parseQuery(String query)
   {
      Hashtable params = new Hashtable();
      String[] pairs = query.split("&");
      for (int i = 0; i < pairs.length; i++)
      {
         if (pairs[i].length() == 0)
            continue;
         int eq = pairs[i].indexOf('=');
         if (eq < 0)
            params.put(decode(pairs[i]), "");
         else
            params.put(decode(pairs[i].substring(0, eq)), decode(pairs[i].substring(eq + 1)));
      }
      return params;
   }

   /** decodes %xx in a path; "+" stays. */
   private static String decodePath(String s)
   {
      return decode(s.replace("+", "%2B"));
   }

   private static String decode(String s)
   {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
   }
}
