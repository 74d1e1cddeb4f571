/** Stand-in for the host application server's Request (not the real one): one HTTP request handed to a module. */
package ch.tormelia.appserver.module;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Request
{
   private String service;
   private String port;
   private int requestId;
   private long sessionId;
   private Vector arguments;
   private Hashtable env;
   private int requestPort;
   private Hashtable params;
   private CountingOutputStream out;

   private int errorCode = 0;
   private String errorMessage;
   private Vector results;

   /** a POST request of a port of a service. */
   Request(String service, String port, int requestId, long sessionId, Vector arguments, Hashtable env, int requestPort)
   {
      this.service = service;
      this.port = port;
      this.requestId = requestId;
      this.sessionId = sessionId;
      this.arguments = arguments;
      this.env = env;
      this.requestPort = requestPort;
   }

   /** a GET request of a service; the module writes the whole response to out. */
   Request(String service, Hashtable params, Hashtable env, int requestPort, OutputStream out)
   {
      this.service = service;
      this.params = params;
      this.env = env;
      this.requestPort = requestPort;
      this.out = new CountingOutputStream(out);
   }

   public String getService()
   {
      return service;
   }

   public String getPort()
   {
      return port;
   }

   public int getRequestId()
   {
      return requestId;
   }

   public long getSessionId()
   {
      return sessionId;
   }

   public Vector getArguments()
   {
      return arguments;
   }

   /** HTTP headers and "Remote-Host". */
   public Hashtable getEnv()
   {
      return env;
   }

   /** local port the request came in on. */
   public int getRequestPort()
   {
      return requestPort;
   }

   /** decoded query parameters of a GET request. */
   public Hashtable getParams()
   {
      return params;
   }

   /** the connection of a GET request. */
   public OutputStream getOutputStream()
   {
      return out;
   }

   public void setError(int code, String message)
   {
      errorCode = code;
      errorMessage = message;
   }

   public void setResults(Vector results)
   {
      this.results = results;
   }

   int getErrorCode()
   {
      return errorCode;
   }

   String getErrorMessage()
   {
      return errorMessage;
   }

   Vector getResults()
   {
      return results;
   }

   /** true when the module wrote to the output stream of a GET request. */
   boolean isWritten()
   {
      return out != null && out.count > 0;
   }

   private static class CountingOutputStream extends FilterOutputStream
   {
      long count = 0;

      CountingOutputStream(OutputStream out)
      {
         super(out);
      }

      public void write(int b) throws IOException
      {
         out.write(b);
         count++;
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
         out.write(b, off, len);
         count += len;
      }

      /** the host closes the connection itself. */
      public void close() throws IOException
      {
         out.flush();
      }
   }
}
