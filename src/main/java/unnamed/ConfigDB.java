/*
 * Resolves the server's settings from the "GeoShopServer" option section of GeoShopServer.app into
 * URLs, directory paths, ports, flags and numbers, substituting built-in defaults when an option
 * is absent. Most directory getters append a fixed subfolder to getDataDir or getUserDir, so
 * moving those roots moves most derived paths. Some getters chain: getHostURL combines getHost
 * with getSslPort or getHTTPPort, and getImageDirWin defers to getTempDir in read-only mode. Each
 * getter asks GeoShopServer.app again on every call, and the class keeps no state beyond the inch
 * constant.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerOrder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class ConfigDB 
{
	/**
	 * Metres per inch; getPixelSize divides it by the DPI setting to get a pixel's size in metres.
	 */
	private static double inch = 0.0254;
	
	
	/**
	 * Empty body, so calling it sets nothing up.
	 */
	public static void initialize() {}

	public static String getOption(String option)
	{
		// Callers below treat a null result as unset and substitute their own default.
		return GeoShopServer.app.getOption("GeoShopServer",option);
	}
	
	public static String getOptionNVL(String option, String nvl)
	{
		return GeoShopServer.app.getOptionNVL("GeoShopServer",option, nvl);
	}	

	public static Hashtable getOptions()
	{
		return GeoShopServer.app.getOptions("GeoShopServer");
	}

	public static void setOption(String option, String value)
	{
		GeoShopServer.app.setOption("GeoShopServer", option, value);
	}
	
	public static String getHostURL()
	{
		String url = getOption("HOST_URL");
		if (url != null) return url;
		
		if (getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON") ) {
			return "https://"+getHost()+":"+getSslPort();
		}
		else {
			return "http://"+getHost()+":"+getHTTPPort();
		}
	}

	/**
	 * Uses the same scheme and port choice as getHostURL but always names localhost and ignores
	 * HOST_URL.
	 */
	public static String getLocalURL()
	{
		if (getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON") ) {
			return "https://localhost:" + getSslPort();
		}
		else {
			return "http://localhost:"+getHTTPPort();
		}
	}

	/**
	 * Order of preference: the HOST option, then the machine's own host name, then the literal
	 * "localhost" when name lookup throws.
	 */
	public static String getHost()
	{
		String host = getOption("HOST");
		if (host != null) return host;

		// fall back to the local host name
		try
		{
			host=InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) { host = "localhost"; }
		
		return host;
	}

	public static String getSystemDir()
	{
		return GeoShopServer.app.getSystemDir();
	}

	public static String getUserDir()
	{
		return GeoShopServer.app.getUserDir();
	}

	public static String getDataDir()
	{
		return GeoShopServer.app.getDataDir();
	}

	public static String getDbaDir()
	{
		return GeoShopServer.app.getDataDir() + "/dba";
	}

	public static String getPoolDir()
	{
		String pool_dir =getOption("POOL_DIR"); 
		if (pool_dir==null) { pool_dir = GeoShopServer.app.getDataDir() + "/pool"; }
		return pool_dir;
	}

	public static String getRootDir()
	{
		return GeoShopServer.app.getRootDir();
	}
	
	public static String getServiceDir()
	{
		String service_dir = getOption("SERVICE_DIR");
		
		if (service_dir == null) {
			service_dir = getUserDir() + "/services";
		}
		
		return service_dir;
	}

	public static String getAdminUser()
	{
		String admin_user = getOption("ADMIN_USER");
		
		if (admin_user == null) {
			admin_user = "Administrator";
		}
		return admin_user;
	}

	public static String getTimerDir()
	{
		return getUserDir() + "/timers";
	}

	public static String getGeoShopLog()
	{
		String logfile = getOption("GEOSHOP_LOG");
		// With no GEOSHOP_LOG, the log sits in the serverlogs folder that getServerLogDir also
		// returns.
		if (logfile == null) return getDataDir() + "/logs/serverlogs/appserver.log";
		
		return logfile;
	}	

	
	public static String getBinDir()
	{
		return GeoShopServer.app.getBinDir();
	}

	public static String getServerName()
	{
		return getOption("SERVER_NAME");
	}
	
	/**
	 * Trimmed but case-sensitive, so "on" reads as false; an unset option is also false.
	 */
	public static boolean readOnly()
	{
		String value = getOption("READ_ONLY");
		if (value == null) return false;
		
		return value.trim().equals("ON");
	}

	public static boolean cacheViews()
	{
		String value = getOptionNVL("CACHE_VIEWS","OFF");
		
		return value.trim().equals("ON");
	}
	
	public static String getAppliName()
	{
		return GeoShopServer.app.getAppliName();
	}
	
	public static boolean getFastBoot()
	{
		String value = getOption("FAST_BOOT");
		if (value == null) return false;
		
		return value.trim().equals("ON");
	}

	/**
	 * A null user and the user "Administrator" share the upload root; any other user gets a
	 * subfolder. Example: UPLOAD_DIR unset, data dir /d, user bob gives /d/upload/bob. The name
	 * match is case-sensitive.
	 */
	public static String getUploadDir(String user)
	{
		String dir = getOption("UPLOAD_DIR");
		if (dir ==null) dir = getDataDir() + "/upload";
		if (user==null) return dir;
		if (user.equals("Administrator")) return dir;

		return dir + "/" + user;
	}	
	
	public static String getDownloadDirWin()
	{
		String dir = getOption("DOWNLOAD_DIR_WIN");
		if (dir ==null) dir = getDataDir() + "/download";

		return dir;
	}

	/**
	 * With DOWNLOAD_DIR_HTTP unset, the base is the order's own server when both the order and its
	 * server are non-null, else getHostURL.
	 */
	public static String getDownloadDirHTTP(IServerOrder order)
	{
	 	String dir = getOption("DOWNLOAD_DIR_HTTP");
		if (dir ==null)
		{
			if (order!=null && order.getServer()!=null) dir = order.getServer()+"/download";
			else dir = getHostURL()+"/download";		

		}

		return dir;
	}
	
	/**
	 * Read-only mode sends images to the temp directory whatever IMAGE_DIR_WIN says.
	 */
	public static String getImageDirWin()
	{
		if (readOnly()) return getTempDir();
		
		String dir = getOption("IMAGE_DIR_WIN");
		if (dir ==null) return getDataDir() + "/images";

		return dir;
	}

	public static String getImageDirHTTP()
	{
		String dir = getOption("IMAGE_DIR_HTTP");
		if (dir ==null) return "/images";

		return dir;
	}

	public static String getWebRoot()
	{
		String root = getOption("WEB_ROOT");
		if (root == null) 
		{
			return getUserDir() + "/www";
		}
		return root;
	}	

	public static String getTempDir()
	{
		return GeoShopServer.app.getTempDir();
	}	

	public static String getMetaDir()
	{
		String dir = getOption("META_DIR");
		if (dir == null) return getDataDir() + "/meta";
		return dir;
	}	

	/**
	 * JDBC_SOURCE takes precedence over ODBC_SOURCE, and both have %data_dir% replaced by the data
	 * directory. Example: ODBC_SOURCE=%data_dir%/db with data dir /d gives jdbc:odbc:/d/db. When
	 * neither is set the result is null.
	 */
	public static String getJdbcSource()
	{
		String source = getOption("JDBC_SOURCE");
		if (source!=null) 
		{
			source = source.replace("%data_dir%", getDataDir());
			return source;
		}

		
		source = getOption("ODBC_SOURCE");
		if (source!=null) 
		{
			source = source.replace("%data_dir%", getDataDir());
			return "jdbc:odbc:"+source;		
		}
		
		return source;
	}

	/**
	 * Falls back to ODBC_USER and then to an empty string, so the result is never null;
	 * getJdbcPassword follows the same order.
	 */
	public static String getJdbcUser()
	{
		String user = getOption("JDBC_USER");
		if (user != null) return user;
		
		return getOptionNVL("ODBC_USER","");
	}
	
	public static String getJdbcPassword()
	{
		String password = getOption("JDBC_PASSWORD");
		if (password != null) return password;
		
		return getOptionNVL("ODBC_PASSWORD","");
	}
	
	public static String getLayersDir()
	{
		return getDataDir() + "/layers";
	}

	public static String getTemplateDir()
	{
		return getUserDir() + "/template";
	}

	public static String getJobDir()
	{
		return getDataDir() + "/jobs";
	}

	public static String getOrderDir()
	{
		return getDataDir() + "/orders";
	}	

	public static String getModelDir()
	{
		return getUserDir() + "/models";
	}

	public static String getModel22Dir()
	{
		// The suffix is appended without a separator, e.g. .../models22.
		return getModelDir() + "22";
	}
	
	public static String getModel23Dir()
	{
		return getModelDir() + "23";
	}

	public static String getModel24Dir()
	{
		return getModelDir() + "24";
	}

	public static String getJobLogDir()
	{
		return getDataDir() + "/logs/joblogs";
	}

	public static String getServerLogDir()
	{
		return getDataDir() + "/logs/serverlogs";
	}

	public static String getUsersDir()
	{
		return getUserDir() + "/users";
	}
	public static String getLicenseDir()
	{
		return getUserDir() + "/license";
	}
	public static String getOptionsDir()
	{
		return getUserDir() + "/options";
	}
	public static String getFormatDir()
	{
		return getUserDir() + "/formats";
	}
	public static String getProductDir()
	{
		return getUserDir() + "/products";
	}
	public static String getViewsDir()
	{
		return getUserDir() + "/views";
	}
	public static String getQueryDir()
	{
		return getDataDir() + "/query";
	}
	
	/**
	 * The value "OFF" is treated the same as an unset option and yields null.
	 */
	public static String getDefaultView()
	{
		String view = getOption("DEFAULT_VIEW");
		if (view == null) return null;
		if (view.equals("OFF")) return null;
		return view;
	}

	/**
	 * DATAINFO_IN_ZIP is checked before DATA_INFO; when both are unset the result is "OFF".
	 */
	public static String getDataInfo()
	{
		String data = getOption("DATAINFO_IN_ZIP");
		if (data == null) data = getOption("DATA_INFO");
		if (data == null) return "OFF"; 
		return data;
	}

	/**
	 * Only the exact values "UPLOAD" and "DATE" pass through; any other value falls back to
	 * "UPLOAD".
	 */
	public static String getDataInfoDate()
	{
		String vdefault="UPLOAD";
		String date = getOption("DATAINFO_DATE");
		if (date == null) return vdefault;
		if (date.equals("UPLOAD") || date.equals("DATE")) return date;
		return vdefault; 
	}
	
	public static String getDebug()
	{
		String debug = getOption("DEBUG");
		if (debug == null) return "OFF"; 
		return debug;
	}
	
	/**
	 * Reads HTTP_PORT, then PORT, and defaults to 3501; an unparsable value is logged and also
	 * gives 3501.
	 */
	public static int getHTTPPort()
	{
		String ports = getOption("HTTP_PORT");
		if (ports == null) {
			ports = getOption("PORT");
		}
		if (ports == null) return 3501;
		
		try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
        	Log.syserr("invalid port "+ports);
    		return 3501;
        }
	}

	/**
	 * -1 stands for "no SSL port", both when unset and when unparsable.
	 */
	public static int getSslPort()
	{
		String ports = getOption("SSL_PORT");
		if (ports == null) return -1; 
		
		try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
        	Log.syserr("invalid port "+ports);
    		return -1;
        }
	}

	/**
	 * An unset ADMIN_PORT falls back to the SSL port, but an unparsable one gives -1 rather than
	 * the SSL port.
	 */
	public static int getAdminPort()
	{
		String ports = getOption("ADMIN_PORT");
		if (ports == null) return getSslPort(); 
		
		try {
            return Integer.parseInt(ports);
        } catch (NumberFormatException e) {
        	Log.syserr("invalid port "+ports);
    		return -1;
        }
	}

	
	public static double getMoveFactor()
	{
		String move = getOption("MOVE_FACTOR");
		if (move == null) return 1.0; 
		
		try {
            return Double.parseDouble(move);
        } catch (NumberFormatException e) {
        	Log.syserr("invalid MOVE_FACTOR "+move);
    		return 1.0;
        }
	}
	
	/**
	 * Unlike the port getters, there is no catch here, so a non-numeric value throws
	 * NumberFormatException to the caller; getViewDBInterval behaves the same.
	 */
	public static int getLoaderInterval() {
		String value = getOptionNVL("LOADER_INTERVAL","1");
		return Integer.parseInt(value);
	}

	public static int getViewDBInterval() {
		String value = getOptionNVL("VIEWDB_INTERVAL","1800");

		return Integer.parseInt(value);
	}
	
	public static double getZoomFactor()
	{
		String zoom = getOption("ZOOM_FACTOR");
		if (zoom == null) return 2.0; 
		
		try {
            return Double.parseDouble(zoom);
        } catch (NumberFormatException e) {
        	Log.syserr("invalid ZOOM_FACTOR "+zoom);
    		return 2.0;
        }
	}
	

	/**
	 * Defaults to 3600; a non-numeric USER_TIMEOUT throws from Long.parseLong.
	 */
	public static long getUserTimeout() 
	{
		String ts = getOption("USER_TIMEOUT");
		long timeout = 3600;
		if (ts!=null) timeout=Long.parseLong(ts);
		
		return timeout; 
	}
	
	
	/**
	 * COPY_COMMAND is taken relative to the bin directory; null means no command is configured.
	 */
	public static String getCopyCommand() 
	{
		String command = getOption("COPY_COMMAND");
		if (command!=null)
		{
			return getBinDir() + "/" + command;
		}
		
		return null; 
	}
	
	/**
	 * Looks in the full options table, not the "GeoShopServer" section, for a nested table keyed
	 * "DataServer_" plus the name. It then adds NAME to a shallow copy, so the stored table is
	 * left unchanged.
	 */
	public static Hashtable getDataServer(String name)
	{
		Hashtable opts = GeoShopServer.app.getOptions();

		Hashtable ds = (Hashtable) opts.get("DataServer_"+ name);
		if (ds!=null)
		{
			ds = new Hashtable(ds);
			ds.put("NAME",name);
		}
		
		return ds;
	}

	/**
	 * Only the exact, untrimmed "ON" enables logging.
	 */
	public static boolean logImageRequests()
	{
		String log = getOptionNVL("LOG_IMAGE_REQUESTS","OFF");
		 
		if (log.equals("ON")) return true;
		
		return false;
	}

	/**
	 * Example: DPI unset gives 0.0254 / 96, about 0.000265 m per pixel. A DPI that is not an
	 * integer throws NumberFormatException.
	 */
	public static double getPixelSize()
	{
		String dpi = getOption("DPI");
		if (dpi == null) dpi = "96";
		
		return inch/Integer.parseInt(dpi);
	}
	
	/**
	 * Looks up the "TopicMap" section under the key "model,topic" and returns the topic unchanged
	 * when there is no mapping.
	 */
	public static String getTopic(String model, String topic)
	{
		String t = GeoShopServer.app.getOption("TopicMap",model + "," + topic);

		if (t!=null) return t;
		
		return topic;
	}

	public static boolean logLogin() {
		String value = getOption("LOG_LOGIN");
		if (value == null) return false;
		
		return value.trim().equals("ON");
	}

	/**
	 * Example: model "Units" becomes ",units," and matches the built-in list, while "Unit" does
	 * not. The match ignores case, and the trailing comma added to the option closes its last
	 * name.
	 */
	public static boolean isLoaderModelFiltered(String model) {
		
		// additional models can be excluded with LOADER_MODEL_EXCLUDE_FILTER (comma separated)
		// names are wrapped in commas so that only whole model names match
		String modelFilter = "," + model+","; 
		String loaderModelFilter = ","+"INTERLIS,INTERLIS_ext,Units,Time,CoordSys,AbstractSymbology,StandardSymbology,Math,Text,";
		String loaderModelFilterOption = getOption("LOADER_MODEL_EXCLUDE_FILTER"); 

		if (loaderModelFilterOption!=null) {
			loaderModelFilter += loaderModelFilterOption + ","; 
		}
		
		if (loaderModelFilter.toLowerCase().contains(modelFilter.toLowerCase())) {
			return true;
		} 		
		return false;
	}

	/**
	 * LOADER_MODEL_EXPAND must be a nested table of model name to replacement name; a missing
	 * table or key returns the model unchanged.
	 */
	public static String getLoaderModelExpanded(String model)
	{
		Hashtable opts = getOptions();

		Hashtable me = (Hashtable) opts.get("LOADER_MODEL_EXPAND");
		if (me == null) return model;
		if (!me.containsKey(model)) return model;
		return (String) me.get(model);
	}

	
	/**
	 * When the template text is null, a built-in subject is used; otherwise each %orderno% is
	 * replaced by the order number.
	 */
	public static String getConfirmationSubject(long orderno)
	{
		String subject =  TextFile.getStringFromFile(getTemplateDir() + "/confirm_subject.txt");
		if (subject == null)
		{
			 return getAppliName()+": order "+orderno+", confirmation";
		}
		return subject.replace("%orderno%",orderno+"");
	}

	
	/**
	 * Same substitution as the confirmation subject, using the deliver_subject.txt template.
	 */
	public static String getDeliverySubject(long orderno)
	{
		String subject =  TextFile.getStringFromFile(getTemplateDir() + "/deliver_subject.txt");
		if (subject == null)
		{
			 return getAppliName()+": order "+orderno+", delivery";
		}
		return subject.replace("%orderno%",orderno+"");
	}
}
