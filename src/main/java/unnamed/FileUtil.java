/*
 * Static file-system helpers: they pick unused random names in the configured temp directory, read
 * and format file metadata, rename, delete and copy files, split names into base and extension,
 * and read lines byte by byte. The only shared state is the Random r used by the two temp-name
 * methods. Those methods are synchronized on the class, so only one thread draws and tests a name
 * at a time. Copying runs an external command through SysUtil rather than Java streams.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

/**
 * FileUtil implements some file operation utilities used by GeoShop.
 */

public class FileUtil {
   /**
    * Shared by createTempFile and createTempDir. Both are synchronized on the class, so draws from
    * it never interleave.
    */
   static Random r = new Random();
   
   /**
    * Only checks that the name is free at that moment. The file is not created, so another process
    * can still take the name before the caller writes it.
    */
   static public synchronized String createTempFile(){
      while (true){
         long rnum = r.nextLong();
         // Negative draws are discarded, so the name is always a plain run of digits with no minus
         // sign.
         if (rnum < 0){
            continue;
         }
         String temp_file = ConfigDB.getTempDir()+"/"+rnum;
         File f = new File(temp_file);
         if (!f.exists())
            return temp_file;
      }
   }
   
   static public synchronized String createTempDir(){
      while (true){
         long rnum = r.nextLong();
         if (rnum < 0){
            continue;
         }
         String temp_dir = ConfigDB.getTempDir()+"/"+rnum;
         File f = new File(temp_dir);
         // The name counts only if mkdir succeeds. If something created it between the check and
         // mkdir, the loop draws a new number.
         if (!f.exists()){
            if (f.mkdir())
               return temp_dir;
         }
      }
   }
   
   static public Date getDate(String fname){
      File f = new File(fname);
      if (!f.exists()){
         return null;
      }
      return new Date(f.lastModified());
   }
   
   static public String getDateString(String fname){
      Date d=getDate(fname);
      if (d==null)
         return "";
      // Date counts months from 0 and years from 1900, hence the +1 and +1900. Day and month are
      // not zero-padded. A missing file gives "" instead.
      return ""+d.getDate()+"."+(1+d.getMonth())+"."+(1900+d.getYear());
   }
   
   static public long getFileSize(String fname){
      try {
         File f = new File(fname);
         // File.length yields 0 for a missing file, so missing and empty files look the same. The
         // catch turns any exception into 0 as well.
         return f.length();
      } catch (Exception e){
         return 0;
      }
   }


   static public boolean fileExists(String fname){
      File f = new File(fname);
      return f.exists() && f.isFile();
   }
   
   static public boolean directoryExists(String fname){
      File f = new File(fname);
      return f.exists() && f.isDirectory();
   }
   
   static public boolean rename(String input, String output){
      File f1 = new File(input);
      File f2 = new File(output);
      return f1.renameTo(f2);
   }


                              
   /**
    * Replaces output with input, deleting any existing target first because renameTo may refuse to
    * overwrite. A failed rename is retried every second with no limit. The method returns only
    * once a rename has succeeded and the target exists, or at once if the input is missing.
    */
   static public void renameFTP(String input, String output) {
      File f  = new File(input);
      File fr = new File(output);
      if (!f.exists()) {
         Log.error("input " + input + " not found.");
         return;
      }
      // retry until the rename succeeds and the target exists
      while (true) { 
         if (fr.exists()){
            fr.delete();
         }
         if(f.renameTo(fr)){
            if (fr.exists()) {
               return;
            }      
         } else {         
            try {
               Thread.sleep(1000);
            } catch (Exception e){
            }
         } 
      }      
   }
   
   /**
    * A missing path counts as deleted and returns true. A directory is refused and logged;
    * deleteDirectory handles those.
    */
   static public boolean deleteFile(String fname){
      File f = new File(fname);
      if (!f.exists())
         return true;
      if (f.isFile()){
         return f.delete();
      } else {
	 Log.syserr("unable to delete file "+fname);
	 return false;
      }
   }

   
   static public boolean createFile(String fname){
      try {
         // Creates the file, or truncates an existing one to zero length.
         FileOutputStream f = new FileOutputStream(fname);
         f.close();
         return true;
      } catch (Exception e){
         return false;
      }
   }
   
   static public boolean appendLine(String fname, String line){
      try (FileOutputStream o = new FileOutputStream(fname, true)){
         // Appends a CRLF-terminated line encoded with the platform default charset, creating the
         // file if needed.
         o.write((line+"\r\n").getBytes());
         o.flush();
         return true;
      } catch (Exception e){
         return false;
      }
   }
   
   static public boolean createDirectory(String dname){
      File dir = new File(dname);
      return dir.mkdir();
   }
   
