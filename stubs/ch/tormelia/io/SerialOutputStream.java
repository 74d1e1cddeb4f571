/** Stand-in for the maker's library ch.tormelia.io (not the real one). */
package ch.tormelia.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes values in the serial text format (UTF-8):
 * null, true, false, 123 (Integer), 123L (Long), 1.5D (Double), "text" (String), b:BASE64 (byte[]),
 * [ values ] (Vector), { key value ... } (Hashtable), @class.Name field value ... } (Serial).
 * Each call writes its bytes to the underlying stream at once, so a caller may close that stream
 * without flushing this one.
 */
public class SerialOutputStream
{
   private OutputStream out;
   private IOException error = null;

   public SerialOutputStream(OutputStream out)
   {
      this.out = out;
   }

   /**
    * Writes one value followed by a line break.
    */
   public void write(Object value)
   {
      StringBuilder sb = new StringBuilder();
      append(sb, value);
      sb.append('\n');
      emit(sb);
   }

   /**
    * Writes the field name, a blank, the value and a line break.
    */
   public void write2(String name, Object value)
   {
      StringBuilder sb = new StringBuilder();
      sb.append(name);
      sb.append(' ');
      append(sb, value);
      sb.append('\n');
      emit(sb);
   }

   /**
    * Writes the one opening token "@" + name.
    */
   public void openComplexObject(String name)
   {
      emit(new StringBuilder("@").append(name).append('\n'));
   }

   public void closeComplexObject()
   {
      emit(new StringBuilder("}\n"));
   }

   /**
    * Writes one value to a file: first to a temporary file in the same directory, which then
    * replaces the file, so a reader never sees half a file. Returns false when it cannot write.
    */
   public static boolean saveObject(String file, Object obj)
   {
      File target = new File(file);
      File dir = target.getAbsoluteFile().getParentFile();
      File tmp = null;
      try
      {
         tmp = File.createTempFile("." + target.getName() + ".", ".tmp", dir);
         FileOutputStream fo = new FileOutputStream(tmp);
         SerialOutputStream so = new SerialOutputStream(fo);
         try
         {
            so.write(obj);
         }
         finally
         {
            fo.close();
         }
         if (so.error != null) throw so.error;
         try
         {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         }
         catch (AtomicMoveNotSupportedException e)
         {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
         return true;
      }
      catch (Exception e)
      {
         if (tmp != null) tmp.delete();
         return false;
      }
   }

   private void emit(StringBuilder sb)
   {
      try
      {
         out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e)
      {
         if (error == null) error = e;
      }
   }

   private void append(StringBuilder sb, Object value)
   {
      if (value == null)
         sb.append("null");
      else if (value instanceof Serial)
      {
         // The object writes itself through this stream; flush what is buffered so far first.
         emit(sb);
         sb.setLength(0);
         ((Serial)value).writeTo(this);
      }
      else if (value instanceof String)
         appendString(sb, (String)value);
      else if (value instanceof Boolean)
         sb.append(((Boolean)value).booleanValue() ? "true" : "false");
      else if (value instanceof Integer)
         sb.append(value.toString());
      else if (value instanceof Long)
         sb.append(value.toString()).append('L');
      else if (value instanceof Double)
         sb.append(value.toString()).append('D');
      else if (value instanceof byte[])
         sb.append("b:").append(Base64.getEncoder().encodeToString((byte[])value));
      else if (value instanceof Vector)
      {
         Vector v = (Vector)value;
         sb.append('[');
         for (int i = 0; i < v.size(); i++)
         {
            sb.append(' ');
            append(sb, v.elementAt(i));
         }
         sb.append(" ]");
      }
      else if (value instanceof Hashtable)
      {
         Hashtable h = (Hashtable)value;
         sb.append('{');
         for (Enumeration e = h.keys(); e.hasMoreElements();)
         {
            Object key = e.nextElement();
            sb.append(' ');
            append(sb, key);
            sb.append(' ');
            append(sb, h.get(key));
         }
         sb.append(" }");
      }
      else
         throw new IllegalArgumentException("cannot write a " + value.getClass().getName() + " in the serial format");
   }

   private static void appendString(StringBuilder sb, String s)
   {
      sb.append('"');
      for (int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch (c)
         {
            case '\\': sb.append("\\\\"); break;
            case '"':  sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:   sb.append(c);
         }
      }
      sb.append('"');
   }
}
