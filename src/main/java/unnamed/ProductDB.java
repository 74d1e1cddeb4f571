/*
 * Reads, expands, saves and deletes product definitions kept as serialized ".pro" files in the
 * configured product directory. getProduct loads one file and swaps each model covering all topics
 * for the full model from ModelDB. It then expands the product's parameters: ITF layout files
 * named in selection formats become layout entries, and choice and choice2 selection options
 * ending in a SQL select get their values filled in from the database. getProducts loads every
 * product file but applies only the selection format expansion. Access by product name first
 * checks that the resolved path lies below the product directory.
 */
package unnamed;

import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Product Database */
public class ProductDB {

	/** Initializes the product database; loads all products unless fast boot is configured. */
	public static void initialize() {

		Log.message("initializing ProductDB ...");

		Log.incNestLevel();

		// With fast boot, products are loaded only on demand. Otherwise every file is loaded once
		// with logging, and the returned vector is not kept.
		if (ConfigDB.getFastBoot() == false) getProducts(true);

		Log.decNestLevel();

	}

	private static IServerProduct readProductSelectionFormats(IServerProduct p) {

		try {

			String param = "selection_formats";
			String type;

			// no selection formats
			if (!p.getParams().containsKey(param)) return p;

			// The value's type is tested by its class name containing "VECTOR", so any class whose
			// name has that text passes.
			type = p.getParams().get(param).getClass().getName().toUpperCase();

			if (type.indexOf("VECTOR") < 0) return p; // selection formats are not a vector

			Vector formats = (Vector) p.getParams().get(param);
			if (formats == null) return p;

			boolean formats_expanded = false;

			Vector formats_new = new Vector(formats.size());

			Enumeration fse = formats.elements();

			while (fse.hasMoreElements()) {

				boolean format_expanded = false;

				Hashtable format = (Hashtable) fse.nextElement();

				Enumeration fke = format.keys();

				while (fke.hasMoreElements()) {

					String layoutkey = (String) fke.nextElement();

					// Only keys beginning with "layout_itf," name a layout file, relative to the
					// user directory; all other keys stay as they are.
					if (layoutkey.indexOf("layout_itf,") != 0) continue;

					Hashtable layout = new Hashtable(4);

					// Each layout starts with four empty strings, so a table missing from the file
					// still leaves a value.
					layout.put("scale", new String());
					layout.put("layout_scale", new String());
					layout.put("border_area", new String());
					layout.put("clip_area", new String());

					String fname = ConfigDB.getUserDir() + "/" + ((String) format.get(layoutkey));

					FileInputStream f = ITFUtil.open(fname);

					if (f == null) continue;

					Hashtable i;

					while (true) {

						i = ITFUtil.readObject(f);
						if (i == null) break;

						String label = (String) i.get("LABEL");
						if (label == null || label.compareTo("OBJE") != 0) continue;
						String table = (String) i.get("TABLE");
						if (table == null) continue;

						// Plot records need exactly seven values; indexes 5 and 6 hold the scales,
						// stored as "1:" plus the value, e.g. "500" gives "1:500". The geometry
						// tables need exactly two values and use the second.
						if (table.compareTo("Plot") == 0) {

							Vector values = (Vector) i.get("VALUES");

							if (values == null || values.size() != 7) continue;

							String value;

							value = (String) values.elementAt(5); // scale
							if (value != null) layout.put("scale", "1:" + (new String(value)));

							value = (String) values.elementAt(6); // layout_scale
							if (value != null) layout.put("layout_scale", "1:" + (new String(value)));

						}
						else if (table.compareTo("Border_Flaeche_Geometrie") == 0) {

							Vector values = (Vector) i.get("VALUES");

							if (values == null || values.size() != 2) continue;

							String value = (String) values.elementAt(1); // geometrie

							if (value != null) layout.put("border_area", value);

						}
						else if (table.compareTo("Clipp_Flaeche_Geometrie") == 0) {

							Vector values = (Vector) i.get("VALUES");

							if (values == null || values.size() != 2) continue;

							String value = (String) values.elementAt(1); // geometrie

							if (value != null) layout.put("clip_area", value);

						}

					}

					ITFUtil.close(f);

					if (layout.get("scale") != null && layout.get("layout_scale") != null && layout.get("border_area") != null && layout.get("clip_area") != null) {

						// The suffix after the first comma is kept: "layout_itf,a4" adds
						// "layout_def,a4" to the same format table, beside the original key.
						layoutkey = "layout_def," + layoutkey.substring(layoutkey.indexOf(",") + 1);

						format.put(layoutkey, layout);

						format_expanded = true;

					}

				}

				if (format_expanded) formats_expanded = true;

				formats_new.addElement(format);

			}

			// The format tables are changed in place; the parameter is replaced by the new vector
			// only when a layout was added.
			if (formats_expanded) p.getParams().put(param, formats_new);

			return p;

		}
		catch (Exception e) {
			// Any exception is logged, and the product is returned with whatever changes were made
			// before it.
			Log.error("reading params.selection_formats from product " + p.getName());
			Log.error(e.toString());
		}

		return p;

	}

