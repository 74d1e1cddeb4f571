/*
 * Line-oriented file helpers that return null or swallow exceptions instead of throwing, so
 * callers must check for null. readln reads one byte at a time and maps each byte directly to a
 * char, and getStringFromFile returns only the first line.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class TextFile
{
  /**
   * Strips a trailing run of '\n' and then a run of '\r', so a line read as "ab\r" comes back as
   * "ab".
   */
  private static String eliminateNewLine (String s)
  {
    if (s == null)
      return s;
    int i = s.length();
    while (i>0 && s.charAt(i-1) == '\n')
      i--;
    while (i>0 && s.charAt(i-1) == '\r')
      i--;
    return s.substring(0,i);
  }
  public static FileInputStream open (String fname)
  {
    File fin = new File (fname);
    if (!fin.canRead())
      return null;
    try
    {
      return new FileInputStream (fin);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  public static String readln (InputStream f)
  {
    if (f==null)
      return null;
    try
    {
      char[] buffer = new char[2048];
      int ch = 0;
      int i = 0;
      while (true)
      {
        ch = f.read();
        // At end of stream, a last line without a newline is still returned; null means nothing
        // was read.
        if (ch < 0)
        {
          if (i > 0)
            return eliminateNewLine(new String(buffer,0,i));
          return null;
        }
        else if (ch == '\n')
        {
          return eliminateNewLine(new String(buffer,0,i));
        }
        else
        {
          // The buffer doubles when full, for example from 2048 to 4096 chars, so long lines are
          // not truncated.
          if (i == buffer.length)
            buffer = java.util.Arrays.copyOf(buffer, 2*i);
          buffer[i] = (char)ch;
          i++;
        }
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }  
  public static FileOutputStream create (String fname)
  {
    try
    {
      return new FileOutputStream (fname);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  public static void writeln (FileOutputStream f, String buffer)
  {
    try
    {
      // Lines end with CRLF and use the platform default charset; write failures are ignored.
      f.write((buffer+"\r\n").getBytes());
    }
    catch (Exception e)
    {
    }
  }  
  public static void close (FileInputStream f)
  {
    try    
    {
      f.close();
    }
    catch (Exception e)
    {
    }
  }
  public static void close (FileOutputStream f)
  {
    try
    {
      f.close();
    }
    catch (Exception e)
    {
    }
  }
  public static String getStringFromFile (String fname)
  {
    FileInputStream fin = open(fname);
    if (fin == null)
      return null;
    String buffer = readln(fin);
    close(fin);
    return buffer;
  }     
}
