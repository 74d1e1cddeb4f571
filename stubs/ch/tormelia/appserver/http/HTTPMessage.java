/** Stand-in for the host application server's HTTPMessage (not the real one): writes an HTTP response status line and headers. */
package ch.tormelia.appserver.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HTTPMessage
{
   /** writes a response header with the status alone. */
   public static void writeResponseHeader(OutputStream out, int status) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      sb.append("HTTP/1.0 ").append(status).append(' ').append(getReason(status)).append("\r\n");
      sb.append("Date: ").append(formatDate(System.currentTimeMillis())).append("\r\n");
      sb.append("Content-Length: 0\r\n");
      sb.append("Connection: close\r\n");
      sb.append("\r\n");
      out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
   }

   /**
    * writes a response header.
    * @param fileName file name or extension (e.g. ".html") giving the content type
    * @param date time of the response (ms)
    * @param length content length in bytes
    */
   public static void writeResponseHeader(OutputStream out, int status, String fileName, long date, long length) throws IOException
   {
      StringBuilder sb = new StringBuilder();
      sb.append("HTTP/1.0 ").append(status).append(' ').append(getReason(status)).append("\r\n");
      sb.append("Date: ").append(formatDate(date)).append("\r\n");
      sb.append("Content-Type: ").append(getContentType(fileName)).append("\r\n");
      sb.append("Content-Length: ").append(length).append("\r\n");
      sb.append("Connection: close\r\n");
      sb.append("\r\n");
      out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
   }

   /** content type from the extension of a file name. */
   public static String getContentType(String fileName)
   {
      String name = (fileName == null) ? "" : fileName.toLowerCase();
      String ext = name.substring(name.lastIndexOf('.') + 1);
      if (ext.equals("html") || ext.equals("htm"))
         return "text/html";
      if (ext.equals("gif"))
         return "image/gif";
      if (ext.equals("png"))
         return "image/png";
      if (ext.equals("jpg") || ext.equals("jpeg"))
         return "image/jpeg";
      if (ext.equals("txt") || ext.equals("log"))
         return "text/plain";
      if (ext.equals("xml"))
         return "text/xml";
      if (ext.equals("css"))
         return "text/css";
      if (ext.equals("js"))
         return "application/javascript";
      if (ext.equals("pdf"))
         return "application/pdf";
      if (ext.equals("zip"))
         return "application/zip";
      return "application/octet-stream";
   }

   public static String getReason(int status)
   {
      switch (status)
      {
         case 200: return "OK";
         case 400: return "Bad Request";
         case 403: return "Forbidden";
         case 404: return "Not Found";
         case 405: return "Method Not Allowed";
         case 500: return "Internal Server Error";
         default: return "Status";
      }
   }

   private static String formatDate(long date)
   {
      SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("GMT"));
      return f.format(new Date(date));
   }
}
