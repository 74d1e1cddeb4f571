/**
 * Stand-in for the host application server (not the real one): holds the options file, the
 * directories, the servers and services named in it, the monitor values, and the services and
 * URLs that the module registers for HTTP (served by HttpListener).
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.appserver.util.SysUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class AppServer
{
   private static AppServer instance;

   private Hashtable options = new Hashtable();
   private Hashtable monitor = new Hashtable();
   private HashSet busyServers = new HashSet();
   private static int mailCount = 0;

   Hashtable postServers = new Hashtable();
   Hashtable getServers = new Hashtable();
   Hashtable urls = new Hashtable();

   /**
    * reads the options file; each override "Section.NAME=VALUE" wins over the file. Relative
    * paths in [AppServer] *_DIR and ICS_COMMAND resolve against the options file's directory.
    */
   public AppServer(String optionsFile, String[] overrides) throws IOException
   {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(optionsFile), StandardCharsets.UTF_8));
      try
      {
         Hashtable section = null;
         String line;
         while ((line = in.readLine()) != null)
         {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
               continue;
            if (line.startsWith("[") && line.endsWith("]"))
            {
               String name = line.substring(1, line.length() - 1).trim();
               section = getSection(name);
               continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq < 0)
               continue;
            section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
         }
      }
      finally
      {
         in.close();
      }

      for (int i = 0; overrides != null && i < overrides.length; i++)
      {
         String o = overrides[i];
         int eq = o.indexOf('=');
         int dot = o.indexOf('.');
         if (eq < 0 || dot < 0 || dot > eq)
            throw new IOException("invalid option override " + o + " (Section.NAME=VALUE)");
         getSection(o.substring(0, dot)).put(o.substring(dot + 1, eq), o.substring(eq + 1));
      }

      File base = new File(optionsFile).getAbsoluteFile().getParentFile();
      Hashtable app = getSection("AppServer");
      for (Enumeration e = app.keys(); e.hasMoreElements();)
      {
         String name = (String)e.nextElement();
         if (!name.endsWith("_DIR") && !name.equals("ICS_COMMAND"))
            continue;
         File f = new File((String)app.get(name));
         if (!f.isAbsolute())
            f = new File(base, f.getPath());
         app.put(name, f.toPath().normalize().toString());
      }
      instance = this;
   }

   /** the running host. */
   public static AppServer getInstance()
   {
      return instance;
   }

   private synchronized Hashtable getSection(String name)
   {
      Hashtable section = (Hashtable)options.get(name);
      if (section == null)
      {
         section = new Hashtable();
         options.put(name, section);
      }
      return section;
   }

   // ---------------------------------------------------------------- options

   public String getOption(String section, String name)
   {
      Hashtable s = (Hashtable)options.get(section);
      if (s == null)
         return null;
      return (String)s.get(name);
   }

   public String getOptionNVL(String section, String name, String nvl)
   {
      String value = getOption(section, name);
      return (value == null) ? nvl : value;
   }

   /** section name -> Hashtable of NAME -> VALUE. */
   public Hashtable getOptions()
   {
      return options;
   }

   /** NAME -> VALUE of a section; null when there is no such section. */
   public Hashtable getOptions(String section)
   {
      return (Hashtable)options.get(section);
   }

   public void setOption(String section, String name, String value)
   {
      if (value == null)
         getSection(section).remove(name);
      else
         getSection(section).put(name, value);
   }

   public String getAppliName()
   {
      return getOption("AppServer", "APPLI_NAME");
   }

   public String getSystemDir()
   {
      return getOption("AppServer", "SYSTEM_DIR");
   }

   public String getUserDir()
   {
      return getOption("AppServer", "USER_DIR");
   }

   public String getDataDir()
   {
      return getOption("AppServer", "DATA_DIR");
   }

   public String getRootDir()
   {
      return getOption("AppServer", "ROOT_DIR");
   }

   public String getBinDir()
   {
      return getOption("AppServer", "BIN_DIR");
   }

   public String getTempDir()
   {
      return getOption("AppServer", "TEMP_DIR");
   }

   /** command line of the ICS stand-in. */
   public String getICSCommand()
   {
      return getOption("AppServer", "ICS_COMMAND");
   }

   // ---------------------------------------------------------------- logging, monitor, mail

   /** a Logger writing to the console and to DATA_DIR/logs/serverlogs/<name>.log. */
   public Logger getLogger(String name)
   {
      File dir = new File(getDataDir() + "/logs/serverlogs");
      dir.mkdirs();
      return new Logger(name, dir.getPath() + "/" + name + ".log");
   }

   public void setMonitorValue(String name, String value)
   {
      monitor.put(name, value);
   }

   /**
    * writes a mail (address, subject, body from bodyFile) into MAIL_DIR.
    * @return false when there is no address or the mail cannot be written
    */
   public boolean sendEMail(String to, String cc, String subject, String bodyFile, Vector attachments, String id)
   {
      if (to == null || to.trim().equals(""))
         return false;
      try
      {
         File dir = new File(getOption("AppServer", "MAIL_DIR"));
         dir.mkdirs();
         int count;
         synchronized (AppServer.class)
         {
            count = ++mailCount;
         }
         File mail = new File(dir, "mail_" + System.currentTimeMillis() + "_" + count + "_" + id + ".txt");
         byte[] body = Files.readAllBytes(new File(bodyFile).toPath());
         StringBuilder head = new StringBuilder();
         head.append("Date: ").append(SysUtil.getDateAndTime()).append("\n");
         head.append("To: ").append(to).append("\n");
         if (cc != null)
            head.append("Cc: ").append(cc).append("\n");
         head.append("Subject: ").append(subject).append("\n\n");
         FileOutputStream out = new FileOutputStream(mail);
         try
         {
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
         }
         finally
         {
            out.close();
         }
         return true;
      }
      catch (Exception e)
      {
         System.err.println("sendEMail to " + to + " failed: " + e);
         return false;
      }
   }

   // ---------------------------------------------------------------- servers and services

   /** names (without "Server_") of the servers of a type, sorted. */
   private Vector getServerNames(String type)
   {
      Vector names = new Vector();
      for (Enumeration e = options.keys(); e.hasMoreElements();)
      {
         String section = (String)e.nextElement();
         if (section.startsWith("Server_") && type.equalsIgnoreCase(getOptionNVL(section, "TYPE", "")))
            names.addElement(section.substring("Server_".length()));
      }
      Collections.sort(names);
      return names;
   }

   /** URL of a server of the type (e.g. "geomap"); null when there is none. */
   public String getFreeServer(String type, int size)
   {
      Vector names = getServerNames(type);
      if (names.size() == 0)
         return null;
      return getServerURLByName((String)names.elementAt(0));
   }

   /** name of a free ics server offering the service, busy until revoked; null while none is free. */
   public synchronized String grantFreeServer(String service, long size)
   {
      Vector names = getServerNames("ics");
      for (int i = 0; i < names.size(); i++)
      {
         String name = (String)names.elementAt(i);
         if (busyServers.contains(name))
            continue;
         String[] services = getOptionNVL("Server_" + name, "SERVICES", "").split(",");
         for (int j = 0; j < services.length; j++)
         {
            if (services[j].trim().equalsIgnoreCase(service))
            {
               busyServers.add(name);
               return name;
            }
         }
      }
      return null;
   }

   /** frees a server granted by grantFreeServer. */
   public synchronized void revokeServer(String name, String kind)
   {
      busyServers.remove(name);
   }

   public String getServerURLByName(String name)
   {
      return getOption("Server_" + name, "URL");
   }

   /** the [Service_<service>] section with "name"; null when there is none. */
   public Hashtable getService(String service, String server, long size)
   {
      Hashtable s = getOptions("Service_" + service);
      if (s == null)
         return null;
      Hashtable result = new Hashtable(s);
      result.put("name", service);
      return result;
   }

   /** path as seen by the server at url: the same machine here, so unchanged. */
   public String getMappedPathByURL(String url, String path)
   {
      return path;
   }

   // ---------------------------------------------------------------- HTTP registration

   /** POST requests of the service go to server. */
   public void registerHttpPOSTServer(RequestServer server, String service)
   {
      postServers.put(service, server);
   }

   /** GET requests of the service go to server. */
   public void registerHttpGETServer(RequestServer server, String service)
   {
      getServers.put(service, server);
   }

   /** serves the files of dir under /name/. */
   public void registerUrl(String name, String dir)
   {
      if (dir != null)
         urls.put(name, dir);
   }
}
