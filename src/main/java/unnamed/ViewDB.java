/*
 * Keeps a static cache of views, each a Hashtable read from a serialized ".vi" file in the views
 * directory, and a background thread that rebuilds the cache at a set interval when caching is on.
 * getView reads the cache first and falls back to the file, and saveView and deleteView change the
 * file and the cache together. expandViewLayers turns a selection's layer names into layer tables,
 * recursively replacing each name that is not a layer directory with the layers of the view it
 * names, filtered by area and scale. filterLayersByUser resolves a layer list or a view into layer
 * names and keeps only those reachable from the user's views.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
A view is stored as a serialized Hashtable in a ".vi" file in the views directory.

Keys used by this class:
  name    - name of the view
  layers  - Vector of layer Hashtables

Keys used per layer:
  name                 - layer or view name, optionally "prefix:..."
  min_scale, max_scale - (Integer) layer is only used within these scale levels
  min_range, max_range - (Double) layer is only used within these area ranges
  state                - "off" hides the layer unless the state is ignored
  alpha, quality, color, width, lstyle - inherited from a parent layer when a view is expanded
*/
public class ViewDB implements Runnable {

	/**
	 * Maps view name to view Hashtable; getAllViews swaps in a new map, so views whose files were
	 * removed drop out at the next reload.
	 */
	private static Map views = new Map();

	public static void initialize() {
		Log.message("initializing ViewDB ...");
		Log.incNestLevel();
		// The first load happens before the thread starts, so the cache is filled before the first
		// sleep interval has passed.
		ViewDB.getAllViews(); // creates static map views with all views
		new Thread(new ViewDB()).start();
		Log.decNestLevel();
	}

	/**
	 * retrieves the view with the specified name
	 */
	public static Hashtable getView(String view_name) {
		if (view_name == null)
			return null;
		// The map is only read when caching is on; otherwise every call rereads the file, but the
		// result is still stored in the map.
		Hashtable view = (Hashtable) views.get(view_name);

		// return view in case it is cached
		if (ConfigDB.cacheViews() && view != null)
			return view;

		// view is not cached or does not (yet) exist
		// check if flat view file exists
		String fname = viewFileName(view_name);
		// A name that leaves the views directory, such as "../x" or "sub/x", has no file name and
		// counts as a missing view.
		if (fname == null)
			return null;
		// A null result is not cached, so a view file that is created later is found on a later
		// call.
		view = (Hashtable) SerialInputStream.loadObject(fname);

		// only put loaded views into views map
		if (view != null)
			views.put(view_name, view);

		return view;
	}

	public static void saveView(Hashtable view) {
		// A view without a "name" key is neither written nor cached.
		String name = (String) view.get("name");
		if (name == null)
			return;
		String fname = viewFileName(name);
		if (fname == null)
			return;
		// The file is written before the cache is updated, so the cache never holds a saved view
		// whose file write has not been attempted.
		SerialOutputStream.saveObject(fname, view);
		views.put(name, view);
	}

	public static void deleteView(String name) {
		String fname = viewFileName(name);
		if (fname == null)
			return;
		FileUtil.deleteFile(fname);
		views.remove(name);
	}

	/**
	 * returns the ".vi" file name of a view, or null if the name does not denote a file directly in the views
	 * directory
	 */
	private static String viewFileName(String view_name) {
		String dir = ConfigDB.getViewsDir();
		String fname = dir + "/" + view_name + ".vi";
		try {
			// base is the canonical views directory and parent is the canonical directory of the
			// view file; with dir "/v", name "a" gives parent "/v" and passes, while "../etc/a"
			// gives "/etc" and returns null. An IOException from canonicalisation also returns
			// null.
			File base = new File(dir + "/.vi").getCanonicalFile().getParentFile();
			File parent = new File(fname).getCanonicalFile().getParentFile();
			if (base == null || !base.equals(parent))
				return null;
		} catch (IOException e) {
			return null;
		}
		return fname;
	}

	/**
	 * maintenance thread, periodically reloads the views from disk when views are cached
	 */
	public void run() {
		while (true) {
			try {
				// The interval is in seconds and is converted to milliseconds for sleep.
				Thread.sleep(ConfigDB.getViewDBInterval() * 1000);
				// Without caching there is nothing to refresh, because getView rereads the file on
				// every call.
				if (ConfigDB.cacheViews())
					getAllViews();
			} catch (InterruptedException ie) {
				// An interrupt ends the thread; any other exception is logged and the loop goes
				// on.
				return;
			} catch (Exception e) {
				Log.error("ViewDB exception " + e);
			}
		}
	}

