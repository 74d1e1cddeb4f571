/*
 * Loads, saves and lists server user accounts, each kept as one serialized ".usr" file in the
 * configured users directory. getUser resolves a login in stages. It splits an optional
 * "admin:user" name and checks the admin's password first. It then picks either the user's local
 * file or an external login script, as the LOAD_USER option directs. Finally it merges in the
 * settings of a base user, if one is named. No state is held between calls: every method reads the
 * files and ConfigDB options afresh.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserDB
{
	
	////////////////////////////////////////////////////////////////////
	
	public static Vector getAllPrivileges()
	{
		// The list holds fixed privilege names plus one "upload_<model name>" entry per model, in
		// ModelDB's order, so its length grows with the number of models.
		Vector privs = new Vector(10);

		privs.addElement("admin");
		privs.addElement("order");
		privs.addElement("client");
		privs.addElement("multi");
		privs.addElement("change_password");
		privs.addElement("info");
		privs.addElement("print");	
		privs.addElement("plot");
		privs.addElement("measure");
		privs.addElement("magnifier");
		Enumeration e = ModelDB.getModels().elements();
		while (e.hasMoreElements())
		{
			IServerModel m = (IServerModel)e.nextElement();
			privs.addElement("upload_" + m.getModelName());
		}		
		privs.addElement("install_model");
		privs.addElement("install_script");
		privs.addElement("install_product");
		privs.addElement("wms");

		return privs;
	}

	////////////////////////////////////////////////////////////////////
	
	private static Vector mixVector(Vector v1, Vector v2)
	{
		// A null side yields the other vector unchanged. Otherwise v2's elements are appended to
		// v1 itself and v1 is returned, with no duplicate removal.
		if (v1 == null) return v2;
		if (v2 == null) return v1;
		Vector v = v1;
		Enumeration e = v2.elements();
		while (e.hasMoreElements())
		{
			v.add(e.nextElement());
		}
		return v;
	}
	
	/**
	 * Keys from h2 are put after h1's, so on a shared key h2's value wins. A null side yields the
	 * other table unchanged.
	 */
	private static Hashtable mixHashtable(Hashtable h1, Hashtable h2)
	{
		if (h1 == null) return h2;
		if (h2 == null) return h1;
		Hashtable h = h1;
		Enumeration e = h2.keys();
		while (e.hasMoreElements())
		{
			String k = (String)e.nextElement();
			h.put(k, h2.get(k));
		}
		return h;
	}

	/**
	 * The base is passed first so its entries come first and the user's own preference values
	 * override the base's on equal keys. The prefix is taken from the base only when the user has
	 * none.
	 */
	private static void mixUser(IServerUser base, IServerUser usr)
	{
		if (usr.getPrefix() == null)
			usr.setPrefix(base.getPrefix());
		usr.setFileFilter(mixHashtable(base.getFileFilter(), usr.getFileFilter()));
		usr.setPrivileges(mixVector(base.getPrivileges(), usr.getPrivileges()));
		usr.setQueries(mixVector(base.getQueries(), usr.getQueries()));
		usr.setViews(mixVector(base.getViews(), usr.getViews()));
		usr.setProducts(mixVector(base.getProducts(), usr.getProducts()));
		usr.setPreferences(mixHashtable(base.getPreferences(), usr.getPreferences()));
	}

	////////////////////////////////////////////////////////////////////
	
	private static String getUserFile(String user_name)
	{
		// Separators and NUL are rejected so the name stays a single file name inside the users
		// directory. The rejection is logged and thrown as a LoginException.
		if (user_name.indexOf('/') != -1 || user_name.indexOf('\\') != -1 || user_name.indexOf('\0') != -1)
		{
			String message = "invalid user " + user_name;
			Log.security(message);
			throw new LoginException(message);
		}
		return ConfigDB.getUsersDir() + "/" + user_name + ".usr";
	}

	private static IServerUser loadLocalUser(String admin_name, String user_name, String password)
	{
		// Outcome rules: a null password always ends in LoginException. A missing file with a
		// password throws. Without an admin, the stored password must equal the given one. With an
		// admin and a password, the stored password is not compared, because loadUser has already
		// verified the admin.
		IServerUser usr = (IServerUser)SerialInputStream.loadObject(getUserFile(user_name));
		if ((usr == null) && (password != null))
		{
			String message = "invalid user " + user_name;
			Log.security(message);
			throw new LoginException(message);
		}
		if (admin_name == null && password != null)
		{
			if (!password.equals(usr.getPassword()))
			{
				String message = "invalid password for user " + user_name;
				Log.security(message);						
				usr = null;		
				throw new LoginException(message);
			}
		}
		else if (password == null)
		{
			String message = "invalid password for user " + user_name;
			Log.security(message);							
			usr = null;		
			throw new LoginException(message);
		}
		return usr;
	}	
	
	////////////////////////////////////////////////////////////////////
	
	private static IServerUser loadUserByScript( String admin_name, String user_name, String password, String script )
	{	
		IServerUser usr = null;
		
		// The script receives the user, admin and password as options, with empty strings for
		// null. check_password is set only in the same no-admin-with-password case where
		// loadLocalUser compares passwords.
		ICS ics = new ICS();
		ics.setOpt("geoshop", "");
		ics.setOpt("script", script);
		ics.setOpt("user", user_name);
		if (ConfigDB.getOptionNVL("LOAD_USER_DEBUG", "OFF").equals("ON"))
			ics.setOpt("log", ConfigDB.getTempDir() + "/loadUserByScript.log");
		if (admin_name != null)
			ics.setOpt("admin_user", admin_name);
		else
			ics.setOpt("admin_user", "");
		if (password != null)
			ics.setOpt("password", password);
		else
			ics.setOpt("password", "");
		if (admin_name == null && password != null)
			ics.setOpt("check_password", "");
		
		// The script writes its result to this temp file: either an IServerUser object or a String
		// error message. The file is deleted on every path before returning or throwing.
		String output = FileUtil.createTempFile() + ".usr";
		ics.setOpt("output", output);
		if (ics.run(false))
		{			
			Object obj = SerialInputStream.loadObject(output);
			if ((obj != null) && (obj instanceof IServerUser))
				usr = (IServerUser)obj;
			else if ((obj != null) && (obj instanceof String))
			{
				Log.security((String)obj);
				FileUtil.deleteFile(output);
				throw new LoginException((String)obj);
			}
			else
				Log.error("error in login script " + script);
		}
		else
		{
			String message = (String)SerialInputStream.loadObject(output);
			if (message != null)
			{
				Log.security(message);		
				FileUtil.deleteFile(output);
				throw new LoginException(message);
			}
			else
				Log.error("error in login script " + script);
		}	
		FileUtil.deleteFile(output);	
		return usr;		
	}
	
	////////////////////////////////////////////////////////////////////
	
	private static IServerUser loadUser(String name, String password)
	{
		IServerUser usr = null;
		
		int index = name.indexOf(":");
		String admin_name = null, user_name;
		// An index of 0, meaning a leading colon, is not treated as a separator. For example,
		// "admin:bob" gives admin "admin" and user "bob".
		if (index > 0)
		{
			admin_name = name.substring(0, index);
			user_name = name.substring(index+1);
// first check if admin_name and password are ok
			IServerUser admin = loadLocalUser(null, admin_name, password);
			if (admin == null)
				return null;
// user needs admin privilege
			if (!admin.hasAdminPrivilege())
			{
				Log.security("user " + admin_name + " has no admin privilege");	
				return null;
			}
		}
		else
			user_name = name;
		
		// LOAD_USER is read as comma-separated (pattern, script) pairs, and the first matching
		// pair wins. A value without a comma, such as "s", becomes "*,s". A trailing unpaired
		// element is ignored because the loop needs index+1 within the array. For example,
		// "unknown_user,a,guest*,b" first tries script a for users with no file, then script b for
		// names matching guest*.
		String load_user = ConfigDB.getOptionNVL("LOAD_USER", "");
		if (!load_user.isEmpty())
		{
			if (load_user.indexOf(',') == -1)
				load_user = "*," + load_user;
			boolean loadedUserByScript = false;
			String load_user_configs[] = load_user.split(",");
			int load_user_configs_index = 0;
			while (load_user_configs_index+1 < load_user_configs.length)
			{
				String pattern = load_user_configs[load_user_configs_index++];
				String script = load_user_configs[load_user_configs_index++];
				// unknown_user applies only when no local file loads for the name.
				// unknown_password applies only when the file exists but its password is null or
				// empty.
				if (pattern.equals("unknown_user"))
				{
					if (SerialInputStream.loadObject(getUserFile(user_name)) == null)
					{
						usr = loadUserByScript(admin_name, user_name, password, script);
						loadedUserByScript = true;
						break;
					}
				}
				else if (pattern.equals("unknown_password"))
				{
					usr = (IServerUser) SerialInputStream.loadObject(getUserFile(user_name));
					if (usr != null && (usr.getPassword() == null || usr.getPassword().equals("")) )
					{
						usr = loadUserByScript(admin_name, user_name, password, script);
						loadedUserByScript = true;
						break;
					}
				}
				else if (StringUtil.matchesWithWildcards(user_name, pattern))
				{
					usr = loadUserByScript(admin_name, user_name, password, script);
					loadedUserByScript = true;
					break;
				}
			}
			
			// When no pair matched, the local file decides. Any usr loaded while testing
			// unknown_password is replaced by this result.
			if (! loadedUserByScript) 
			{
				usr = loadLocalUser(admin_name, user_name, password);
			}
		}
		else
		{
			usr = loadLocalUser(admin_name, user_name, password);
		}
	
		if (usr != null)
		{				
			// The base user's file is loaded directly by name and merged into this freshly loaded
			// object. The merged settings are never written back here.
			String based = usr.getBase();
			if (based != null)
			{
				IServerUser base = (IServerUser)SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + based + ".usr");
				if (base != null)
					mixUser(base, usr);
			}	
		}
		
		return usr;		
	}
	
	////////////////////////////////////////////////////////////////////
	
	private static void saveUser(IServerUser user)
	{
		String based_on = user.getBase();
		if (based_on == null)
		{
			// The user is always written to the file of its own name, whether or not it names a
			// base.
			SerialOutputStream.saveObject(ConfigDB.getUsersDir() + "/" + user.getName() + ".usr", user);
		}
		else
		{
			SerialOutputStream.saveObject(ConfigDB.getUsersDir() + "/" + user.getName() + ".usr", user);
		}
	}
	
	////////////////////////////////////////////////////////////////////
	
	public static void initialize()
	{
		Log.message("initializing UserDB ...");
		Log.incNestLevel();

		// Unless fast boot is configured, every user file is read once at startup, with each file
		// name logged.
		if (!ConfigDB.getFastBoot())
		{
			getUsers(true);
		}		
		
		Log.decNestLevel();
	}
	
	////////////////////////////////////////////////////////////////////
	
	public static boolean createUser(IServerUser user)
	{
		saveUser(user);
		return true;
	}
	
	public static IServerUser createUser(String user, String password)
	{
		IServerUser u = new IServerUser();
		u.setName(user);
		u.setPassword(password);
		u.setPrivilege("client");
		// A new account starts with the client privilege, empty order and search preferences, and
		// a range set to the data extent that DataIndex reports after calcMinMax.
		Hashtable prefs = new Hashtable(10);
		prefs.put("order.name1", "");
		prefs.put("order.name2", "");
		prefs.put("order.adr1",  "");
		prefs.put("order.adr2",  "");
		prefs.put("order.zip",   "");
		prefs.put("order.city",  "");
		prefs.put("order.country", "");
		prefs.put("order.tel",   "");
		prefs.put("order.fax",   "");
		prefs.put("order.email", "");
		prefs.put("order.product","");		
		prefs.put("order.remark","");		
		prefs.put("search.query","");		
		u.setPreferences(prefs);
		DataIndex.calcMinMax();		
		u.setRange(DataIndex.getMinX(), DataIndex.getMinY(), DataIndex.getMaxX(), DataIndex.getMaxY());
		createUser(u);
		return u;
	}
	
	////////////////////////////////////////////////////////////////////
	
	public static boolean updateUser(IServerUser user)
	{
		saveUser(user);
		return true;
	}

	////////////////////////////////////////////////////////////////////
	
	public static boolean deleteUser(String user)
	{
		// Returns true even though nothing checks whether a file existed.
		FileUtil.deleteFile(ConfigDB.getUsersDir() + "/" + user + ".usr");
 		return true;
	}
	
	////////////////////////////////////////////////////////////////////
	
	public static IServerUser getUser(String user, String password)
	{
		// Only a null result falls back to DEFAULT_USER. A LoginException from loadUser propagates
		// to the caller. The default user is loaded with a null password.
		IServerUser u = null;
		u = loadUser(user, password);
		if (u == null)
		{
			String default_user = ConfigDB.getOption("DEFAULT_USER");				
			if (default_user == null)
				return null;
			else
			{	
				u = loadUser(default_user, null);
				if (u == null)
					return null;
				else
				{
					return u;
				}
			}
		}
		return u;
	}
	
	////////////////////////////////////////////////////////////////////
	
	public static IServerUser getUser(String user)
	{
		// The configured admin's stored name and password are used to build an "admin:user" login.
		// This sends the lookup through loadUser's admin path without the caller's password. If
		// the admin file does not load, the result is null.
		IServerUser admin = (IServerUser)SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + ConfigDB.getAdminUser() + ".usr");
		if (admin == null) return null;
		return loadUser(admin.getName() + ":" + user, admin.getPassword());
	}
	
	////////////////////////////////////////////////////////////////////

	public static Vector getUsers(boolean log)
	{
		Vector users = new Vector(50);
		IServerUser u = null;
		File f = new File(ConfigDB.getUsersDir());
		String usr[] = f.list();
		for (int i=0; i<usr.length; i++)
		{
			// Only names whose extension equals "usr" exactly are loaded. Files that fail to load
			// are skipped rather than added as null.
			if (FileUtil.getExtension(usr[i]).compareTo("usr") == 0)
			{		
				if (log)
					Log.message("loading " + usr[i] + " ...");
				u = (IServerUser)SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + usr[i]);
				if (u != null)
					users.add(u);
			}
		}
		return users;
	}

	////////////////////////////////////////////////////////////////////

	public static Vector getUsers()
	{
		return getUsers(false);
	}
	
}
