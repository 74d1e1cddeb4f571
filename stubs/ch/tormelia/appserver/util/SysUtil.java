/** Stand-in for the host application server's SysUtil (not the real one). */
package ch.tormelia.appserver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SysUtil
{
   /** current date and time as "yyyy-MM-dd HH:mm:ss". */
   public static String getDateAndTime()
   {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
   }
}