	/**
	 * expand view
	 */
	private static Vector expandViewLayersSub(Hashtable all_views, Vector layers, Hashtable parent_layer, double area,
			int scale) {

		// locate the layers referred to by name
		// parent_layer non null only when sub_layer call
		// all_views ensures views are not expanded twice i.e. circular

		Vector expanded_layers = new Vector(layers.size() + 10);
		for (int i = 0; i < layers.size(); i++) {
			Hashtable layer = (Hashtable) layers.elementAt(i);
			String layer_name = (String) layer.get("name");
			// Only the part before the first colon is used for lookup, so "roads:red" is looked up
			// as "roads"; a colon at index 0 keeps the whole name.
			int coloni = layer_name.indexOf(":");
			if (coloni > 0)
				layer_name = layer_name.substring(0, coloni);

			// skip layers if the extent is not within range
			Double min_range = (Double) layer.get("min_range");
			// Area limits are inclusive: with min_range 10 and max_range 100, an area of 10 or 100
			// is kept and 9 or 101 is dropped.
			if (min_range != null && min_range > area)
				continue;
			Double max_range = (Double) layer.get("max_range");
			if (max_range != null && max_range < area)
				continue;

			// skip layers if the scale is not within range
			if (scale >= 0) {

				// A negative scale turns off scale filtering; otherwise min_scale 3 and max_scale
				// 7 keep scale 5 and drop 2 and 8.
				Integer min_scale = (Integer) layer.get("min_scale");
				if (min_scale != null && min_scale.intValue() > scale)
					continue;
				Integer max_scale = (Integer) layer.get("max_scale");
				if (max_scale != null && max_scale.intValue() < scale)
					continue;
			}

			// copy parent layer parameters that may not be present in all layers
			if (parent_layer != null) {
				// The clone keeps the overrides out of the view's stored layer table, which may be
				// cached. A parent value replaces the child's own value, not only a missing one.
				layer = (Hashtable) layer.clone();
				if (parent_layer.get("alpha") != null)
					layer.put("alpha", parent_layer.get("alpha"));
				if (parent_layer.get("quality") != null)
					layer.put("quality", parent_layer.get("quality"));
				if (parent_layer.get("color") != null)
					layer.put("color", parent_layer.get("color"));
				if (parent_layer.get("width") != null)
					layer.put("width", parent_layer.get("width"));
				if (parent_layer.get("lstyle") != null)
					layer.put("lstyle", parent_layer.get("lstyle"));
			}

			// names with a layer directory are plain layers
			File ldir = new File(ConfigDB.getLayersDir() + "/" + layer_name);
			// A name is a plain layer only if a directory of that name exists under the layers
			// directory; every other name is treated as a view.
			if (ldir.isDirectory()) {
				// Inserting at the front reverses the order: input layers A, B come out as B, A.
				expanded_layers.add(0, layer);
			} else { // is a view
				// don't expand views which have been processed already
				if (all_views.get(layer_name) == null) {
					Hashtable view = getView(layer_name);
					if (view != null && view.get("layers") != null) {
						// The view is registered before recursing, so a view that reaches itself
						// through its children stops there.
						all_views.put(layer_name, view);
						// expand view, inherit current layers properties
						Vector expanded_view_layers = expandViewLayersSub(all_views, (Vector) view.get("layers"),
								layer, area, scale);
						// insert sub layers before current layer
						for (int j = expanded_view_layers.size() - 1; j >= 0; j--) {
							Hashtable view_layer = (Hashtable) expanded_view_layers.elementAt(j);
							expanded_layers.add(0, view_layer);
						}
					}
				}
			}
		}

		return expanded_layers;
	}