	private static void expandChoiceFields(IServerProduct p) {

		Object o = p.getParams().get("selection_options");

		// Selection options stored as a Vector are left untouched; only a Hashtable is expanded.
		if (o instanceof Vector) return;

		Hashtable selection_options = (Hashtable) o;

		if (selection_options == null) return;

		Hashtable new_selection_options = new Map(selection_options.size());

		Enumeration e = selection_options.keys();

		while (e.hasMoreElements()) {

			String option_name, option_value, select;

			option_name = (String) e.nextElement();
			option_value = (String) selection_options.get(option_name);

			if (!option_value.startsWith("choice,")) {
				new_selection_options.put(option_name, option_value);
				continue;
			}

			if (option_value.indexOf("select ") < 0) {
				new_selection_options.put(option_name, option_value);
				continue;
			}

			// For "choice,x,select n from t", the select part is "select n from t". The prefix,
			// without the separator before "select ", becomes "choice,x,", and rows A and B then
			// give "choice,x,,A,B".
			select = option_value.substring(option_value.indexOf("select "));
			option_value = option_value.substring(0, option_value.indexOf("select ") -1) + ",";

			JdbcProxy db = new JdbcProxy();
			// Each expanded option opens and closes its own connection using the configured JDBC
			// source and credentials.
			db.connect(ConfigDB.getJdbcSource(), ConfigDB.getJdbcUser(), ConfigDB.getJdbcPassword());
			db.executeSelect(select);

			Hashtable rec;
			while (true) {
				rec = db.readNextRecord();
				if (rec == null) break;
				// Only the first value enumerated from each record is taken; for a one-column
				// select, that is the column.
				option_value += "," + ((String) rec.elements().nextElement());
			}
			db.disconnect();

			new_selection_options.put(option_name, option_value);

		}

		p.getParams().put("selection_options", new_selection_options);

	}

	private static void expandChoice2Fields(IServerProduct p) {

		Object o = p.getParams().get("selection_options");

		if (o instanceof Vector) return;

		Hashtable selection_options = (Hashtable) o;

		if (selection_options == null) return;

		Hashtable new_selection_options = new Map(selection_options.size());

		Enumeration e = selection_options.keys();

		while (e.hasMoreElements()) {

			String option_name, option_value, select;

			option_name = (String) e.nextElement();
			option_value = (String) selection_options.get(option_name);

			if (!option_value.startsWith("choice2,")) {
				new_selection_options.put(option_name, option_value);
				continue;
			}

			if (option_value.indexOf("select ") < 0) {
				new_selection_options.put(option_name, option_value);
				continue;
			}

			select = option_value.substring(option_value.indexOf("select "));
			option_value = option_value.substring(0, option_value.indexOf("select ") -1) + ",,";

			// The two column names are parsed from the select text. For "select distinct A, B from
			// t", attrs becomes "a, b from t" after lowercasing and dropping "distinct ", which
			// gives attr1 "a" and attr2 "b". Record values are looked up by these lowercased names
			// and appended as pairs after the "choice2,...,," prefix.
			String attrs = select.substring(select.indexOf(" ")).toLowerCase().trim();

			if (attrs.startsWith("distinct")) attrs = attrs.substring(9);

			String attr1 = attrs.substring(0, attrs.indexOf(",")).trim();
			String attr2 = attrs.substring(attrs.indexOf(",") + 1).trim();
			attr2 = attr2.substring(0, attr2.indexOf(" ")).trim();

			JdbcProxy db = new JdbcProxy();
			db.connect(ConfigDB.getJdbcSource(), ConfigDB.getJdbcUser(), ConfigDB.getJdbcPassword());
			db.executeSelect(select);

			Hashtable rec;
			while (true) {
				rec = db.readNextRecord();
				if (rec == null) break;
				option_value += "," + ((String) rec.get(attr1)) + "," + ((String) rec.get(attr2));
			}
			db.disconnect();

			new_selection_options.put(option_name, option_value);

		}

		p.getParams().put("selection_options", new_selection_options);

	}

