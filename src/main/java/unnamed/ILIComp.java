/*
 * Reads an INTERLIS model file with a StreamTokenizer and builds an IServerModel holding the model
 * name, its topic names, the INTERLIS version and the file path. The tokenizer and the current
 * token are static, shared between readNextToken and parse.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

public class ILIComp
{
   private static StreamTokenizer t = null;
   private static String token;

   /**
    * Leaves the next token in token; returns false at the end of the file or on an IOException.
    */
   private static boolean readNextToken()
   {
       try
       {
         do
         {
            t.nextToken();
            if (t.ttype == StreamTokenizer.TT_EOF) return false;
            if (t.sval != null)
            {
               token = t.sval;
               return true;
            }
            if (t.ttype == StreamTokenizer.TT_NUMBER)
               continue;
            token = Double.toString(t.nval);
            return true;
         } while (true);
       }
       catch(IOException e){}
       return false;
   }

   public static IServerModel parse(String fname)
   {
      try
      {
         IServerModel result = null;
         FileInputStream f = new FileInputStream(new File(fname));
         t = new StreamTokenizer(f);
         // The underscore counts as a word character, so a name such as a_b stays one token, and !
         // starts a comment that runs to the end of the line.
         t.wordChars('_', '_');
         t.commentChar('!');
         // The version stays 1.0 unless an INTERLIS keyword is followed by 2.3 or 2.4.
         String interlisversion = "1.0";
         while (readNextToken())
         {
             if (token.compareTo("INTERLIS") == 0)
             {
                readNextToken(); // version
                	if (token.equals("2.3") || token.equals("2.4"))
                		interlisversion = token;
                continue;
             }
             if (token.compareTo("MODEL") == 0)
             {
                readNextToken(); // name
                result = new IServerModel(token);
                continue;
             }
             if (token.compareTo("TOPIC") == 0)
             {
                // A TOPIC that appears before any MODEL makes the file invalid, and null is
                // returned.
                if (result == null) { Log.error("invalid ili file " + fname); f.close(); return null; }
                readNextToken();
                result.addTopic(token);
             }
         }
         f.close();
         if (result != null)
         {
        	result.setINTERLISVersion(interlisversion);
            result.setModelFilePath(fname);
         }
         
         // Null when no MODEL keyword was found.
         return result;
      }
      catch (Exception e)
      {
         Log.error("unable to read ili file " + fname + ": " + e);
         return null;
      }
   }
}
