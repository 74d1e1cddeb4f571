/*
 * Runs a GeoShop ICS script as an external command. Callers add name/value options; run then
 * appends the string-valued ConfigDB options and the standard directories. It writes everything to
 * a temporary .opt file, runs the ICS command with -opt pointing at that file, and deletes the
 * file afterwards.
 */
package unnamed;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * class for executing GeoShop scripts with ICS.
 */
public class ICS
{
   /**
    * Holds names and values alternately, each name followed by its value; saveOptions reads them
    * back two at a time and relies on this pairing.
    */
   private Vector options = new Vector(20);
   private String optfile;

   /** sets one parameter for a script. A script parameter
     * named geoshop_test=astring or geoshop_flag must be passed like:
     * <pre>
     *    setOpt("geoshop_test", "astring")
     *    setOpt("geoshop_flag", "")   // Flag without value
     * </pre>
     * @param name name of parameter
     * @param value value of parameter
     */
   public void setOpt(String name, String value)
   {
      options.add(name);
      options.add(value);
   }

   /**
    * Copies only the entries whose value's class name contains STRING; for example, an Integer
    * value is skipped.
    */
   public void setOpts(Hashtable options)
   {
       Enumeration e = options.keys();
       while (e.hasMoreElements())
       {
          String name = (String) e.nextElement();
          // check type
          String type = options.get(name).getClass().getName().toUpperCase();
          if (type.indexOf("STRING") < 0)
             continue;
          String value = (String) options.get(name);
          setOpt(name, value);
       }
   }

   /**
    * Writes each pair as a name, a space and the value, ending with CRLF, so a flag with an empty
    * value becomes the name followed by a space. Errors are only logged.
    */
   private void saveOptions()
   {
      try
      {
         optfile = FileUtil.createTempFile()+".opt";
         FileOutputStream out = new FileOutputStream(optfile);
         Enumeration e = options.elements();
         while (e.hasMoreElements())
         {
            String name  = (String) e.nextElement();
            String value = (String) e.nextElement();
            out.write(( name+" "+value+"\r\n").getBytes());
         }
         out.close();
      }
      catch(Exception e)
       {
          Log.error("error in saveOptions()", e);
       }
   }

   private String buildCommand()
   {
      saveOptions();
      return GeoShopServer.app.getICSCommand()+" -opt "+optfile;
   }
   
   /**
    * runs script.
    * @return true, if the script was executed without an error
    */  
   public boolean run(boolean log)
   {
      if (options == null)
         return false;

      // Options are appended to the list, so each call to run adds these entries again. The script
      // reports success with 3501, the code that is also passed to execSync.
      setOpts(ConfigDB.getOptions());
      setOpt("geoshop", "");
      setOpt("user_dir", ConfigDB.getUserDir());
      setOpt("data_dir", ConfigDB.getDataDir());
      setOpt("pool_dir", ConfigDB.getPoolDir());
      setOpt("silent", "");
      setOpt("success", "3501");

      // execute the script ...
      boolean status = SysUtil.execSync(buildCommand(), 3501, log);
      // The option file is deleted whatever the outcome of the script.
      FileUtil.deleteFile(optfile);

      return status;
   }
   
   /**
    * runs script.
    * @return true, if the script was executed without an error
    */  
   public boolean run()
   {
      return run(true);
   }
}
