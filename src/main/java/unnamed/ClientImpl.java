/*
 * Handles one client request of a geographic data shop. execute copies the request's arguments and
 * environment into fields, looks up and refreshes the session by its id, and dispatches on the
 * numeric request id to one handler method. Each handler reads positional arguments from the
 * shared arguments vector and works with the session user and the product, query, view, order and
 * job databases. It leaves its answer in the results field, which execute passes back to the
 * request. Failures go through the request's error code and message instead. Request id 0
 * (connect) creates the session that every other handler relies on.
 */
package unnamed;

import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.geomap.vector.VectorSession;
import ch.tormelia.util.Base64Codec;
import ch.tormelia.util.CgiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Per-request state lives in the fields below, so every handler only works after execute, or
 * connect for id 0, has filled them.
 */
public class ClientImpl {
    /**
     * Error codes passed to Request.setError. Codes 1000 to 1006 belong to this handler. Generic
     * failures use the literal codes 3 (unknown function) and 4 (server or rendering failure)
     * instead.
     */
    public static final int INVALID_USER_PASSWORD = 1000;
    public static final int INSUFFICIENT_PRIVILEGE = 1001;
    public static final int NO_ACTIVE_SESSION = 1002;
    public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;
    public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;
    public static final int INVALID_USER = 1005;
    public static final int INTERNAL_ERROR = 1006;

    private Request r;
    private Session s;
    /**
     * Positional call arguments of the current request. Handlers cast elements by index, so a
     * wrong type throws ClassCastException, and too few elements throw
     * ArrayIndexOutOfBoundsException from Vector.elementAt.
     */
    private Vector arguments;
    /**
     * Answer built by the handler and handed to the request by execute after the switch. execute
     * never clears it, so each handler assigns a fresh vector when it has something to return.
     */
    private Vector results;
    /**
     * Request environment holding header-like entries. connect reads Authorization, Cookie and
     * Remote-Host from it, and disconnect reads Remote-Host for its log line.
     */
    private Hashtable env;

    // dispatch request...
    public void execute(Request r) {
        // Fields are set before dispatch because the handlers take no parameters (except connect)
        // and read the request, arguments and environment from these fields.
        this.r = r;
        arguments = r.getArguments();
        env = r.getEnv();
        int reqid = r.getRequestId();
        long sessionid = r.getSessionId();

        // verify session id...
        s = Session.getSession(sessionid);
        // Only request id 0 may arrive without a session, since it is the call that creates one.
        // Any other id with an unknown session id fails here with NO_ACTIVE_SESSION. When a
        // session exists, touch is called on it before any handler runs.
        if (s == null && reqid != 0) {
            r.setError(NO_ACTIVE_SESSION, "no active session");
            return;
        } else if (s != null) {
            s.touch();
        }

        // Ids 2 to 5 and 7 have no case and fall into the default like any unknown id. Only the
        // default path returns without passing results to the request.
        switch (reqid) {
            case 0: // connect(user,password,client,language) -> sessionid
                connect(r);
                break;
            case 1: // disconnect(preferences)
                disconnect();
                break;
            case 6: // sendOrder(order) -> ordernumber
                sendOrder();
                break;
            case 8: // getImage(selection,width,height[,scale])
                getImage();
                break;
            case 9: // executeQuery(query,properties)
                executeQuery();
                break;
            case 10: // calculatePrice(order) -> price_calculation
                calculatePrice();
                break;
            case 11: // getFirstLink(selection, x,y,class) -> link
                getFirstLink();
                break;
            case 12: // changePassword(password)
                changePassword();
                break;
            case 13: // productExecute(product, minx, miny, maxx, maxy, params, files)
                executeProduct();
                break;
            case 14: // getEvents(models,from,to) -> vector of events
                getEvents();
                break;
            case 15: // searchDataset(category,subcategory,keyword)
                searchDataset();
                break;
            case 16: // executeOrder(order) -> url, ordernumber
                executeOrder();
                break;
            case 17: // getAllLinks(selection, x,y ) -> vector of url
                getAllLinks();
                break;
            case 18: // upload(filename, file_content)
                upload();
                break;
            case 19: // cancelProtalOrder(portalorderno)
                cancelPortalOrder();
                break;
            case 20:
                getOrder();
                break;
            case 21:
                getQueries();
                break;
            default: // unknown function
                r.setError(3, "unknown or depricated function");
                return;
        }
        // Reached for every mapped id, including handlers that returned early after calling
        // setError.
        r.setResults(results);
    }


    // get icons
    private Hashtable loadIcons() {
        // Looks in the user directory first. It falls back to the system directory only when
        // File.list returns null, which happens when the directory is missing or cannot be listed.
        // An existing but empty user directory therefore gives an empty table rather than the
        // system icons.
        String dir = ConfigDB.getUserDir() + "/www/icons";
        String[] icons = new File(dir).list();
        if (icons == null) {
            dir = ConfigDB.getSystemDir() + "/www/icons";
            icons = new File(dir).list();
        }
        // With neither directory listable the method returns null, and connect adds that null as
        // the icons element.
        if (icons == null) {
            return null;
        }

        Hashtable result = new Hashtable(icons.length);
        int index;
        int length;
        int len;
        byte[] buffer;
        String icon;
        // Only names ending in .gif (case-insensitive) are read. Keys are the lowercased file
        // names, so two files whose names differ only in case share one key and the later one read
        // wins.
        for (int i = 0; i < icons.length; i++) {
            if (icons[i].toLowerCase().endsWith(".gif")) {
                icon = dir + "/" + icons[i];
                try (FileInputStream in = new FileInputStream(icon)) {
                    // The buffer is sized from the file size first. The loop keeps reading until
                    // that many bytes have arrived, because a single read may return fewer. An
                    // early end of stream (read returning -1) becomes an IOException.
                    length = (int) FileUtil.getFileSize(icon);
                    buffer = new byte[length];
                    index = 0;
                    while (length > 0) {
                        len = in.read(buffer, index, length);
                        if (len < 0) {
                            throw new IOException("unexpected end of file " + icon);
                        }
                        index += len;
                        length -= len;
                    }
                    result.put(icons[i].toLowerCase(), buffer);
                    buffer = null;
                } catch (IOException ex) {
                    // A failing icon is logged and skipped, and the remaining icons are still
                    // loaded into the table.
                    Log.error("unable to read icon " + icon, ex);
                }
            }
        }
        return result;
    }