	public static Vector expandViewLayers(IServerSelection sel, int scale) {

		// Seeding all_views with the selected view keeps a layer that names it from expanding it
		// again; the default view is not seeded.
		Hashtable all_views = new Hashtable();

		// get view from pool, if view does not exist default view is used
		Hashtable view = getView(sel.getView());
		boolean default_view = false;
		if (view != null) {
			all_views.put(sel.getView(), view);
		} else {
			view = getView(ConfigDB.getOption("DEFAULT_VIEW"));
			if (view != null)
				default_view = true;
		}

		// list of layer names
		Vector layer_names = sel.getParams();

		// convert the selected names into layers, taking the layer definition
		// from the current view where present
		Vector layers = new Vector();
		for (int i = 0; i < layer_names.size(); i++) {
			String layer_name = (String) layer_names.elementAt(i);
			// Names are matched by their part before the colon, while the stored name keeps the
			// requested form, suffix included.
			int coloni = layer_name.indexOf(":");
			if (coloni > 0)
				layer_name = layer_name.substring(0, coloni);
			if (layer_name.equals("none"))
				continue;

			boolean in_view_found = false;
			if (view != null) {
				Vector view_layers = (Vector) view.get("layers");
				if (view_layers != null) {
					for (int j = 0; j < view_layers.size(); j++) {
						Hashtable view_layer = (Hashtable) view_layers.elementAt(j);
						String view_layer_name = (String) view_layer.get("name");
						int colonj = view_layer_name.indexOf(":");
						if (colonj > 0)
							view_layer_name = view_layer_name.substring(0, colonj);
						// The loop does not stop at the first match, so a view with two layers of
						// the same name gives two entries.
						if (view_layer_name.equals(layer_name)) {
							view_layer = (Hashtable) view_layer.clone();
							view_layer.put("name", (String) layer_names.elementAt(i));
							// Both this loop and expandViewLayersSub insert at the front, so plain
							// layers end up in request order: params a, b become b, a here and a,
							// b after expansion.
							layers.add(0, view_layer);
							in_view_found = true;
						}
					}
				}
			}

			if (!in_view_found) {
				if (default_view)
					Log.warning(layer_name + " not found in DEFAULT_VIEW");
				// A layer not defined in the view gets a table with only its name, so no range,
				// scale or style limits apply to it.
				Hashtable layer = new Hashtable();
				layer.put("name", layer_names.elementAt(i));
				layers.add(0, layer);
			}
		}
		// recursively open up child views and replace occurences in layer list
		Vector expanded_layers = expandViewLayersSub(all_views, layers, null, sel.getArea(), scale);

		// create layer name list from layer name property and set params
		layer_names = new Vector(expanded_layers.size());
		for (int i = 0; i < expanded_layers.size(); i++) {
			Hashtable layer = (Hashtable) expanded_layers.elementAt(i);
			layer_names.add(layer.get("name"));
		}
		// The selection's params are overwritten with the expanded names, in the same order as the
		// returned tables.
		sel.setParams(layer_names);

		return expanded_layers;
	}

	/**
	 * Returns layer names, not tables, in reverse view order, filtered by scale, area and, unless
	 * ignore_state is set, by state "off"; never null.
	 */
	private static Vector getLayers(Hashtable view, boolean ignore_state, double area, int scale) {
		if (view == null)
			return new Vector(0);
		Vector ls = (Vector) view.get("layers");
		if (ls == null)
			return new Vector(0);
		Vector layers = new Vector(10);
		for (int i = 0; i < ls.size(); i++) {
			Hashtable l = (Hashtable) ls.elementAt(i);
			String name = (String) l.get("name");
			if (name == null)
				continue;

			// skip layers if the scale is not within range
			if (scale >= 0) {
				Integer min_scale = (Integer) l.get("min_scale");
				if (min_scale != null && min_scale.intValue() > scale)
					continue;
				Integer max_scale = (Integer) l.get("max_scale");
				if (max_scale != null && max_scale.intValue() < scale)
					continue;
			}

			// skip layers if the extent is not within range
			Double min_range = (Double) l.get("min_range");
			if (min_range != null && min_range > area)
				continue;
			Double max_range = (Double) l.get("max_range");
			if (max_range != null && max_range < area)
				continue;

			// Layers switched off are kept when ignore_state is true, which addViewLayers uses so
			// that permission lists include hidden layers.
			if (!ignore_state) {
				String state = (String) l.get("state");
				if (state != null && state.equals("off"))
					continue;
			}
			layers.insertElementAt(name, 0);
		}
		return layers;
	}

	/**
	 * all_layers is both the result and the visited set: each name is added once and tried as a
	 * view, and a name already present is not expanded again, which ends cycles.
	 */
	private static void addViewLayers(String view_name, Vector all_layers, double area, int scale) {
		Hashtable view = getView(view_name);
		if (view == null)
			return;
		Vector layers = getLayers(view, true, area, scale);
		if (layers == null)
			return;
		for (int i = 0; i < layers.size(); i++) {
			String layer_name = (String) layers.elementAt(i);
			if (all_layers.contains(layer_name))
				continue;
			all_layers.add(layer_name);
			// recursive addition of layers over views handles child views
			addViewLayers(layer_name, all_layers, area, scale);
		}
	}

