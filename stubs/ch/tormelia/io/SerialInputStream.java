/** Stand-in for the maker's library ch.tormelia.io (not the real one). */
package ch.tormelia.io;

import ch.tormelia.util.Map;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * Reads values in the serial text format that SerialOutputStream writes. Tokens are separated by
 * white space; a quoted string is one token. read() gives the next value (null at the end of the
 * input), readNextToken() the next raw token (a field name, "}" at the end of an object, null at
 * the end of the input), reReadNextToken() makes the next readNextToken() or read() start with
 * the last token again.
 */
public class SerialInputStream
{
   /** One token: its raw text, and for a quoted string its decoded text. */
   private static class Token
   {
      String raw;
      String string; // non-null only for a quoted string

      Token(String raw, String string)
      {
         this.raw = raw;
         this.string = string;
      }
   }

   private BufferedReader in;
   private Token last = null;
   private boolean again = false;

   public SerialInputStream(InputStream in)
   {
      this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
   }

   /**
    * Reads one value from a file; null when the file is missing or cannot be read.
    */
   public static Object loadObject(String file)
   {
      try
      {
         FileInputStream fi = new FileInputStream(file);
         try
         {
            return new SerialInputStream(fi).read();
         }
         finally
         {
            fi.close();
         }
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Returns the next raw token; a quoted string comes back with its quotes. Null at the end of
    * the input.
    */
   public String readNextToken()
   {
      Token t = next();
      return (t == null) ? null : t.raw;
   }

   public void reReadNextToken()
   {
      again = true;
   }

   /**
    * Returns the next value; null for null and at the end of the input.
    */
   public Object read()
   {
      Token t = next();
      if (t == null) return null;
      return value(t);
   }

   private Object value(Token t)
   {
      if (t.string != null) return t.string;
      String s = t.raw;
      if (s.equals("null")) return null;
      if (s.equals("true")) return Boolean.TRUE;
      if (s.equals("false")) return Boolean.FALSE;
      if (s.equals("["))
      {
         Vector v = new Vector();
         for (;;)
         {
            Token e = next();
            if (e == null) throw new IllegalStateException("unexpected end of input in [ ]");
            if (e.string == null && e.raw.equals("]")) break;
            v.addElement(value(e));
         }
         return v;
      }
      if (s.equals("{"))
      {
         Map h = new Map();
         for (;;)
         {
            Token k = next();
            if (k == null) throw new IllegalStateException("unexpected end of input in { }");
            if (k.string == null && k.raw.equals("}")) break;
            Object key = value(k);
            Token v = next();
            if (v == null) throw new IllegalStateException("unexpected end of input in { }");
            Object val = value(v);
            // A Hashtable holds no null key or value.
            if (key != null && val != null) h.put(key, val);
         }
         return h;
      }
      if (s.startsWith("@") && s.length() > 1)
      {
         Serial obj;
         try
         {
            obj = (Serial)Class.forName(s.substring(1)).getDeclaredConstructor().newInstance();
         }
         catch (Exception e)
         {
            throw new IllegalStateException("cannot create an object of class " + s.substring(1) + ": " + e);
         }
         return obj.readFrom(this);
      }
      if (s.startsWith("b:")) return Base64.getDecoder().decode(s.substring(2));
      if (s.endsWith("L")) return Long.valueOf(s.substring(0, s.length() - 1));
      if (s.endsWith("D")) return Double.valueOf(s.substring(0, s.length() - 1));
      try
      {
         return Integer.valueOf(s);
      }
      catch (NumberFormatException e)
      {
         throw new IllegalStateException("unexpected token " + s + " where a value was expected");
      }
   }

   private Token next()
   {
      if (again)
      {
         again = false;
         return last;
      }
      try
      {
         last = scan();
      }
      catch (IOException e)
      {
         throw new IllegalStateException("read error: " + e);
      }
      return last;
   }

   private static boolean isDelimiter(int c)
   {
      return c == '[' || c == ']' || c == '{' || c == '}' || c == '"';
   }

   private Token scan() throws IOException
   {
      int c;
      do
      {
         c = in.read();
      }
      while (c >= 0 && Character.isWhitespace(c));
      if (c < 0) return null;

      if (c == '"')
      {
         StringBuilder sb = new StringBuilder();
         for (;;)
         {
            c = in.read();
            if (c < 0) throw new IllegalStateException("unexpected end of input in a string");
            if (c == '"') break;
            if (c == '\\')
            {
               c = in.read();
               switch (c)
               {
                  case 'n': sb.append('\n'); break;
                  case 'r': sb.append('\r'); break;
                  case 't': sb.append('\t'); break;
                  case '\\': sb.append('\\'); break;
                  case '"': sb.append('"'); break;
                  default: throw new IllegalStateException("invalid escape in a string");
               }
            }
            else
               sb.append((char)c);
         }
         String s = sb.toString();
         StringBuilder raw = new StringBuilder();
         raw.append('"');
         for (int i = 0; i < s.length(); i++)
         {
            char ch = s.charAt(i);
            switch (ch)
            {
               case '\\': raw.append("\\\\"); break;
               case '"':  raw.append("\\\""); break;
               case '\n': raw.append("\\n"); break;
               case '\r': raw.append("\\r"); break;
               case '\t': raw.append("\\t"); break;
               default:   raw.append(ch);
            }
         }
         raw.append('"');
         return new Token(raw.toString(), s);
      }

      // [ ] { } stand alone; any other token ends at white space or at one of them.
      if (isDelimiter(c)) return new Token(String.valueOf((char)c), null);
      StringBuilder sb = new StringBuilder();
      sb.append((char)c);
      for (;;)
      {
         in.mark(1);
         c = in.read();
         if (c < 0 || Character.isWhitespace(c)) break;
         if (isDelimiter(c))
         {
            in.reset();
            break;
         }
         sb.append((char)c);
      }
      return new Token(sb.toString(), null);
   }
}