    /**
     * Reads the client string stored in the session by connect. It needs an existing session with
     * a client set, otherwise getClient's result is dereferenced as null.
     */
    private boolean isCellphoneClient() {
        String client = s.getClient();
        return client.equals("clienta") || client.equals("clienti");
    }

    private boolean isHTMLClient() {
        String client = s.getClient();
        return client.equals("client5");
    }

    /**
     * Filter the product params by the settings the user is allowed to.
     *
     * The user preferences "product.&lt;name&gt;.params.*" list the option values which are allowed.
     * Options of type choice or choice2 in the product params are reduced to these values.
     *
     * @param product the product
     * @param user    the user
     */
    private void mixProductSettings(IServerUser user, IServerProduct product) {
        // Walks every preference key. For a product named test, only keys starting with
        // product.test.params. pass the two prefix checks, and all other keys are skipped.
        Enumeration userPreferences = user.getPreferences().keys();
        Hashtable userPrefs = user.getPreferences();
        Hashtable productParams = product.getParams();

        while (userPreferences.hasMoreElements()) {
            String key = (String) userPreferences.nextElement();
            String searchKey = "product.";
            if (!key.startsWith(searchKey)) continue;

            // Strip the prefix, e.g. product.test.params.abc.abc to abc.abc
            searchKey += product.getName() + ".params.";
            if (!key.startsWith(searchKey)) continue;

            // Removes the product prefix and splits the rest on dots into a path. Example:
            // product.test.params.format.type becomes format.type, which gives the segments
            // [format, type].
            String settingKey = key.replaceFirst(searchKey, "");
            String[] settings = settingKey.split("\\.");

            // Get object of the product params
            Object obj = productParams;
            // All segments except the last walk nested Hashtables inside the product params. If a
            // segment is missing or is not a Hashtable, the preference is ignored. Example:
            // [format, type] reads params.get("format") and then looks up type inside it.
            for (int i = 0; i < settings.length-1; i++) {
                Object object = ((Hashtable) obj).get(settings[i]);
                if(object != null && object instanceof Hashtable){
                    obj = object;
                } else {
                    obj = null;
                    break;
                }
            }
            if (obj == null) continue;

            Object settingObj = ((Hashtable) obj).get(settings[settings.length-1]);

            // Get object of the user preferences
            Object settingUserObj = userPrefs.get(key);

            // Filtering applies only when both the product option and the preference value are
            // plain Strings. Any other combination is left untouched.
            if(!(settingObj instanceof String && settingUserObj instanceof String)) continue;

            // Filter here
            String settingProduct = (String) settingObj;
            String settingUser = (String) settingUserObj;
            // A product option reads type,name,value,value,... and the preference is a comma list
            // of allowed values. Options with fewer than three parts have no values to filter and
            // are skipped.
            String[] settingProductSplit = settingProduct.split(",");
            List<String> settingUserSplit = Arrays.asList(settingUser.split(","));

            if(settingProductSplit.length < 3) continue;

            String optionType = settingProductSplit[0];
            String optionName = settingProductSplit[1];

            // For choice, every value from index 2 onward is kept when it appears exactly in the
            // allowed list, and blank entries are always kept. Example: choice,Format,dxf,shp,tif
            // with preference shp,tif keeps shp and tif.
            if(optionType.equals("choice")){
                List<String> filteredProductOption = new ArrayList<String>();
                // The rebuilt list starts with type and name. It is written back under the last
                // path segment into the Hashtable reached from product.getParams().
                // Arrays.toString joins the parts with a comma and a space and the brackets are
                // removed, so the example is stored as "choice, Format, shp, tif".
                filteredProductOption.add(optionType);
                filteredProductOption.add(optionName);

                for (int i = 2; i < settingProductSplit.length; i++) {
                    String name = settingProductSplit[i];

                    if (name.trim().equals("")) {
                        filteredProductOption.add(name);
                        continue;
                    }

                    if (settingUserSplit.contains(name))
                        filteredProductOption.add(name);
                }

                ((Hashtable) obj).put(settings[settings.length-1], Arrays.toString(filteredProductOption.toArray()).replaceAll("[\\[\\]]", ""));
            } else if(optionType.equals("choice2")){
                List<String> filteredProductOption = new ArrayList<String>();
                filteredProductOption.add(optionType);
                filteredProductOption.add(optionName);

                // choice2 options hold name,value pairs, so the loop steps by two and keeps or
                // drops each pair by its name. A trailing name without a value gets an empty
                // value. Example: choice2,Size,a4,A4,a3,A3 with preference a3 keeps only the pair
                // a3,A3.
                for (int i = 2; i < settingProductSplit.length; i += 2) {
                    String name = settingProductSplit[i];
                    String value = i + 1 < settingProductSplit.length ? settingProductSplit[i + 1] : "";

                    if (name.trim().equals("")) {
                        filteredProductOption.add(name);
                        filteredProductOption.add(value);
                        continue;
                    }

                    if (settingUserSplit.contains(name)){
                        filteredProductOption.add(name);
                        filteredProductOption.add(value);
                    }
                }

                ((Hashtable) obj).put(settings[settings.length-1], Arrays.toString(filteredProductOption.toArray()).replaceAll("[\\[\\]]", ""));
            } else {
                continue;
            }
        }
    }

