/*
 * Rewrites a nested object tree in place so that, for one two-letter language, localized entries
 * take the place of their base entries. The public setLanguage(String,Object,boolean) stores the
 * language and the removal flag in static fields. It then hands the object to the private
 * setLanguage, which dispatches on the upper-cased class name to handlers for vectors, hashtables,
 * maps and products. Each handler calls back into it for every contained value. setLanguageKey
 * does the per-key work, and because language and remove are static, all calls share them.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.util.Map;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Language {

  /**
   * Set by the public setLanguage before each walk; read by setLanguageKey to build the suffix and
   * by setLanguageIServerProduct to pick the display name.
   */
  private static String  language="";
  private static boolean remove=true;
  /**
   * Gates every mymessage call; nothing in the class assigns it.
   */
  private static boolean debug=false;

  private static void mymessage(String s) {
    if(!debug) return;
    Log.message(s);
  }

  /**
   * Resolves one key of m for the current language. For example, with language "fr", if m holds
   * "title" and "title_fr" as Strings, "title" is overwritten with the "title_fr" value. If
   * "title_fr" were a Vector it is ignored, because the class names must match. A missing base key
   * leaves c null, so no put happens.
   */
  private static void setLanguageKey(ch.tormelia.util.Map m,String s) {
    Object o  = m.get(s);
    String  c = null;
    if(o!=null) c=o.getClass().getName().toUpperCase();
    Object  o2 = m.get(s+"_"+language);
    if(o !=null) mymessage("val="  +o.toString());
    if(o2!=null) mymessage("val2=" +o2.toString());
    if(o2!=null) {
      String c2=o2.getClass().getName().toUpperCase();
      mymessage(c+"="+c2);
      if(c!=null&&c.equals(c2)) {
        m.put(s,o2);
        mymessage("put="+o2);
      }
    }
    if(remove) {
      boolean removed=true;                   // remove key with suffix _xx
      // The key enumeration restarts after every removal because m has changed, and the loop ends
      // after a full pass with no match. The length test keeps only suffixes of exactly three
      // characters. So "title_fr" and "title_en" are both dropped, whichever language was chosen,
      // while "title_long" stays.
      for(;removed;) {
        removed=false;
        Enumeration ks = m.keys();
        while(ks.hasMoreElements()) {
          String k = (String)ks.nextElement();
          if(k.startsWith(s+"_")&&k.length()==s.length()+3) {
            removed=true;
            m.remove(k);
            mymessage("remove="+k);
            break;
          }
        }
      }
    }
  }

  /**
   * The vector keeps its element references; only the elements' contents are changed by the
   * recursive calls.
   */
  private static void setLanguageVector(Vector v) {
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mymessage("Vector1");
    mymessage(v.toString());
    Iterator iterator=v.iterator();
    while (iterator.hasNext()) {
      Object val= iterator.next();
      setLanguage(val);
    }
    mymessage("Vector2");
    mymessage(v.toString());
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

  private static void setLanguageHashtable(java.util.Hashtable h) {
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mymessage("Hashtable1");
    mymessage(h.toString());
    // Language keys are replaced in this copy, igMap, while the values read through h are
    // converted recursively; the copy's entries then replace those of h.
    ch.tormelia.util.Map igMap = new ch.tormelia.util.Map();
    Enumeration e = h.keys();
    while(e.hasMoreElements()) {
      Object key = e.nextElement();
      Object val = h.get(key);
      igMap.put(key,val);
    }

    // Keys come from h, but replacement and removal act on igMap. Values are still read from h, so
    // a value is converted under its original key even if igMap removes that key.
    Enumeration e1 = h.keys();
    while(e1.hasMoreElements()) {
      String key = (String)e1.nextElement();
      setLanguageKey(igMap,key);
      Object val = h.get(key);
      setLanguage(val);
    }
    // Refilling h from the copy is what makes replaced values and removed suffix keys visible to
    // callers of h.
    h.clear();
    h.putAll(igMap);
    mymessage("Hashtable2");
    mymessage(h.toString());
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

  /**
   * Unlike the hashtable handler, keys are replaced and removed in m itself while m's keys are
   * being enumerated. The value is read after setLanguageKey, so a replacement value is the one
   * converted. A key already removed while handling its base key reads back null, and setLanguage
   * returns at once.
   */
  private static void setLanguageMap(ch.tormelia.util.Map m) {
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mymessage("Map1");
    mymessage(m.toString());
    Enumeration e = m.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      setLanguageKey(m,key);
      Object val = m.get(key);
      setLanguage(val);
    }
    mymessage("Map2");
    mymessage(m.toString());
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

  /**
   * The display name is chosen from getDisplayNames by the language code and left unchanged when
   * that table has no entry. The four collections are then converted and set back on the product.
   */
  private static void setLanguageIServerProduct(IServerProduct p) {
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mymessage("IServerProduct1");
    mymessage(p.toString());
    java.util.Hashtable d    = p.getDisplayNames();
    Vector               m    = p.getModels();
	  Hashtable            x    = p.getParams();
	  java.util.Hashtable  s    = p.getServices();
    Vector f                  = p.getFiles();

    String dn = (String)d.get(language);
    if(dn!=null) p.setDisplayName(dn);
    setLanguage(m);
    setLanguage(x);
    setLanguage(s);
    setLanguage(f);
    p.setModels(m);
    p.setParams(x);
    p.setServices(s);
    p.setFiles(f);
    mymessage("IServerProduct2");
    mymessage(p.toString());
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

  /**
   * Null input returns at once. Dispatch tests suffixes of the upper-cased class name, so any
   * class whose name ends in "MAP" is cast to ch.tormelia.util.Map. String, Double, Integer and
   * model values are leaves. Any other class is logged as an error and left as it is.
   */
  private static void setLanguage(Object o) {
    if(o==null) return;
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mymessage("Object1");
    mymessage(o.toString());
    String c = o.getClass().getName().toUpperCase();
    mymessage(o.toString());
    mymessage(o.getClass().getName());
    if       (c.endsWith("VECTOR"))          setLanguageVector((Vector)o);
    else if  (c.endsWith("HASHTABLE"))       setLanguageHashtable((java.util.Hashtable)o);
    else if  (c.endsWith("MAP"))             setLanguageMap((ch.tormelia.util.Map)o);
    else if  (c.endsWith("ISERVERPRODUCT"))  setLanguageIServerProduct((IServerProduct)o);
    else if  (c.endsWith("STRING"))   {}
    else if  (c.endsWith("DOUBLE" ))  {}
    else if  (c.endsWith("INTEGER"))  {}
    else if  (c.endsWith("ISERVERMODEL"))  {}
    else     Log.error("unsupported language convert class="+o.getClass().getName());
    mymessage("Object2");
    mymessage(o.toString());
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
  }

  /**
   * Any code whose length is not two falls back to "de"; for example "english" becomes "de". A
   * null l throws before anything is set.
   */
  public static void setLanguage(String l, Object o,boolean rem) {
    if(l.length()!=2) l="de";
    language=l;
    remove=rem;
    mymessage(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    mymessage("language="+language);
	  mymessage("remove  ="+remove);
    setLanguage(o);
  }

  /**
   * Numbers outside 1 to 5 give "de", the same result as 2.
   */
  public static String convertLanguageToString(int langi) {
    String langs="de";
    if(langi==1)       langs="en";
    else if(langi==2)  langs="de";
    else if(langi==3)  langs="fr";
    else if(langi==4)  langs="it";
    else if(langi==5)  langs="es";
    return(langs);
  }

  /**
   * Unknown codes give 2 ("de"), and a null argument throws because equals is called on it.
   */
  public static int convertLanguageToInt(String langs) {
    int langi=2;
    if(langs.equals("en"))       langi=1;
    else if(langs.equals("de"))  langi=2;
    else if(langs.equals("fr"))  langi=3;
    else if(langs.equals("it"))  langi=4;
    else if(langs.equals("es"))  langi=5;
    return(langi);
  }

}
