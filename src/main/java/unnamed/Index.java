/*
 * Reads the binary header of a data-file index and exposes its page table, names, model, topics
 * and two bounding boxes through getters, a log summary and an upload server event. mount reads
 * the header under the write lock and dismount drops the page table, and mounted records which one
 * ran last. The object also carries a simple reader/writer lock whose set methods poll with
 * one-second sleeps, so each set call must be paired with its release.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerEvent;
import ch.tormelia.io.BufferedRandomAccessFile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class representing an index of a datafile.
 */
public class Index implements Resource {

    // Member-Variablen
    private String model;  // Einzulesende Modelle
    private String topics; // aus index.topics (topic1;topic3...) als String
    private String dname;  // Name der Datenfile (nur Name.Extension), wie in Index geschrieben
    private String dnameOrg;  // Name der Datenfile im Origial File (fuer Position in Zip Files Behandlung)
    private String dfile;  // Datenfile mit Projekt-Pfad
    private String ifile;  // Name des Index mit Projekt-Pfad
    private boolean mounted = false; // der Index kann gemounted oder gespeichert sein
    /**
     * Two boxes come from the header: the minCoord values are read first and are what
     * getMinX..getMaxY return, while minX..maxY come after the skipped doubles and feed toEvent,
     * display and the mount log lines.
     */
    private double minCoordX, minCoordY, maxCoordX, maxCoordY;
    private double minX, minY, maxX, maxY;

    private int[][] indexPages;
    private int objCount;         // Anzahl Objekten in Datendatei
    private long size;            // Filegroesse in Byte


    /**
     * Creates a new instance of Index
     * @param ifile Name of index file (e.g. xyz.idx)
     */
    public Index(String ifile) {
        this.ifile = ifile;
        mounted = false;
    }

    /**
     * True if the data file belongs to a user with a data server and is not present locally.
     */
    public boolean isRemote() {
      // The user is the part of the data file name before the first underscore, e.g. u1_roads.itf
      // gives u1. A name without an underscore is never remote. dname is set only by readHeader,
      // so the header must be read first.
      int i = dname.indexOf("_");
      if (i < 0) {
        return false;
      }
      String user = dname.substring(0, i);
      // Remote only when that user has a data server configured and the data file is missing
      // locally.
      if (ConfigDB.getDataServer(user) != null) {
        if (FileUtil.fileExists(dfile)) {
          return false;
        } else {
          return true;
        }
      }
      return false;
    }

    public void readHeader() throws java.io.IOException {

      // Read order: two ints for the page table size, maxI*maxJ ints, three strings (original data
      // file name, model, topics), four doubles, the object count, three ignored doubles and four
      // more doubles.
      BufferedRandomAccessFile f = new BufferedRandomAccessFile(new java.io.File(ifile), "r", 8096);
      f.seek(0);

      int maxI = f.readInt();
      int maxJ = f.readInt();

      indexPages = new int[maxI][maxJ];

      for (int i = 0; i < maxI; i++) {
        for (int j = 0; j < maxJ; j++) {
          indexPages[i][j] = f.readInt();
        }
      }

      dnameOrg = IndexUtil.readString(f);

      // The local name comes from the index file name, not the stored one. For the five known
      // extensions the suffix is written in lower case, so an original Roads.ITF gets .itf, while
      // any other suffix keeps its original case.
      if (dnameOrg.toLowerCase().endsWith(".itf")) {
        dname = FileUtil.getFileName2(ifile) + ".itf";
      } else if (dnameOrg.toLowerCase().endsWith(".dxf")) {
        dname = FileUtil.getFileName2(ifile) + ".dxf";
      } else if (dnameOrg.toLowerCase().endsWith(".shp")) {
        dname = FileUtil.getFileName2(ifile) + ".shp";
      } else if (dnameOrg.toLowerCase().endsWith(".zip")) {
        dname = FileUtil.getFileName2(ifile) + ".zip";
      } else if (dnameOrg.toLowerCase().endsWith(".xtf")) {
        dname = FileUtil.getFileName2(ifile) + ".xtf";
      } else {
        // any other extension is taken over from the original data file name
        int ei = dnameOrg.lastIndexOf(".");
        String es = dnameOrg.substring(ei);
        dname = FileUtil.getFileName2(ifile) + es;
      }
      // The data file is expected in the same directory as its index file.
      dfile = ifile.substring(0, ifile.lastIndexOf(java.io.File.separator)) + java.io.File.separator + dname;

      model = IndexUtil.readString(f);
      topics = IndexUtil.readString(f);

      minCoordX = f.readDouble();  /* complete model coord file bounding */
      minCoordY = f.readDouble();
      maxCoordX = f.readDouble();
      maxCoordY = f.readDouble();
      objCount = f.readInt();
      f.readDouble();             /* skipped */
      f.readDouble();             /* skipped */
      f.readDouble();             /* skipped */
      minX = f.readDouble();
      minY = f.readDouble();
      maxX = f.readDouble();
      maxY = f.readDouble();

      f.close();

      // A missing or unreadable data file does not fail the header read; the size just becomes 0.
      try {
        size = FileUtil.getFileSize(dfile);
      } catch (Exception e) {
        size = 0;
      }

    }