	/** Returns the named product. */
	public static IServerProduct getProduct(String product) {
		String fname = ConfigDB.getProductDir() + "/" + product + ".pro";

		// The canonical path check runs before loading, so a name such as "../x" that resolves
		// outside the product directory returns null.
		if (!isInProductDir(fname)) {
			Log.error("product file not found " + fname);
			return null;
		}

		IServerProduct p = (IServerProduct) SerialInputStream.loadObject(fname);

		if (p == null) {
			Log.error("product file not found " + fname);
			return null;
		}

		Vector ms = p.getModels();

		Vector rm = new Vector(5);

		// replace models containing all topics by the full model from ModelDB
		for (int i = 0; i < ms.size(); i ++) {
			// Models with topic "*" are collected first and replaced in a second loop, so removing
			// them does not disturb the walk over ms.
			IServerModel m = (IServerModel) ms.elementAt(i);
			if (m == null) Log.error("could not load models for product: " + product);
			else if (m.isTopic("*")) rm.add(m);
		}
		for (int j = 0; j < rm.size(); j ++) {
			IServerModel m = (IServerModel) rm.elementAt(j);
			p.removeModel(m.getModelName());
			IServerModel mm = ModelDB.getModel(m.getModelName());
			if (mm == null) Log.error("unknown model " + m.getModelName() + " in product " + product);
			else {
				// The full model keeps the display name from the product's own entry.
				mm.setDisplayName(m.getDisplayName());
				p.addModel(mm);
			}
		}

		// Expansion order: selection formats, then choice, then choice2 options, each changing the
		// product's params in place.
		p = readProductSelectionFormats(p);

		expandChoiceFields(p);

		expandChoice2Fields(p);

		return p;

	}

	/** Returns a hashtable with the key (format-name) and service-name. */
	public static Hashtable getServices(String product) {

		IServerProduct p = getProduct(product);

		if (p == null) return null;

		Hashtable h = p.getServices();
		Hashtable r = new Hashtable(h.size());
		Object val;

		Enumeration e = h.keys();

		while (e.hasMoreElements()) {

			String key = (String) e.nextElement();

			val = h.get(key);

			// A service entry may be a name, a table with a "service" key, or a vector of such
			// tables. Tables without a service map to "download", and for a vector the last table
			// decides the key's value.
			if (val instanceof String) {
				r.put(key, val);
			}
			else if (val instanceof Hashtable) {
				Hashtable hh = (Hashtable)val;
				if (hh.get("service") == null) r.put(key, "download");
				else r.put(key, hh.get("service"));
			}
			else {
				Vector vv = (Vector) val;
				for (int i = 0; i < vv.size(); i ++) {
					Hashtable hh = (Hashtable)vv.elementAt(i);
					if (hh.get("service") == null) r.put(key, "download");
					else r.put(key, hh.get("service"));
				}
			}

		}

		return r;

	}

	/** Returns a vector of IServerProducts. */
	public static Vector getProducts(boolean log) {

		Vector products = new Vector(10);
		IServerProduct p;

		File f = new File(ConfigDB.getProductDir());

		String[] prods = f.list();
		String fname = "";

		for (int i = 0; i < prods.length; i ++) {

			fname = ConfigDB.getProductDir() + "/" + prods[i];

			// Only files with extension "pro" are loaded; files for which loadObject returns null
			// are skipped.
			if (FileUtil.getExtension(fname).compareTo("pro") != 0) continue;
			if (log) Log.message("loading " + prods[i] + " ...");

			p = (IServerProduct) SerialInputStream.loadObject(fname);

			if (p != null) p = readProductSelectionFormats(p);

			if (p != null) products.addElement(p);

		}

		return products;

	}

	/** Returns a vector of IServerProducts. */
	public static Vector getProducts() {

		return getProducts(false);

	}

	public static Vector getAllProductNames() {

		Vector products = getProducts();
		Vector product_names = new Vector(products.size());
		IServerProduct p;
		String s;

		for (int i = 0; i < products.size(); i ++) {
			p = (IServerProduct) products.elementAt(i);
			s = p.getName();
			// Products without a name are left out of the list.
			if (s != null) product_names.addElement(s);
		}

		return product_names;

	}

	/** Saves a product to its product file. */
	public static void saveProduct(IServerProduct p) {

		String fname = ConfigDB.getProductDir() + "/" + p.getName() + ".pro";

		if (!isInProductDir(fname)) {
			Log.error("invalid product file " + fname);
			return;
		}

		SerialOutputStream.saveObject(fname, p);

	}

	public static void deleteProduct(String name) {
		String fname = ConfigDB.getProductDir() + "/" + name + ".pro";
		if (!isInProductDir(fname)) {
			Log.error("invalid product file " + fname);
			return;
		}
		FileUtil.deleteFile(fname);
	}

	/** Returns true if fname resolves to a location below the product directory. */
	private static boolean isInProductDir(String fname) {
		try {
			File base = new File(ConfigDB.getProductDir()).getCanonicalFile();
			File file = new File(fname).getCanonicalFile();
			// Walks up from the file's parent directory. Canonical paths resolve ".." and symbolic
			// links, so a file passes only if its resolved parent chain reaches the product
			// directory; a path that cannot be resolved counts as outside.
			for (File d = file.getParentFile(); d != null; d = d.getParentFile()) {
				if (d.equals(base)) return true;
			}
			return false;
		}
		catch (IOException e) {
			return false;
		}
	}

}