	public static Vector filterLayersByUser(IServerUser u, // user
			String view, // name of view
			String layers, // comma-separated layer names, override the view when present
			double minX, double minY, double maxX, double maxY, int scale) {

		/*
		 * layer names that are views are expanded into their layers; the resulting list (or the layers of the
		 * view, or of the user's first view) is then reduced to the layers allowed by the user's views
		 */

		String view_original = view;

		// The area is the absolute bounding-box size, for example (0, 0) to (10, 5) gives 50.
		double area = Math.abs((maxX - minX) * (maxY - minY));
		int wms_view_depth = 0;

		// keep track of all visited views to avoid circular layer=<view> forever
		Hashtable wms_views_checked = new Hashtable(10);

		// Each round replaces view names in the comma list by "view:layer" entries, for example
		// view "base" with layer "roads" becomes "base:roads"; at most five rounds run.
		while (++wms_view_depth <= 5) { // to avoid infinite loop
			// expand from one level to next
			boolean wms_layer_is_view = false;
			Vector wms_layers = new Vector(10);

			Vector wms_layers_check = new Vector(0);
			if (layers != null)
				wms_layers_check = StringUtil.toVector(layers);

			for (int i = 0; i < wms_layers_check.size(); i++) {
				String wms_layer_check = (String) wms_layers_check.elementAt(i);
				Hashtable vi = getView(wms_layer_check);
				// ensure that view differs from originally supplied view
				if (view_original != null && vi != null && view_original.compareTo(wms_layer_check) == 0)
					vi = null;

				// check if a view has already been passed and prevent recursion
				if (vi != null) {
					String vn = (String) vi.get("name");
					// A view seen in an earlier round is still expanded in this round; the
					// five-round limit ends the repetition.
					if (wms_views_checked.get(vn) != null)
						view = null; // no action at next iteration (so recursion won't continue)
					else
						wms_views_checked.put(vn, "");
				}
				// if layer is a leaf
				if (vi == null) {
					if (wms_layers.indexOf(wms_layer_check) < 0)
						wms_layers.addElement(wms_layer_check);

					// else it is a view
				} else {
					wms_layer_is_view = true;
					Vector wms_view_layers = getLayers(vi, false, area, scale);
					for (int j = 0; j < wms_view_layers.size(); j++) {
						if (wms_layers.indexOf(wms_view_layers.elementAt(j)) < 0)
							wms_layers.addElement((String) vi.get("name") + ":"
									+ (String) wms_view_layers.elementAt(j));
					}
				}
			}

			// A round with no view in it ends the loop, leaving layers as that round's input.
			if (!wms_layer_is_view)
				break;

			// prepare for next iteration over leaves
			layers = null;
			// If a round expands only to an empty list, layers and view both stay null and the
			// user's first view is used below.
			view = null;
			for (int j = 0; j < wms_layers.size(); j++) {
				if (layers == null)
					layers = (String) wms_layers.elementAt(j);
				else
					layers = layers + "," + (String) wms_layers.elementAt(j);
			}

		}

		// set input list of layer names
		Vector input_layers = new Vector(0);
		// Input source precedence is the layer list, then the view, then the user's first view; a
		// user without views gets an empty result.
		if (layers != null) {
			input_layers = StringUtil.toVector(layers);
		} else if (view != null) {
			Hashtable vi = getView(view);
			if (vi == null)
				return new Vector(0);
			input_layers = getLayers(vi, false, area, scale);
		} else {
			Vector views = u.getViews();
			if (views.size() > 0) {
				String v = (String) views.elementAt(0);
				Hashtable vi = getView(v);
				input_layers = getLayers(vi, false, area, scale);
			}
		}

		if (input_layers.size() == 0)
			return new Vector(0);

		// we have non null layers list
		// get list of allowed views for this user and make list of
		// allowed layers
		Vector possible_layers = new Vector(50);
		// possible_layers holds every name reachable from any of the user's views, including
		// layers switched off.
		Vector views = u.getViews();
		for (int i = 0; i < views.size(); i++) {
			String v = (String) views.elementAt(i);
			addViewLayers(v, possible_layers, area, scale);
		}

		// filter out layers from input list of layers that are not allowed
		Vector filtered_layers = new Vector(50);
		for (int i = 0; i < input_layers.size(); i++) {

			// extract fragment after ':' charater, if present
			String layer_name = (String) input_layers.elementAt(i);
			String layer_name2 = (String) input_layers.elementAt(i);
			// For "base:roads", layer_name becomes "roads" and layer_name2 "base"; without a colon
			// both hold the whole name.
			int coloni = layer_name.indexOf(":");
			if (coloni > 0) {
				layer_name = layer_name.substring(coloni + 1, layer_name.length());
				layer_name2 = layer_name2.substring(0, coloni);
			}

			if (filtered_layers.indexOf(layer_name) >= 0 || filtered_layers.indexOf(layer_name2) >= 0)
				continue;

			// for a name of the form "view:layer", get the corresponding view and
			// check if the layer is part of that view
			if (filtered_layers.indexOf(input_layers.elementAt(i)) >= 0)
				continue;

			// When the prefix names a view that currently lists the layer, the entry is accepted
			// in its full "view:layer" form.
			Hashtable testView = getView(layer_name2);
			Vector testLayers = new Vector(50);
			if (testView != null) {
				testLayers = getLayers(testView, false, area, scale);
			}
			if (testLayers.contains(layer_name)) {
				filtered_layers.addElement(input_layers.elementAt(i));
			}

			else {
				// check if any of possibly allowed layers matches only layer
				if (possible_layers.contains(layer_name)) {
					// Otherwise an allowed bare layer is stored without its prefix, so
					// "base:roads" becomes "roads"; failing that, the full entry is kept if its
					// prefix is reachable.
					filtered_layers.addElement(layer_name);
				}
				// check if the prefix of the original layer is allowed
				else if (possible_layers.contains(layer_name2)) {
					filtered_layers.addElement(input_layers.elementAt(i));
				}
			}

		}

		return filtered_layers;
	}