    public IServerEvent toEvent() {
        IServerEvent e = new IServerEvent ();
        e.setKind ("upload");
        e.setTime (getTime());
        Hashtable data = new Hashtable (5);

        data.put ("file", dname);
        data.put ("model", model);
        data.put ("topics", topics);
        data.put ("minx", new Double (minX));
        data.put ("miny", new Double (minY));
        data.put ("maxx", new Double (maxX));
        data.put ("maxy", new Double (maxY));
        e.setData (data);

        return e;
    }

    public String getTopicString() {
        return topics;
    }

    public boolean containsTopic(String topic) {
        return StringUtil.isInStringList(topic, topics);
    }

    /**
     * File.lastModified gives 0 for a missing file. The catch covers thrown exceptions, such as a
     * null dfile before readHeader has run.
     */
    public long getTime() {
      try {	
        java.io.File ft = new java.io.File (dfile);
        long time = ft.lastModified();
        ft = null;
        return time;
      } catch (Exception e) {
          Log.error("unable to get time of " + dfile);
          return 0;
      }
    }

    public long getSize() {
      return size;
    }

    public String getDataFileName () {
      return dname;
    }

    public String getDataFileNameOrg () {
      return dnameOrg;
    }

    public String getDataFile () {
      return dfile;
    }

    public String getModel () {
      return model;
    }

    public int getObjCount() {
      return objCount;
    }

    public double getMinX() {
      return minCoordX;
    }

    public double getMaxX() {
      return maxCoordX;
    }

    public double getMinY() {
      return minCoordY;
    }

    public double getMaxY() {
      return maxCoordY;
    }

    public String getIndexFile () {
      return ifile;
    }

    /**
     * The write lock keeps readers out while the header is read. On an IOException the index stays
     * unmounted, and the finally block releases the lock in both cases.
     */
    public void mount(boolean verbose) {
        setWriteLock();
        try {
            readHeader();
            mounted = true;
            if (verbose)
                Log.message (model + "/" + FileUtil.getFileName(ifile) + ".idx "+minX + "/"+minY+" .. "+maxX+"/"+maxY+" mounted.");
        } catch (IOException e) {
            Log.error ("unable to mount index " + ifile);
            Log.error (e.toString());
            mounted = false;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Only drops the page table if the index is mounted; otherwise it just takes and releases the
     * lock.
     */
    public void dismount() {
        setWriteLock();
        if (mounted) {
            indexPages = null;
            mounted = false;
            Log.message (model + "/" + FileUtil.getFileName(ifile) + ".idx "+minX + "/"+minY+" .. "+maxX+"/"+maxY+" dismounted.");
        }
        releaseWriteLock();
    }

    public boolean isMounted() {
        return mounted;
    }

    public void display() {
        Log.message ("index information for " + ifile);
        Log.message ("datafile   = " + dname);
        Log.message ("model      = " + model);
        Log.message ("topics     = " + topics);
        Log.message ("range      = " + minX + "/" + minY + " .. " + maxX + "/" + maxY);
    }

    /**
     * writeLock is 0 or 1, and readLock counts the readers currently holding the lock.
     */
    private int writeLock = 0;
    private final AtomicInteger readLock = new AtomicInteger();

    /**
     * The method is synchronized, so while one caller sleeps here waiting for readers, other
     * setWriteLock and setReadLock callers wait on the monitor. The release methods are not
     * synchronized, which lets readers leave in the meantime.
     */
    public synchronized void setWriteLock() {
        while (writeLock == 1 || readLock.get() > 0) {
            try { Thread.sleep (1000); } catch (InterruptedException e) { };
        }
        writeLock = 1;
    }

    public void releaseWriteLock() {
        writeLock = 0;
    }

    /**
     * Waits only for a writer, so any number of readers may hold the lock together.
     */
    public synchronized void setReadLock() {
        while (writeLock == 1) {
            try { Thread.sleep (1000); } catch (InterruptedException e) { };
        }
        readLock.incrementAndGet();
        Log.debug ("setReadLock " + readLock + " on " + ifile);
    }

    public void releaseReadLock() {
        // Decrements but never below zero. A release without a held read lock leaves the count at
        // 0 and logs an error.
        if (readLock.getAndUpdate(n -> n > 0 ? n - 1 : 0) == 0)
            Log.error ("ReadLock() error");
        Log.debug ("releaseReadLock on " + ifile);
    }

}
