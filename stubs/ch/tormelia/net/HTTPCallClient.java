/**
 * Stand-in for the maker's library ch.tormelia.net (not the real one): one call of a port of a
 * service over HTTP, in the protocol the host stand-in serves: POST
 * <server>/<service>/<port>?reqid=<reqid>&sessionid=<sessionid> with the arguments Vector in the
 * serial format as body; the answer is the serial Vector [ Integer errorcode, String message,
 * Vector results ] (errorcode 0: no error).
 */
package ch.tormelia.net;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class HTTPCallClient
{
   private String server;
   private String service;
   private String port;
   private int reqid;
   private long sessionid;

   /** @param server base URL, e.g. http://localhost:3501 */
   public HTTPCallClient(String server, String service, String port, int reqid, long sessionid)
   {
      this.server = server;
      this.service = service;
      this.port = port;
      this.reqid = reqid;
      this.sessionid = sessionid;
   }

   /**
    * calls the port with the arguments (null: none).
    * @return the results
    * @throws HTTPCallException with the server's error code and message, 2 when the server cannot
    * be reached, the HTTP status when the request fails
    */
   public Vector execute(Vector args) throws HTTPCallException
   {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      new SerialOutputStream(body).write(args);

      String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
      byte[] answer;
      try
      {
         URL url = new URL(base + "/" + URLEncoder.encode(service, StandardCharsets.UTF_8) + "/"
                           + URLEncoder.encode(port, StandardCharsets.UTF_8)
                           + "?reqid=" + reqid + "&sessionid=" + sessionid);
         HttpURLConnection c = (HttpURLConnection)url.openConnection();
         c.setRequestMethod("POST");
         c.setDoOutput(true);
         c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
         c.setFixedLengthStreamingMode(body.size());
         try
         {
            OutputStream out = c.getOutputStream();
            body.writeTo(out);
            out.close();
         }
         catch (IOException e)
         {
            throw new HTTPCallException(2, "unable to connect to " + base + ": " + e);
         }
         int status = c.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK)
            throw new HTTPCallException(status, "HTTP " + status + " " + c.getResponseMessage());
         InputStream in = c.getInputStream();
         try
         {
            answer = in.readAllBytes();
         }
         finally
         {
            in.close();
         }
      }
      catch (HTTPCallException e)
      {
         throw e;
      }
      catch (IOException e)
      {
         throw new HTTPCallException(2, "network error with " + base + ": " + e);
      }

      Object o = new SerialInputStream(new ByteArrayInputStream(answer)).read();
      if (!(o instanceof Vector) || ((Vector)o).size() != 3 || !(((Vector)o).elementAt(0) instanceof Integer))
         throw new HTTPCallException(3, "invalid answer from " + base);
      Vector v = (Vector)o;
      int code = ((Integer)v.elementAt(0)).intValue();
      if (code != 0)
         throw new HTTPCallException(code, (String)v.elementAt(1));
      return (Vector)v.elementAt(2);
   }
}