	/**
	 * returns all layer names from the layers directory
	 */

	public static Vector getAllLayerNames() {
		String dir = ConfigDB.getLayersDir();
		File d = new File(dir);
		// File.list returns null when the path is not a readable directory, giving an empty
		// result.
		String[] layers = d.list();
		if (layers == null)
			return new Vector(0);

		Vector results = new Vector(layers.length);
		for (int i = 0; i < layers.length; i++) {
			File f = new File(dir, layers[i]);
			// Only subdirectories count as layers; plain files in the layers directory are
			// ignored.
			if (f.isDirectory()) {
				results.add(layers[i]);
			}
		}
		return results;
	}

	/**
	 * create a vector of layer names containing the first level of layers in the view
	 */
	public static Vector getOldView(String view) {
		String fname = ConfigDB.getViewsDir() + "/" + view + ".vi";
		Vector result = new Vector(5);
		Hashtable h = getView(view);
		if (h == null)
			return result;
		// Names come back as stored, prefixes included, with no view expansion or filtering.
		Vector l = (Vector) h.get("layers");
		if (l == null)
			return result;
		Enumeration e = l.elements();
		while (e.hasMoreElements()) {
			Hashtable ll = (Hashtable) e.nextElement();
			result.add(ll.get("name"));
		}
		return result;
	}

	/**
	 * load all views from disk
	 */
	public static Vector getAllViews() {
		File f = new File(ConfigDB.getViewsDir());
		String[] vs = f.list();

		// The cache is emptied first and refilled by getView, which misses the new map and stores
		// each loaded view.
		views = new Map();
		Vector result = new Vector();

		for (int i = 0; vs != null && i < vs.length; i++) {

			// try loading view
			String fname = ConfigDB.getViewsDir() + "/" + vs[i];

			// proper filename ?
			if (FileUtil.getExtension(fname).equals("vi")) {
				// remove .vi file name extension
				String view_name = vs[i].substring(0, vs[i].length() - 3);
				Hashtable view = getView(view_name);
				if (view != null)
					result.add(view);
			}
		}

		return result;
	}

	/**
	 * get all view names from disk
	 */
	public static Vector getAllViewNames() {
		// Rereads all files and rebuilds the cache as a side effect; names come from each view's
		// "name" key, and views without one are skipped.
		Vector views = getAllViews();
		Vector view_names = new Vector(views.size());
		for (int i = 0; i < views.size(); i++) {
			Hashtable v = (Hashtable) views.elementAt(i);
			String name = (String) v.get("name");
			if (name != null)
				view_names.addElement(name);
		}
		return view_names;
	}

}