    /**
     * GeoShop client login function.
     */
    public void connect(Request r) {
        String user = null;
        String password = null;
        // An Authorization entry in the environment takes precedence. Only the Basic scheme is
        // accepted, and any other scheme fails with INVALID_USER_PASSWORD.
        String auth = (String) r.getEnv().get("Authorization");

        if (auth != null) {
            // try browser authentification, i.e. "Authorization" HTTP header present
            if (!auth.startsWith("Basic ")) {
                r.setError(INVALID_USER_PASSWORD, "HTTP-Authentification: unsupported authorization method");
                return;
            }
            // The decoded text must contain a colon, and the split happens at the last one. A user
            // name may therefore contain colons but a password may not. Example: a:b:c gives user
            // a:b and password c.
            String decode = Base64Codec.decode(auth.substring(6));
            int index = decode.indexOf(":");
            if (index < 0) {
                r.setError(INVALID_USER_PASSWORD, "HTTP-Authentification: invalid user:password format");
                return;
            }
            user = decode.substring(0, decode.lastIndexOf(":"));
            password = decode.substring(decode.lastIndexOf(":") + 1);
        } else {
            // try server autentification, i.e. get user/password from call arguments
            user = (String) arguments.elementAt(0);
            password = (String) arguments.elementAt(1);

            // Without the header, the first two arguments are the credentials. Cookies named
            // geoshop_user and geoshop_password replace them when present, and the last matching
            // cookie wins.
            String cookies = (String) env.get("Cookie");

            if(cookies != null) {
                // Pairs are split on ; and then on =. A value that itself contains = is cut at its
                // first =, and only the cookie name is trimmed, not the value.
                String[] cookiesArray = cookies.split(";");
                for (String entry : cookiesArray) {
                    String[] keyValue = entry.split("=");
                    if(keyValue.length >= 2) {
                        if (keyValue[0].trim().equals("geoshop_user")) {
                            user = keyValue[1];
                        } else if (keyValue[0].trim().equals("geoshop_password")) {
                            password = keyValue[1];
                        }
                    }
                }
            }
        }

        // get client type
        String client = "all";
        // Client type and language are the optional third and fourth arguments in both
        // authentication branches, defaulting to all and de.
        if (arguments.size() > 2) {
            client = (String) arguments.elementAt(2);
        }

        // get language
        String language = "de";
        if (arguments.size() > 3) {
            language = (String) arguments.elementAt(3);
        }

        // connect user to session
        try {
            // Session.connect either throws LoginException, whose message is returned to the
            // client, or returns null. Both cases end with INVALID_USER_PASSWORD. The null case
            // also logs the remote host when one is known.
            s = Session.connect(user, password);
        } catch (LoginException ex) {
            // pass detailed login error to the client
            r.setError(INVALID_USER_PASSWORD, ex.getMessage());
            return;
        }
        if (s == null) {
            String remote_host = (String) env.get("Remote-Host");
            if (remote_host != null) {
                Log.security("remote host for client request is " + remote_host);
            }
            r.setError(INVALID_USER_PASSWORD, "invalid user/password");
            return;
        }
        // Client and language must be stored before the isCellphoneClient and isHTMLClient checks
        // below, because those checks read them from the session.
        s.setClient(client);
        s.setLanguage(language);

        IServerUser u = s.getUser();
        // A user without client privilege gets the newly created session disconnected again before
        // the error is returned, so no session is left behind.
        if (!u.hasClientPrivilege()) {
            Log.security(u.getName() + " has no CLIENT privilege");
            s.disconnect();
            r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
            return;
        }

        // create result object vector
        // [ id, preferences, products, queries, view, privileges, views, icons ]
        results = new Vector(8);
        // The eight elements are [session id, preferences, products, queries, view, privileges,
        // views, icons]. Inserting or moving one shifts every later index the client reads.
        results.addElement(new Integer(s.getID())); // session id

        results.addElement(u.getPreferences()); // preferences hashtable

        // get products (all if administrator)
        Vector products = new Vector(10); // vector of product objects
        // Cellphone clients receive an empty product vector.
        if (!isCellphoneClient()) {
            Vector prods = null;
            // Administrators get every product name and others only their assigned products. Names
            // that ProductDB does not know are skipped.
            if (u.hasAdminPrivilege()) {
                prods = ProductDB.getAllProductNames();
            } else {
                prods = u.getProducts();
            }
            Enumeration e = prods.elements();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                IServerProduct p = ProductDB.getProduct(name);
                // The product is kept when its client equals the requested client or equals all.
                // With a requested client of all, this matches only products whose own client is
                // all. Before adding, mixProductSettings filters its options and
                // Language.setLanguage is applied to the same product object.
                if (p != null) {
                    // add product p only if it belongs to the requested client ...
                    // (with client=all the products of all clients and the "all" products are returned)
                    if (p.getClient().equals(client) || p.getClient().equals("all")) {
                        mixProductSettings(u, p);
                        Language.setLanguage(language, p, true);
                        products.add(p);
                    }
                }
            }
        }
        results.addElement(products);

        Vector queries = new Vector(10); // vector of Hashtable objects
        Enumeration e = u.getQueries().elements();
        while (e.hasMoreElements()) {
            Hashtable q = QueryDB.getQuery((String) e.nextElement());
            if (q == null) {
                continue; // skip unknow query
            }
            // Cellphone and HTML clients receive queries with values and visible_values removed
            // from every field that has values. getQueries strips them for cellphone clients only.
            if (isCellphoneClient() || isHTMLClient()) {
                Vector fields = (Vector) q.get("fields");
                for (int i = 0; i < fields.size(); i++) {
                    Hashtable field = (Hashtable) fields.elementAt(i);
                    if (field.get("values") != null) {
                        field.remove("values");
                        field.remove("visible_values");
                    }
                }
            }

            if (q != null) {
                Language.setLanguage(language, q, true);
            }

            queries.add(q);
        }

        results.addElement(queries);