   /**
    * Deletes recursively, depth first. Results of the inner deletes are not checked, so any
    * leftover entry surfaces as false from the final dir.delete().
    */
   static public boolean deleteDirectory(String dname){
      File dir = new File(dname);
      if (!dir.exists())
         return true;
      if (!dir.isDirectory()){
         Log.error("unable to delete directory "+dname);
         return false;
      }
      String[] files = dir.list();
      for (int i=0; i<files.length; i++){
         String fname=dname+"/"+files[i];
         File f2 = new File(fname);
         if (f2.isDirectory())
            deleteDirectory(fname);
         else
           deleteFile(fname);
      }
      return dir.delete();
   }
             
   static public boolean copyFile(String input, String output){
      String command = ConfigDB.getCopyCommand();
      /* no copy command configured: use the bundled cp.exe */
      if (command == null)
         command = ConfigDB.getBinDir() + "/cp.exe -p";
      if (!isQuotableArgument(input) || !isQuotableArgument(output)){
         Log.error("unable to copy "+input+" "+output);
         return false;
      }
      // Each path is wrapped in double quotes, e.g. input a b.txt and output c.txt give <command>
      // "a b.txt" "c.txt". Success needs both a successful command and the output existing
      // afterwards.
      command = command+" \""+input+"\" \""+output+"\"";
      Log.debug("copy "+input+" "+output);
      if (SysUtil.execSync(command)){
         File f = new File(output);
         if (f.exists())
            return true;
      }
      Log.error("unable to copy "+input+" "+output);
      Log.error("by command");
      Log.error(command);
      return false;
   }
      
   /* file names are passed in double quotes; quotes and control characters cannot occur in them */
   private static boolean isQuotableArgument(String arg){
      if (arg == null)
         return false;
      // An empty string passes; only a double quote or a character below space rejects the
      // argument.
      for (int i=0; i<arg.length(); i++){
         char c = arg.charAt(i);
         if (c == '"' || c < 0x20)
            return false;
      }
      return true;
   }
      
   /**
    * Strips the directory and the last extension and keeps the case, e.g. "/d/Map.v1.ITF" gives
    * "Map.v1". A name without a dot comes back whole, and ".x" gives "".
    */
   static public String getFileName2(String fname){
      File f = new File(fname);
      String name = f.getName();
      int index = name.lastIndexOf(".");
      if (index < 0)
         return name;
      return name.substring(0, index);
   }
   
   static public String getFileName(String fname){
      // The lower-cased base name is what FormatDB uses to look up formats and to match file
      // filters.
      return getFileName2(fname).toLowerCase();
   }
   
   static public String getExtension(String fname){
      File f = new File(fname);
      String name = f.getName();
      int index = name.lastIndexOf(".");
      if (index < 0)
         return "";
      // Takes the text after the last dot and lower-cases it, e.g. "x/Roads.ITF" gives "itf". With
      // no dot the result is "".
      return name.substring(index+1).toLowerCase();
   }
   
   static public void deleteTempFiles(){
      String tempDir = ConfigDB.getTempDir();
      File temp = new File(tempDir);
      if (!temp.isDirectory()){
         Log.syserr("directory "+tempDir+" does not exist");
         return;
      }
      // Only plain files are removed. deleteFile refuses subdirectories, so they and their
      // contents remain.
      String[] tempfiles = temp.list();
      for (int i=0; i<tempfiles.length; i++){
         deleteFile(tempDir+"/"+tempfiles[i]);
      }      
   }
   
   /**
    * Each byte becomes one char without charset decoding, and a '\r' before '\n' stays in the
    * line. The buffer doubles when full. An unterminated last line is still returned; null comes
    * back at end of stream with nothing read, or on IOException.
    */
   static public String readln(FileInputStream f){
      try {
         char buffer[]=new char[100000];
         int ch=0;
         int i=0;

         while (true){
            ch=f.read();
            if (ch<0){
               if (i>0)
                  return new String(buffer, 0, i);
               return null;
            }
            if (ch=='\n')
               return new String(buffer, 0, i);
            if (i==buffer.length)
               buffer=java.util.Arrays.copyOf(buffer, 2*i);
            buffer[i++]=(char)ch;
         }      
      } catch (IOException e){
         return null;
      }
   }
   
   static public boolean isHTMLFile(String fname){
      boolean status=false;
      // Any name containing ".htm" in any case, such as ".HTML", is accepted without opening the
      // file. Otherwise the lines are scanned for "<html>".
      if (fname.toLowerCase().indexOf(".htm") >= 0){
         status=true;
      }
      if (!status){
         // check lines of file 
         FileInputStream fi = TextFile.open(fname);
         if (fi != null){
            while (true){
               String line=TextFile.readln(fi);
               if (line == null)
                  break;
               if (line.toLowerCase().indexOf("<html>") >= 0){
                  status=true;
                  break;
               }
            }            
         }
         TextFile.close(fi);
      }
      return status;
   }
}