        Hashtable p = u.getPreferences();
        // The display.view preference names the old-style view. Its layer ids are copied one by
        // one into the view element.
        Vector oview = ViewDB.getOldView((String) p.get("display.view"));
        Vector view = new Vector(10); // vector of String elements (layer_id)
        e = oview.elements();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            view.add(name);
        }
        results.addElement(view);

        // add privilege vector
        results.addElement(u.getPrivileges());

        // add views vector
        Vector views = new Vector(10); // vector of Hashtable objects
        e = u.getViews().elements();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Hashtable v = ViewDB.getView(name);
            if (v != null) {
                Language.setLanguage(language, v, true);
                views.add(v);
            }
        }
        results.addElement(views);

        // Icons go only to clients that are neither cellphone nor HTML. The others get an empty
        // Hashtable, so the result still has eight elements.
        if (!isCellphoneClient() && !isHTMLClient()) {
            // add icons
            results.add(loadIcons());
        } else {
            results.add(new Hashtable(0));
        }

        Log.message("session opened for user " + u.getName() + " at " + (String) env.get("Remote-Host") + "/" + client);
    }

    /**
     * GeoShop client logout function.
     */
    public void disconnect() {
        // get preferences
        if (arguments.size() >= 1) {
            // The optional first argument is the client's preferences Hashtable. It is saved to
            // the user database only for users without multi-session privilege and is otherwise
            // dropped. The session is disconnected in every case afterwards.
            Hashtable preferences = (Hashtable) arguments.elementAt(0);
            IServerUser u = s.getUser();
            if (!u.hasMultiSessionPrivilege()) {
                // update user object
                u.setPreferences(preferences);
                UserDB.updateUser(u);
            }
        }

        // disconnect user's session
        s.disconnect();
        Log.message("session closed for user " + s.getUser().getName() + " at " + (String) env.get("Remote-Host"));
    }

    /**
     * Counter shared by all instances. Reads and writes happen only inside the synchronized block
     * on sentinel.
     */
    static int nextImage = 0;
    static Integer sentinel = new Integer(0);

    /**
     * Hands out 0 to 99 while incrementing. When the counter has reached 100 it is reset and 0 is
     * returned without advancing. Example: after 99, the next two calls both return 0, and the
     * call after that returns 1.
     */
    private int getNextImageId() {
        synchronized (sentinel) {
            int image;
            if (nextImage < 100) {
                image = nextImage;
                nextImage++;
            } else {
                nextImage = 0;
                image = nextImage;
            }
            return image;
        }
    }

    /**
     * GeoShop client image function.
     */
    private void getImage() {
        // get selection
        IServerSelection sel = (IServerSelection) arguments.elementAt(0);
        // get image size
        int width = (Integer) arguments.elementAt(1);
        int height = (Integer) arguments.elementAt(2);
        // get scale
        int scale;
        // Arguments are selection, width and height, plus an optional scale used as given.
        // Otherwise scale is the extent width divided by width times pixel size, truncated.
        // Example: extent 0 to 1000, width 500, pixel size 0.0004 gives 1000 / 0.2 = 5000. A width
        // of 0 divides by 0.0, and the int cast then yields Integer.MAX_VALUE, or 0 for an empty
        // extent.
        if (arguments.size() == 4) {
            // scale passed, use scale for image generation
            scale = (Integer) arguments.elementAt(3);
        } else {
            // no scale passed, calculate scale
            scale = (int) Math.abs((sel.getMaxX() - sel.getMinX()) / (width * ConfigDB.getPixelSize()));
        }
        // The user's prefix and file filter, and the query last run in this session, are attached
        // to the selection before rendering.
        sel.setPrefix(s.getUser().getPrefix());
        sel.setFileFilter(s.getUser().getFileFilter());
        String lastQuery = s.getLastQuery();
        if (lastQuery != null) {
            sel.setQuery(QueryDB.getQuery(lastQuery));
        }
        // get GeoMapServer
        String server = GeoShopServer.app.getFreeServer("geomap", 0);
        // getFreeServer returns null when no geomap server is free. The request then fails with
        // code 4.
        if (server == null) {
            Log.error("no GeoMapServer available");
            r.setError(4, "no GeoMapServer available");
            return;
        }
        // open GeoMapServer session
        Vector ires = null;
        try {
            ImageSession is = new ImageSession(server);
            is.setLogger(GeoShopServer.logger);
            // imageRequests is raised before rendering and lowered on both the success path and
            // the inner error path.
            GeoShopServer.imageRequests++;
            try {
                Hashtable view = ViewDB.getView(sel.getView());
                Hashtable ips = new Hashtable(1);
                ips.put("scale", "" + scale);
                // image parameters from selection
                for (int i = 0; i < sel.getParams().size(); i++) {
                    String param = (String) sel.getParams().elementAt(i);
                    // From the selection params, only no_annotations is passed to rendering, as a
                    // key with an empty value. Other params are ignored here.
                    if (param.equals("no_annotations")) {
                        ips.put(param, "");
                    }
                }
                Vector layers = ViewDB.expandViewLayers(sel, scale);
                ires = is.getImage(sel, width, height, ips, view, layers, s.getUser().getName());
            } catch (Exception ir) {
                r.setError(4, "getImage() " + ir.toString());
                GeoShopServer.imageRequests--;
                return;
            }
            GeoShopServer.imageRequests--;
            // The result is [unknown, element 2 of the image answer, element 0 of the image
            // answer], in that order.
            results = new Vector(3);
            results.addElement("unknown");
            results.addElement(ires.elementAt(2));
            results.addElement(ires.elementAt(0));
        } catch (Exception e) {
            r.setError(4, e.toString());
        }
    }

    /**
     * GeoShop client query function.
     */
    public void executeQuery() {
        // The query name is stored in the session before the lookup, even when it turns out
        // unknown. Later getImage calls then apply it to their selection.
        String query = (String) arguments.elementAt(0);
        s.setLastQuery(query);
        Hashtable params = (Hashtable) arguments.elementAt(1);
        // create result vector
        results = new Vector(1);
        Hashtable q = QueryDB.getQuery(query);
        // An unknown query is only logged, and results stays an empty vector.
        if (q == null) {
            Log.error("unknown query <" + query + "> " + arguments);
        } else {
            // For the clienti client, the multi entry is removed from the query Hashtable before
            // it is executed.
            if (s.getClient().equals("clienti")) {
                q.remove("multi");
            }
            results.addElement(QueryDB.executeQuery(q, params));
        }
    }

    /**
     * GeoShop client function.
     */
    public void getFirstLink() {
        IServerSelection sel = (IServerSelection) arguments.elementAt(0);
        double x = ((Double) arguments.elementAt(1)).doubleValue();
        double y = ((Double) arguments.elementAt(2)).doubleValue();
        // The class argument is trimmed. Scale is the optional fifth argument and otherwise 1000.
        String oclass = ((String) arguments.elementAt(3)).trim();
        int scale;

        if (arguments.size() == 5) {
            scale = ((Integer) arguments.elementAt(4)).intValue();
        } else {
            scale = 1000;
        }
        // Any exception while attaching prefix and file filter is swallowed, and the lookup
        // continues without them.
        try {
            IServerUser u = s.getUser();
            sel.setPrefix(u.getPrefix());
            sel.setFileFilter(u.getFileFilter());
        } catch (Exception e) {
        }
        String server = GeoShopServer.app.getFreeServer("geomap", 0);
        VectorSession vs = new VectorSession(server);
        try {
            ViewDB.expandViewLayers(sel, scale);
            String link = vs.getFirstLink(sel, x, y, oclass);
            // With no link found, results is not assigned in this method.
            if (link != null) {
                results = new Vector(1);
                results.add(CgiUtil.encodeURL(link));
            }
        } catch (Exception e) {
            r.setError(4, e.toString());
        }
    }

    /**
     * GeoShop client function.
     */
    public void getAllLinks() {
        IServerSelection sel = (IServerSelection) arguments.elementAt(0);
        double x = ((Double) arguments.elementAt(1)).doubleValue();
        double y = ((Double) arguments.elementAt(2)).doubleValue();
        int scale;

        if (arguments.size() == 4) {
            scale = ((Integer) arguments.elementAt(3)).intValue();
        } else {
            scale = 1000;
        }
        try {
            IServerUser u = s.getUser();
            sel.setPrefix(u.getPrefix());
            sel.setFileFilter(u.getFileFilter());
        } catch (Exception e) {
        }
        String server = GeoShopServer.app.getFreeServer("geomap", 0);
        VectorSession vs = new VectorSession(server);
        try {
            ViewDB.expandViewLayers(sel, scale);
            // results is replaced by the vector from the vector server, and its links are
            // URL-encoded in place.
            results = vs.getAllLinks(sel, x, y);

            if (results.size() > 0) {
                // either alternating name/link strings or Hashtables with a "link" entry
                if (results.elementAt(0).getClass().getName().toUpperCase().indexOf("STRING") > 0) {
                    for (int i = 0; i < results.size(); i++) {
                        if (i % 2 != 0) {
                            String link = (String) results.elementAt(i);
                            results.setElementAt(CgiUtil.encodeURL(link), i);
                        }
                    }
                } else {
                    for (int i = 0; i < results.size(); i++) {
                        Hashtable h = (Hashtable) results.elementAt(i);
                        String l = (String) h.get("link");
                        l = CgiUtil.encodeURL(l);
                        h.put("link", l);
                        results.setElementAt(h, i);
                    }
                }
            }
        } catch (Exception e) {
            Log.error("exception in getAllLinks", e);
            r.setError(4, e.toString());
        }
    }

    /**
     * GeoShop client function.
     */
    public void searchDataset() {
        String category = (String) arguments.elementAt(0);
        String subcategory = (String) arguments.elementAt(1);
        String keyword = (String) arguments.elementAt(2);
        // create result vector
        results = new Vector(1);

        Vector prods = s.getUser().getProducts();

        // Only the user's first product is passed to the dataset search. A user with no products
        // gets an empty vector as the single result.
        if (prods.size() > 0) {
            results.addElement(QueryDB.searchDataset(category, subcategory, keyword, (String) prods.elementAt(0)));
        } else {
            results.addElement(new Vector(0));
        }
    }

    /**
     * Runs the PRE_ORDER script on the order and returns the processed order, or null on error.
     */
    private IServerOrder getOrderByScript(String script, String user_name, IServerOrder o) {
        IServerOrder ord = null;
        // The order is serialized into a new temp directory as input.ord. The script is told to
        // write output.ord and its log into that same directory.
        String tempdir = FileUtil.createTempDir();
        String input = tempdir + "/input.ord";
        SerialOutputStream.saveObject(input, o);
        String output = tempdir + "/output.ord";
        String log = tempdir + "/pre_order.log";
        // errlog is one fixed path in the shared temp directory, so each failure overwrites the
        // previous copy.
        String errlog = ConfigDB.getTempDir() + "/pre_order.log";

        ICS ics = new ICS();
        ics.setOpt("geoshop", "");
        ics.setOpt("script", script);
        ics.setOpt("user", user_name);
        ics.setOpt("input", input);
        ics.setOpt("output", output);
        ics.setOpt("temp_dir", tempdir);
        ics.setOpt("log", log);
        // After a successful run, an order in output.ord is preferred. If output.ord holds none,
        // the unchanged input.ord is reloaded. Only when neither yields an order is null returned
        // and the log copied to errlog.
        if (ics.run(false)) {
            boolean status = false;
            if (!status) {
                Object obj = SerialInputStream.loadObject(output);
                if (obj instanceof IServerOrder) {
                    status = true;
                    ord = (IServerOrder) obj;
                }
            }
            if (!status) {
                Object obj = SerialInputStream.loadObject(input);
                if (obj instanceof IServerOrder) {
                    status = true;
                    ord = (IServerOrder) obj;
                }
            }
            if (!status) { // error
                FileUtil.copyFile(log, errlog);
                Log.error("error in PRE_ORDER script " + script + ", see also " + errlog);
            }
        } else {
            // After a failed run, output.ord is read as an error message String, and the log is
            // copied to errlog in either case.
            String message = (String) SerialInputStream.loadObject(output);
            if (message != null) {
                Log.error(message);
            } else {
                Log.error("error in PRE_ORDER script " + script + ", see also " + errlog);
            }
            FileUtil.copyFile(log, errlog);
        }
        // The temp directory is removed on every path that reaches here, so only the errlog copy
        // survives.
        FileUtil.deleteDirectory(tempdir);
        return ord;
    }

    /**
     * GeoShop client function.
     * This function is used for interactive ordering.
     */
    public synchronized void sendOrder() {
        // A configured PRE_ORDER script processes the order first through getOrderByScript. A null
        // result aborts with INTERNAL_ERROR.
        IServerOrder o = (IServerOrder) arguments.elementAt(0);
        // preprocess order
        String pre_order = ConfigDB.getOption("PRE_ORDER");
        if (pre_order != null) {
            o = getOrderByScript(pre_order, s.getUser().getName(), o);
            if (o == null) {
                r.setError(INTERNAL_ERROR, "error in PRE_ORDER script " + pre_order);
                return;
            }
        }
        // The order's own user is kept only to fill in a missing prefix or file filter. The user
        // re-read from UserDB by the session's name replaces it on the order.
        IServerUser ou = o.getUserDef();
        IServerUser su = UserDB.getUser(s.getUser().getName());
        su.setPassword("");
        o.setUserDef(su);
        o.setUser(su.getName());
        // take prefix/filefilter from the order's user if the session user has none
        if (ou != null) {
            if ((su.getPrefix() == null || su.getPrefix().equals("")) && ou.getPrefix() != null) {
                su.setPrefix(ou.getPrefix());
            }
            if ((su.getFileFilter() == null || su.getFileFilter().size() == 0) && ou.getFileFilter() != null) {
                su.setFileFilter(ou.getFileFilter());
            }
        }
        IServerProduct p = o.getProduct();
        // A product without a price function clears price info left in the session by an earlier
        // calculatePrice. Such an order is then priced 0 with an empty currency.
        if (p.getPriceFunction() == null) {
            s.setPriceInfo(null);
            s.setPriceOpts(null);
        }
        // The price info layout is [Double price, String currency, then text lines]. The text
        // lines are written to price.txt further down.
        Vector pi = s.getPriceInfo();
        if (pi != null) {
            double price = ((Double) pi.elementAt(0)).doubleValue();
            o.setPrice(price);
            String currency = (String) pi.elementAt(1);
            o.setCurrency(currency);
        } else {
            o.setPrice(0);
            o.setCurrency("");
        }

        OrderJob j = new OrderJob(s.getUser().getName(), s.getUser().getBase(), o, s.getPriceOpts());
        Hashtable params = o.getProduct().getParams();
        String imageurl = (String) params.get("selection_url");
        if (imageurl != null) {
            imageurl = ConfigDB.getLocalURL()
                    + imageurl.substring(imageurl.indexOf("/image?"), imageurl.length())
                    + "&image_format=gif&sessionid=" + s.getID();
            String selection_image1 = j.getOutputDirHTTP() + "/order.gif";
            String selection_image2 = j.getOutputDirHTTP() + "/order.gif";
            int p1;
            p1 = selection_image1.indexOf("/download/");
            if (p1 >= 0) {
                selection_image2 = ConfigDB.getHostURL() + selection_image1.substring(p1);
            }
            // ORDER_IMAGE defaults to ON. Any other value skips fetching order.gif and stores
            // empty image entries, and OrderDB is updated in both cases.
            if (ConfigDB.getOptionNVL("ORDER_IMAGE", "ON").equals("ON")) {
                RasterUtil.saveURL(imageurl, j.getOutputDirWin() + "/order.gif");
                params.put("selection_image1", selection_image1);
                params.put("selection_image2", selection_image2);
            } else {
                params.put("selection_image1", "");
                params.put("selection_image2", "");
            }
            o.getProduct().setParams(params);
            OrderDB.update(o);
        }


        // A declined confirmation deletes the job files and returns -1 in place of an order
        // number.
        if (!j.confirmOrder()) {
            j.deleteFiles();
            results = new Vector(1);
            results.addElement(new Integer(-1));
            return;
        }

        // The ON_SENDORDER trigger runs after confirmation but before price.txt and queuing. If it
        // fails, the job is never queued.
        if (!j.executeOnSendOrder()) {
            r.setError(INTERNAL_ERROR, "unable to run ON_SENDORDER trigger");
            return;
        }

        // now create price.txt
        if (pi != null) {
            // price.txt gets one line per price info element after the first two, each cast to
            // String.
            String price_file = j.getOutputDirWin() + "/price.txt";
            FileUtil.createFile(price_file);
            Enumeration e = pi.elements();
            e.nextElement();
            e.nextElement(); // skip price and currency
            while (e.hasMoreElements()) {
                FileUtil.appendLine(price_file, (String) e.nextElement());
            }
        }

        // The job is only queued here and not waited for, unlike executeOrder. The client receives
        // [order number, order URL] at once.
        JobQueue.addJob(j);

        results = new Vector(2);
        results.addElement(new Integer(o.getOrderNo()));
        results.addElement(j.getOrderURL());
    }

    /**
     * GeoShop client function.
     * This function is used for interactive ordering.
     */
    public synchronized void calculatePrice() {
        IServerOrder o = (IServerOrder) arguments.elementAt(0);
        // If the PRE_ORDER script returns null, the resulting NullPointerException inside the try
        // ends as error code 4.
        String server = GeoShopServer.app.getFreeServer("geomap", 0);
        VectorSession cs = new VectorSession(server);
        // preprocess order
        String pre_order = ConfigDB.getOption("PRE_ORDER");
        if (pre_order != null) {
            o = getOrderByScript(pre_order, s.getUser().getName(), o);
        }
        try {
            // When the product carries files, its range is replaced by the extent DataIndex
            // computes from those files.
            if (o.getProduct().getFiles().size() > 0) {
                IServerSelection sel = new IServerSelection();
                DataIndex.setRangeFromFiles(sel, o.getProduct().getFiles());
                o.getProduct().setRange(sel.getMinX(), sel.getMinY(), sel.getMaxX(), sel.getMaxY());
            }
            o.setUserDef(s.getUser());
            o.setUser(s.getUser().getName());

            // user preferences price.* overwrite product parameters ...
            Hashtable preferences = s.getUser().getPreferences();
            // Every preference whose key starts with price. is copied into the product params
            // under the same key, overriding any existing value.
            Enumeration e = preferences.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                if (!key.startsWith("price.")) {
                    continue;
                }
                o.getProduct().getParams().put(key, preferences.get(key));
            }

            // Element 0 of the answer is the price info and element 1 the price options. Both stay
            // in the session for a following sendOrder or executeOrder.
            Vector pres = cs.calculatePrice(o);
            s.setPriceInfo((Vector) pres.elementAt(0));
            s.setPriceOpts((Hashtable) pres.elementAt(1));
            results = new Vector(1);
            results.addElement(s.getPriceInfo());
        } catch (Exception e) {
            r.setError(4, e.toString());
        }
    }

    /**
     * GeoShop client function.
     */
    public synchronized void getOrder() {
        int orderno = ((Integer) arguments.elementAt(0)).intValue();
        IServerOrder o = OrderDB.read(orderno);
        IServerUser u = s.getUser();
        // Access is refused only when the order exists, belongs to another user, and the caller
        // has neither order nor admin privilege. A missing order is returned as a vector holding
        // null.
        if (o != null && !u.getName().equals(o.getUser()) && !u.hasPrivilege("order") && !u.hasAdminPrivilege()) {
            r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege to read order " + orderno);
            return;
        }
        results = new Vector(1);
        results.addElement(o);
    }

    /**
     * GeoShop client function.
     */
    public void getQueries() {
        // Rebuilds the query list as connect does, using the language stored in the session. Here
        // field values are stripped for cellphone clients only, not HTML clients.
        IServerUser u = s.getUser();
        String language = s.getLanguage();
        Vector queries = new Vector(10); // vector of Hashtable objects
        Enumeration e = u.getQueries().elements();
        while (e.hasMoreElements()) {
            Hashtable q = QueryDB.getQuery((String) e.nextElement());
            if (q == null) {
                continue; // skip unknow query
            }
            if (isCellphoneClient()) {
                Vector fields = (Vector) q.get("fields");
                for (int i = 0; i < fields.size(); i++) {
                    Hashtable field = (Hashtable) fields.elementAt(i);
                    if (field.get("values") != null) {
                        field.remove("values");
                        field.remove("visible_values");
                    }
                }
            }

            if (q != null) {
                Language.setLanguage(language, q, true);
            }

            queries.add(q);
        }

        results = new Vector(1);
        results.addElement(queries);
    }

    /**
     * GeoShop client function.
     */
    public void changePassword() {
        String password = (String) arguments.elementAt(0);
        IServerUser u = s.getUser();
        // create result vector
        results = new Vector(1);
        // The result is a single Boolean. It is true after the new password is saved, and false
        // when the user lacks change_password privilege.
        if (u.hasPrivilege("change_password")) {
            u.setPassword(password);
            UserDB.updateUser(u);
            Log.message("user " + u.getName() + " changed his password.");
            results.addElement(new Boolean(true));
        } else {
            Log.security("user " + u.getName() + " can not change his password.");
            results.addElement(new Boolean(false));
        }
    }

    /**
     * GeoShop client function.
     * Runs the product synchronously and returns its log file and output.
     */
    public synchronized void executeProduct() {
        // Arguments are the product name, extent minx, miny, maxx, maxy, a params Hashtable, and a
        // vector of input objects.
        String p = (String) arguments.elementAt(0);
        double minx = ((Double) arguments.elementAt(1)).doubleValue();
        double miny = ((Double) arguments.elementAt(2)).doubleValue();
        double maxx = ((Double) arguments.elementAt(3)).doubleValue();
        double maxy = ((Double) arguments.elementAt(4)).doubleValue();
        Hashtable params = (Hashtable) arguments.elementAt(5);
        Vector input = (Vector) arguments.elementAt(6);

        IServerUser u = s.getUser();
        // check if u has access to product
        Vector ps = u.getProducts();
        // prod stays null unless the name is in the user's own product list. Unlike connect, admin
        // privilege grants no extra products here.
        String prod = null;
        Enumeration e = ps.elements();
        while (e.hasMoreElements()) {
            prod = (String) e.nextElement();
            if (prod.equals(p)) {
                break;
            }
            prod = null;
        }
        if (prod == null) {
            r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege to execute product " + p);
            return;
        }
        // get product from database
        IServerProduct product = ProductDB.getProduct(p);
        if (product == null) {
            r.setError(INSUFFICIENT_PRIVILEGE, "unknown product " + p);
            return;
        }

        ProductJob j = new ProductJob(s.getUser().getName(), product, minx, miny, maxx, maxy, params);
        // Each input object is written to the job's input file through SerialOutputStream before
        // the job runs.
        try (FileOutputStream fo = new FileOutputStream(j.getInputFile())) {
            SerialOutputStream out = new SerialOutputStream(fo);
            for (int i = 0; i < input.size(); i++) {
                out.write(input.elementAt(i));
            }
        } catch (Exception e1) {
            r.setError(INTERNAL_ERROR, "unable to create input file for product job " + p);
            return;
        }

        // waitJob blocks until the job ends, and a non-zero return is treated as failure. The
        // client then gets the job log path and an empty vector.
        if (JobQueue.waitJob(j) != 0) {
            // error running product ...
            results = new Vector(2);
            results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
            results.addElement(new Vector(0));
            return;
        }

        // read back serial output
        Vector res = new Vector(1000);
        try (FileInputStream fi = new FileInputStream(j.getOutputFile())) {
            SerialInputStream in = new SerialInputStream(fi);
            // Output objects are collected until read returns null.
            while (true) {
                Object obj = in.read();
                if (obj == null) {
                    break;
                }
                res.addElement(obj);
            }
        } catch (Exception e1) {
            Log.error("error reading output file ", e1);
            r.setError(INTERNAL_ERROR, "unable to read output file of product job " + p);
            return;
        }

        // The state is set only after the output was fully read. The error paths above return
        // without setting it.
        j.setState(4);
        // return product results
        results = new Vector(2);
        results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
        results.addElement(res);
    }

    /**
     * GeoShop client function.
     */
    public synchronized void getEvents() {
        // models is a single string, and from and to must be Long objects. Each data index is
        // turned into an event by toEvent, in the order DataIndex returns them.
        String models = (String) arguments.elementAt(0);
        Long from = (Long) arguments.elementAt(1);
        Long to = (Long) arguments.elementAt(2);
        // get event items list ...
        Vector indexes = DataIndex.getDataIndexes(models, from, to);
        results = new Vector(indexes.size());
        Enumeration e = indexes.elements();
        while (e.hasMoreElements()) {
            results.addElement(((Index) e.nextElement()).toEvent());
        }
    }

    /**
     * GeoShop client function.
     * Runs the order synchronously.
     */
    public synchronized void executeOrder() {
        IServerOrder o = (IServerOrder) arguments.elementAt(0);
        // preprocess order
        String pre_order = ConfigDB.getOption("PRE_ORDER");
        if (pre_order != null) {
            o = getOrderByScript(pre_order, s.getUser().getName(), o);
            if (o == null) {
                r.setError(INTERNAL_ERROR, "error in PRE_ORDER script " + pre_order);
                return;
            }
        }
        // The user and price preparation matches sendOrder, plus the session language converted to
        // an int. There is no selection image and no ON_SENDORDER trigger here.
        IServerUser su = UserDB.getUser(s.getUser().getName());
        su.setPassword("");
        o.setUserDef(su);
        o.setUser(s.getUser().getName());
        o.setLanguage(Language.convertLanguageToInt(s.getLanguage()));
        Vector pi = s.getPriceInfo();
        if (pi != null) {
            double price = ((Double) pi.elementAt(0)).doubleValue();
            o.setPrice(price);
            String currency = (String) pi.elementAt(1);
            o.setCurrency(currency);
        } else {
            o.setPrice(0);
            o.setCurrency("");
        }
        OrderJob j = new OrderJob(s.getUser().getName(), s.getUser().getBase(), o, s.getPriceOpts());

        // A declined confirmation deletes the job files and returns an empty URL with order number
        // 0.
        if (!j.confirmOrder()) {
            j.deleteFiles();
            results = new Vector(2);
            results.addElement("");
            results.addElement(new Integer(0));
            return;
        }

        // now create price.txt
        if (pi != null) {
            String price_file = j.getOutputDirWin() + "/price.txt";
            FileUtil.createFile(price_file);
            Enumeration e = pi.elements();
            e.nextElement();
            e.nextElement(); // skip price and currency
            while (e.hasMoreElements()) {
                FileUtil.appendLine(price_file, (String) e.nextElement());
            }
        }
        // run job synchronously
        if (JobQueue.waitJob(j) != 0) {
            // On job failure the single result is the job log path. Success returns [order URL,
            // order number], the reverse of sendOrder's element order.
            results = new Vector(1);
            results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
            return;
        }
        j.setState(4);
        results = new Vector(2);
        results.addElement(j.getOrderURL());
        results.addElement(new Integer(o.getOrderNo()));
    }

    /**
     * GeoShop client function.
     */
    public synchronized void upload() {
        // Arguments are the file name and the whole content as a byte array. The file goes into
        // the user's upload directory, which is created on demand.
        String fname = (String) arguments.elementAt(0);
        String fdir = ConfigDB.getUploadDir(s.getUser().getName());
        byte[] buffer = (byte[]) arguments.elementAt(1);
        // strip any path from the client's file name so the file stays in the upload directory
        String name = fname == null ? null
                : fname.substring(Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\')) + 1);
        // Only the part after the last slash or backslash is used. Example: ../a/b.txt or
        // C:\x\b.txt becomes b.txt. An existing file with that name is overwritten.
        try {
            if (!FileUtil.directoryExists(fdir)) {
                FileUtil.createDirectory(fdir);
            }
            try (FileOutputStream o = new FileOutputStream(fdir + "/" + name)) {
                o.write(buffer);
                o.flush();
            }
        } catch (Exception e) {
            // Any failure, including directory creation, is reported as INTERNAL_ERROR with the
            // name as the client sent it.
            r.setError(INTERNAL_ERROR, "unable to create file " + fname + " in " + fdir);
        }
        buffer = null;
    }

    /**
     * GeoShop client function.
     */
    public void cancelPortalOrder() {
        // The argument is a Long portal order number. It is compared with the portal_orderno param
        // of the product of each queued OrderJob.
        long portalorderno = ((Long) arguments.elementAt(0)).longValue();
        Log.message("canceling portal order " + portalorderno + " ...");
        Vector jobs = JobQueue.getJobs();
        // Every matching job is cancelled, not only the first one found.
        for (int i = 0; i < jobs.size(); i++) {
            Job j = (Job) jobs.elementAt(i);
            if (j instanceof OrderJob) {
                IServerProduct p = ((OrderJob) j).getOrder().getProduct();
                String ordernos = (String) p.getParams().get("portal_orderno");
                if (ordernos != null) {
                    if (Long.parseLong(ordernos) == portalorderno) {
                        // cancel this job ...
                        j.stop();
                        // After stop, deletion is retried once per second up to five times, ending
                        // as soon as the job is gone from the queue. Each matching job therefore
                        // waits at most about five seconds, and an interruption silently ends the
                        // retries.
                        int d = 0;
                        try {
                            while (d < 5) {
                                Thread.sleep(1000);
                                JobQueue.deleteJob(j.getId());
                                if (JobQueue.getJob(j.getId()) == null) {
                                    break;
                                }
                                d++;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Logged as cancelled even when no job matched.
        Log.message("portal order " + portalorderno + " cancelled.");
    }


}
