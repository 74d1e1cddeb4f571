/*
 * Runs one shop order as a job, from a random download directory to a delivered zip. The
 * constructor picks the directory, binds the order and its product settings, adds up the input
 * size from the data indexes, saves the order as NOT CONFIRMED and registers the matching
 * services. execute() then chains pre-execute script, order processing, post-execute script,
 * delivery and post-download script. Order processing confirms the order if needed, fetches data
 * from remote data servers and runs the services. Delivery zips the directory, mails the customer,
 * copies the output to a share or FTP and removes temporary files. The stages share the order, the
 * selection, the options map rebuilt by prepareOptions and the rnum-named output directory.
 * jobWriteTo and jobReadFrom persist rnum, the order and the price options so a restored job
 * rebuilds the same state.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.net.FTPClientProxy;
import ch.tormelia.service.geoshop.client.ClientSession;
import ch.tormelia.service.geoshop.order.OrderAdmin;
import ch.tormelia.service.geoshop.order.OrderSession;
import ch.tormelia.util.Map;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Each instance delivers exactly one order; status changes are written through OrderDB at
 * confirmation, processing, delivery and failure.
 */
public class OrderJob extends Job
{
  /**
   * SecureRandom supplies the numbers that name the output directory, so directory names are hard
   * to guess from one another.
   */
  private Random r = new SecureRandom();
  private IServerOrder o = null;
  /**
   * Selection derived from the product (range, models, prefix, file filter); getIndexes replaces
   * its models with topic lists refreshed from ConfigDB.
   */
  private IServerSelection s = null;
  /**
   * Download directory of this order, built as the configured download directory plus "/" plus
   * rnum; all generated files and the zip are written here.
   */
  private String outputdir_win = null;
  private String language = null;
  private String product_name = null;
  private Hashtable params = null;
  /**
   * Cleared when the product param "send_email" is OFF (any case) or the global SEND_EMAIL option
   * is OFF; otherwise mails are sent.
   */
  private boolean send_email = true;
  /**
   * Nonnegative random number below 10^15 naming the output directory; it is persisted so a
   * restored job reuses the same directory.
   */
  private Long rnum = null;
  /**
   * 10^15 is exactly representable as a double, so the cast yields 1000000000000000.
   */
  private long rmod = (long)Math.pow(10,15);
  /**
   * Open only while executeOrder runs and data info is not OFF; writelnData does nothing while it
   * is null.
   */
  private FileOutputStream data = null;
  /**
   * Price options passed to the constructor; keys "file1", "file2", ... restrict the indexes to
   * the listed files.
   */
  private Hashtable price_opts = null;
  /**
   * The four script fields hold the product's value or, when the product has none, the matching
   * global config option.
   */
  private String on_sendorder = null;
  private String pre_execute = null;
  private String post_execute = null;
  private String post_download = null;
  /**
   * Options handed to services and scripts; rebuilt from scratch by each prepareOptions call,
   * while later stages add "script" and read "service".
   */
  private Map options = null;
  /**
   * Set by stop() and checked by the remote polling loop and by execute, which then returns 999.
   */
  private boolean stopped = false;
  /**
   * Data servers still being waited on; stop() uses this list to cancel the portal order on each
   * of them.
   */
  private Vector data_servers;

  /**
   * Needs the order number already set; with ORDER_ZIP_WITH_ORDERNO=ON order 42 gives
   * "order_42.zip", otherwise always "order.zip".
   */
  private String getOutputFileName()
  {
    if (ConfigDB.getOptionNVL("ORDER_ZIP_WITH_ORDERNO","OFF").equals("ON"))
      return "order_"+o.getOrderNo()+".zip";
    else return "order.zip";
  }

  private boolean httpOrHttps(String url)
  {
    return url.startsWith("http://")||url.startsWith("https://");
  }
  
  /**
   * Writes one line ending in CRLF with the platform default charset; write errors are swallowed
   * so data info never aborts an order.
   */
  private void writelnData(String s)
  {
    try
    {
      if (data!=null) data.write((s+"\r\n").getBytes());
    } catch (Exception e) {}
  }

  private String getParam(String param)
  {
    // Reads a product parameter; params is only set by setOrder, which must have run first.
    return (String)params.get(param);
  }

  /**
   * Builds the options map in layers: all config options, fixed job values, product params, price
   * options, the order price and the job's return options. Which value wins for a repeated key
   * depends on Util.mergeHashtables.
   */
  private void prepareOptions()
  {
    options=new Map(100);
    Util.mergeHashtables(options,ConfigDB.getOptions());
    // Text form of rnum; it reads "null" if no directory number was assigned yet.
    options.put("rnum",""+rnum);
    options.put("input_dir",ConfigDB.getPoolDir());
    // Ranges are "x/y" with coordinates truncated to whole numbers, e.g. min x 2600000.7 and y
    // 1200000.2 give "2600000/1200000".
    options.put("min",getMinRange());
    options.put("max",getMaxRange());
    options.put("output",outputdir_win);
    options.put("output_dir",outputdir_win);
    options.put("product",product_name);
    options.put("user",getUser());
    options.put("language",Language.convertLanguageToString(o.getLanguage()));
    options.put("orderno",""+o.getOrderNo());
    options.put("delivery_url",getOrderURL());

    // "prefix" is always present, set to the empty string when there is no user definition or no
    // prefix, so scripts can rely on the key.
    IServerUser u = o.getUserDef();
    if (u!=null)
    {
      if (u.getPrefix()!=null) options.put("prefix",u.getPrefix());
      else options.put("prefix","");
    }
    else options.put("prefix","");
    if (getUserBase()!=null) options.put("user_base",getUserBase());
    Util.mergeHashtables(options,params);
    Util.mergeHashtables(options,price_opts);
    // The price is added after the params merge so it reflects the order's current price.
    options.put("price",""+o.getPrice());
    Util.mergeHashtables(options,getReturnOptions());
  }

  /**
   * Binds the order and refreshes the services and scripts of the order's own product copy from
   * ProductDB by name. An unknown product is logged and the method returns early, leaving the
   * selection, params and scripts at their previous values.
   */
  private void setOrder(IServerOrder o)
  {
    this.o=o;
    IServerProduct product = o.getProduct(); // fresh copy from order
    IServerProduct p = ProductDB.getProduct(product.getName());
    if (p==null)
    {
      Log.error("unknown product "+product.getName());
      return;
    }
    product.setServices(p.getServices()); // get update from productdb
    product.setOnSendOrder(p.getOnSendOrder());
    product.setPreExecute(p.getPreExecute());
    product.setPostExecute(p.getPostExecute());
    product.setPostDownload(p.getPostDownload());
    s = new IServerSelection();
    // A range is only set when the product has no explicit file list; with files, getIndexes sets
    // the range from those files instead.
    if (product.getFiles().size()==0)
    {
      s.setRange(product.getMinX(),product.getMinY(),product.getMaxX(),product.getMaxY());
    }
    s.setParams(product.getModels());
    IServerUser u = o.getUserDef();
    if (u!=null)
    {
      s.setPrefix(u.getPrefix());
      s.setFileFilter(u.getFileFilter());
    }
    String prefix = (String)o.getProduct().getParams().get("selection_prefix");
    // A non-empty product param selection_prefix overrides the prefix taken from the user
    // definition.
    if (prefix!=null && !prefix.equals("")) s.setPrefix(prefix);
    product_name=product.getName();
    params = product.getParams();
    // The job log copy goes to output_log when given, else to copy_log, which may be null.
    if (params.get("output_log")!=null) setLogCopy((String)params.get("output_log"));
    else setLogCopy((String)params.get("copy_log"));
    if (params.get("send_email")==null) send_email=true;
    else if (((String)params.get("send_email")).toUpperCase().compareTo("OFF")==0) send_email=false;
    else send_email=true;
    if (ConfigDB.getOptionNVL("SEND_EMAIL","ON").toUpperCase().compareTo("OFF")==0) send_email=false;
    // Language codes 1 to 5 map to en, de, fr, it and es; any other value falls back to de. The
    // code names the template subdirectory.
    if (o.getLanguage()==1) language="en";
    else if (o.getLanguage()==2) language="de";
    else if (o.getLanguage()==3) language="fr";
    else if (o.getLanguage()==4) language="it";
    else if (o.getLanguage()==5) language="es";
    else language="de";
    // Each trigger script comes from the product first and from the corresponding global option
    // when the product leaves it null.
    on_sendorder=product.getOnSendOrder();
    if (on_sendorder==null) on_sendorder=ConfigDB.getOption("ON_SENDORDER");
    pre_execute=product.getPreExecute();
    if (pre_execute==null) pre_execute=ConfigDB.getOption("PRE_EXECUTE");
    post_execute=product.getPostExecute();
    if (post_execute==null) post_execute=ConfigDB.getOption("POST_EXECUTE");
    post_download=product.getPostDownload();
    if (post_download==null) post_download=ConfigDB.getOption("POST_DOWNLOAD");
  }

  public IServerOrder getOrder()
  {
    return o;
  }

  public String getOutputDirWin()
  {
    return outputdir_win;
  }

  /**
   * For a new job it draws random longs until one is nonnegative, reduces it modulo 10^15 and
   * keeps it once a new directory of that name was created; an existing name or a failed mkdir
   * draws again. Example: 1234567890123456789 becomes 567890123456789. A restored rnum only
   * rebuilds the path and creates nothing.
   */
  private synchronized void getOutputDir()
  {
    if (rnum==null)
    {
      while (true)
      {
        rnum = new Long(r.nextLong());
        if (rnum<0) continue;
        rnum=new Long((rnum.longValue())%rmod);
        outputdir_win=ConfigDB.getDownloadDirWin()+"/"+rnum;
        File f = new File(outputdir_win);
        if (!f.exists() && f.mkdir()) break;
      }
    }
    else outputdir_win=ConfigDB.getDownloadDirWin()+"/"+rnum;
  } 

  /**
   * Renders the confirmation text into the output directory, mails it when mails are on and marks
   * the order CONFIRMED. Any exception or a failed mail returns false and leaves the order status
   * unchanged.
   */
  public boolean confirmOrder()
  {
    try
    {
      Hashtable d = new Hashtable(100);
      prepareOptions();
      Enumeration e = options.keys();
      while(e.hasMoreElements())
      {
        String name=(String)e.nextElement();
        // Only String-valued options are handed to the template, as "OPT.<name>"; values of other
        // types are skipped by this class-name test.
        String type=options.get(name).getClass().getName().toUpperCase();
        if (type.indexOf("STRING")>=0)
        {
          String value=(String)options.get(name);
          d.put("OPT."+name,value);
        }
      }
      d.put("orderno",""+o.getOrderNo());
      d.put("topics",topicsToString());
      d.put("range",getMinRange()+" .. "+getMaxRange());
      d.put("product",o.getProduct().getDisplayName());
      // The price is shown with the fixed "SFr. " label.
      d.put("price","SFr. "+o.getPrice());
      String inputfile,outputfile;
      // Shipping 1 means e-mail delivery. The template is the confirm_email_template param, else
      // the first of confirm_email and confirm_email.html that exists, else confirm_email.txt.
      // Other shipping uses confirm_mail.
      if (o.getShipping()==1)
      {
        d.put("shipping","EMAIL");
        String template=getParam("confirm_email_template");
        if (template==null)
        {
          template="confirm_email";
          if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
            template="confirm_email.html";
          if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
            template="confirm_email.txt";
        }
        inputfile=ConfigDB.getTemplateDir()+"/"+language+"/"+template;
      }
      else
      {
        d.put("shipping","MAIL");
        inputfile=ConfigDB.getTemplateDir()+"/"+language+"/confirm_mail";
      }
      // The template's file type decides both the preprocessor and the output name, confirm.html
      // or confirm.txt.
      if (FileUtil.isHTMLFile(inputfile))
      {
        outputfile=outputdir_win+"/confirm.html";
        FilePreprocessor.processHTML(inputfile,outputfile,d);
      }
      else
      {
        outputfile=outputdir_win+"/confirm.txt";
        FilePreprocessor.process(inputfile,outputfile,d);
      }
      if (send_email)
      {
        // The confirm_email param overrides the customer's address, so confirmations can be sent
        // elsewhere.
        String email=getParam("confirm_email");
        if (email==null) email=o.getEMail();
        if (!GeoShopServer.app.sendEMail(email,null,ConfigDB.getConfirmationSubject(o.getOrderNo()),outputfile,null,""+getId())) return false;
      }
      o.setStatus("CONFIRMED");
      OrderDB.update(o);
    }
    catch (Exception e)
    {
      Log.error("unable to confirm order",e);
      return false;
    }
    return true;
  }

  /**
   * Returns a new model with the same name whose topics are looked up again in ConfigDB, so
   * current topic definitions replace those stored in the order.
   */
  private IServerModel updateModel(IServerModel im)
  {
    String mname=im.getModelName();
    IServerModel m = new IServerModel(mname);
    Enumeration e = im.getTopicNames();
    while (e.hasMoreElements())
    {
      m.addTopic(ConfigDB.getTopic(mname,(String)e.nextElement()));
    }
    return m;
  }

  /**
   * Has the side effect of replacing the selection's models with refreshed ones. Indexes come from
   * the product's explicit file list, which also resets the selection range, or from the selection
   * alone, and are then narrowed by the price options' file list.
   */
  private Vector getIndexes()
  {
    Vector models=s.getParams();
    Vector params = new Vector(5);
    for (int i=0;i<models.size();i++)
    {
      params.add(updateModel((IServerModel)models.elementAt(i)));
    }
    s.setParams(params);
    Vector indexes;
    if (o.getProduct().getFiles().size()>0)
    {
      indexes=DataIndex.getDataIndexes(s,o.getProduct().getFiles(),true);
      DataIndex.setRangeFromFiles(s,o.getProduct().getFiles());
    }
    else
    {
      indexes=DataIndex.getDataIndexes(s);
    }
    if (price_opts==null || price_opts.get("file1")==null) return indexes;
    // update indexes by file selection
    Vector filtered_indexes = new Vector(indexes.size());
    for (int i=0;i<indexes.size();i++)
    {
      Index ind=(Index)indexes.elementAt(i);
      // Match key is "model\file" in lower case, e.g. model "Roads" and file "A.itf" give
      // "roads\a.itf"; price option files must use the same backslash form.
      String indfile=(ind.getModel()+"\\"+ind.getDataFileName()).toLowerCase();
      // The scan stops at the first missing number, so with file1, file2 and file4 the entry file4
      // is never checked.
      for (int j=1;(price_opts.get("file"+j))!=null;j++)
      {
        String file=((String)(price_opts.get("file"+j))).toLowerCase();
        if (file.equals(indfile))
        {
          filtered_indexes.add(ind);
          break;
        }
      }
    }
    return filtered_indexes;
  }

  /**
   * The order of steps matters: the directory and order number must exist before the zip path is
   * stored, setOrder must precede getIndexes, and price_opts is set first so the input size counts
   * only the selected files.
   */
  public OrderJob(String user, String baseUser, IServerOrder order, Hashtable price_opts)
  {
    create(user,baseUser);
    getOutputDir();
    setOrder(order);
    order.setOrderNo(OrderDB.nextOrderNo());
    order.setFile(outputdir_win+"/"+getOutputFileName());
    this.price_opts=price_opts;
    // inputsize is the sum of the sizes of all selected indexes.
    inputsize=0;
    Vector indexes=getIndexes();
    Enumeration e1=indexes.elements();
    while (e1.hasMoreElements())
    {
      Index ind=(Index)e1.nextElement();
      inputsize+=ind.getSize();
    }
    // Names of the selected models, used below as a set to pick the product services that apply.
    Hashtable modelnames=new Hashtable(5);
    Enumeration e=s.getParams().elements();
    while (e.hasMoreElements())
    {
      IServerModel m=(IServerModel)e.nextElement();
      modelnames.put(m.getModelName(),"");
    }
    // The order is saved unconfirmed; execute confirms it on the first run.
    o.setStatus("NOT CONFIRMED");
    OrderDB.write(o);
    setInfo("delivery of order "+o.getOrderNo()+" (product="+product_name+", size="+inputsize+")");
    Hashtable services=ProductDB.getServices(product_name);
    Log.message("services of product "+product_name+"="+services);
    Enumeration e2=services.keys();
    while (e2.hasMoreElements())
    {
      String model=(String)e2.nextElement();
      // A service is registered when its key names a selected model or is "*", the catch-all for
      // all models.
      if (modelnames.get(model)!=null || model.compareTo("*")==0)
      {
        setService((String)services.get(model));
      }
    }
  }

  // return the data files of the model's indexes containing one of its topics
  private Vector getIndexFiles(IServerModel m, Vector indexes)
  {
    Vector files = new Vector(20);
    String mname=m.getModelName();
    Enumeration e1 = indexes.elements();
    while (e1.hasMoreElements())
    {
      Index ind = (Index)e1.nextElement();
      // Indexes of other models are skipped; an index is taken once even if several of the model's
      // topics match.
      if (!mname.equals(ind.getModel())) continue;
      Enumeration e2 = m.getTopicNames();
      while (e2.hasMoreElements())
      {
        String topic = (String)e2.nextElement();
        if (ind.containsTopic(topic))
        {
          files.addElement(ind.getDataFileName());
          break; // one topic matching is sufficient
        }
      }
    }
    return files;
  }

  /**
   * Comma-joined topic names, e.g. topics Main and Side give "Main,Side"; a model without topics
   * gives "", which executeOrder uses to skip it.
   */
  private String getTopics(IServerModel m)
  {
    String result="";
    Enumeration topics=m.getTopicNames();
    while (topics.hasMoreElements())
    {
      String topic=(String)topics.nextElement();
      if (result.compareTo("")==0) result=topic;
      else result+=","+topic;
    }
    return result;
  }

  // add a unique filename
  private void addFile(Vector files,String file)
  {
    // Duplicates are detected case-insensitively, and a file is only added when it exists under
    // the pool directory.
    for (int i=0;i<files.size();i++)
    {
      String fname=((String)files.elementAt(i)).toLowerCase();
      if (fname.equals(file.toLowerCase())) return;
    }
    if (FileUtil.fileExists(ConfigDB.getPoolDir()+"/"+file))
      files.addElement(file);
  }

  /**
   * Adds each index file of the model to the list as "model/file" and writes one line per file to
   * data.txt with its date, or "no files found" when there is none.
   */
  private void addModelFiles(IServerModel m, Vector indexes, Vector files)
  {
    String mname = m.getModelName();
    writelnData("input files from model "+mname);
    boolean files_found=false;
    Vector indexfiles = getIndexFiles(m,indexes);
    int findex=0;
    Enumeration e = indexfiles.elements();
    while (e.hasMoreElements())
    {
      findex++;
      String itfname=(String)e.nextElement();
      String itffile=ConfigDB.getPoolDir()+"/"+mname+"/"+itfname;
      // The index path swaps ".itf" for ".idx"; a name without ".itf" yields the data file path
      // itself.
      String idxfile=ConfigDB.getPoolDir()+"/"+mname+"/"+itfname.replace(".itf",".idx");
      addFile(files,mname+"/"+itfname);
      // write last date info
      String filedate=idxfile;
      String message="last uploaded on";
      // In DATE mode the data file's date is reported as "date file"; otherwise the index file's
      // date is reported as "last uploaded on".
      if (ConfigDB.getDataInfoDate().equals("DATE"))
      {
        filedate=itffile;
        message="date file";
      }
      // BRIEF mode writes a running number instead of the name, e.g. "   file 2 date file ..." for
      // the second file.
      if (ConfigDB.getDataInfo().equals("BRIEF"))
        writelnData("   file "+findex+" "+message+" "+FileUtil.getDateString(filedate));
      else
        writelnData("   "+itfname+" "+message+" "+FileUtil.getDateString(filedate));
      files_found=true;
    }
    if (!files_found) writelnData("   no files found");
  }

  /**
   * Writes files.dat, one path per CRLF line, then runs the service mservice with fresh options.
   * The product's service entry for the model, or "*" when mname is null, decides how: a String
   * runs once, a Hashtable is merged in and runs once, a Vector of Hashtables runs each entry in
   * order until one returns nonzero. No entry returns 1.
   */
  private int executeService(String mservice, String mname, String topics, Vector selected_files)
  {
    String pfile=getTempDir()+"/files.dat";
    try
    {
      // This local o is the stream and hides the order field only inside the try block; the order
      // field is used again below.
      FileOutputStream o = new FileOutputStream(pfile);
      for (int i=0;i<selected_files.size();i++)
        o.write(((String)selected_files.elementAt(i)+"\r\n").getBytes());
      // Data files unpacked from remote orders are listed too, with a path starting "../temp/<job
      // id>/remote/".
      String rfiles[] = new File(getTempDir()+"/remote").list();
      // The remote directory exists only after unzipRemoteOrder unpacked remote results, so
      // local-only orders list just the selected files.
      if (rfiles!=null)
      {
        for (int i=0;i<rfiles.length;i++)
        {
          String rfile = rfiles[i].toLowerCase();
          if (rfile.endsWith(".itf"))
            o.write(("../temp/"+getId()+"/remote/"+rfile+"\r\n").getBytes());
        }
      }
      o.close();
    }
    catch (Exception e)
    {
      Log.error("unable to write to parameter file files.dat",e);
      return 1;
    }
    prepareOptions();
    options.put("input_files",pfile);
    // The no_input_files flag is set when no local files were selected, even if remote files are
    // listed in files.dat.
    if (selected_files.size()==0) options.put("no_input_files","");
    options.put("topics", topics);
    Object s;
    if (mname!=null)
    {
      // A named model must be known to ModelDB, which supplies the model file path and INTERLIS
      // version for the service.
      options.put("model",ModelDB.getModel(mname).getModelFilePath());
      options.put("model_version",ModelDB.getModel(mname).getINTERLISVersion());
      options.put("model_name",mname);
      s = o.getProduct().getServices().get(mname);
    }
    else
    {
      s = o.getProduct().getServices().get("*");
    }
    if (s!=null)
    {
      if (s instanceof String)
      {
        return ICSServerDB.executeService(this,mservice,getUser(),options);
      }
      else if (s instanceof Hashtable)
      {
        Hashtable sm = (Hashtable)s;
        Util.mergeHashtables(options,sm);
        return ICSServerDB.executeService(this,mservice,getUser(),options);
      }
      else
      {
        Vector sv=(Vector)s;
        for (int i=0;i<sv.size();i++)
        {
          Hashtable sm=(Hashtable)sv.elementAt(i);
          Util.mergeHashtables(options,sm);
          int status = ICSServerDB.executeService(this,mservice,getUser(),options);
          if (status!=0) return status;
        }
        return 0;
      }
    }
    else
    {
      Log.error("no service found for model "+mname);
      return 1;
    }
  }

  /**
   * Copies every file of the directory whose name, as FileUtil.getFileName returns it, equals the
   * lowercased model name, except .ili files. Example: model "Roads" copies "roads.pdf". A missing
   * directory gives a null listing and nothing is copied.
   */
  private void copyMetaInfoSub(String modeldir, String mname)
  {
    File f = new File(modeldir);
    if (f==null) return;
    String files[]=f.list();
    if (files==null) return;
    for (int i=0;i<files.length;i++)
    {
      if (FileUtil.getExtension(files[i]).compareTo("ili")==0) continue;
      if (!FileUtil.getFileName(files[i]).equals(mname.toLowerCase())) continue;
      FileUtil.copyFile(modeldir+"/"+files[i],outputdir_win);
    }
  }

  private void copyMetaInfo(String mname)
  {
    // The model's metadata may sit in any of the three model directories, so all are searched.
    copyMetaInfoSub(ConfigDB.getModelDir(),mname);
    copyMetaInfoSub(ConfigDB.getModel22Dir(),mname);
    copyMetaInfoSub(ConfigDB.getModel23Dir(),mname);
  }

  /**
   * replaceAll treats prefix as a regular expression and removes every match anywhere, e.g.
   * "ds1_a_ds1_b" with "ds1_" gives "a_b".
   */
  private String shorten(String input, String prefix)
  {
    return input.replaceAll(prefix,"");
  }

  /**
   * Places a copy of this order on one remote data server and stores the remote number as ORDERNO
   * in the data_server table. It keeps the remote product named PRODUCT and only the models it
   * shares with the local order, removes the server name prefix from files, user prefix, filters
   * and selection prefix, turns mail off, and sets portal_orderno to the local order number.
   */
  private void sendRemoteOrder(Hashtable data_server) throws Exception
  {
    String server=(String)data_server.get("SERVER");
    if (!httpOrHttps(server)) // if server="localhost" or server="localhost:3501",
    {                           // then http:// will be added before "localhost"
      int index = server.indexOf(":");
      if (index==-1) server="http://"+server+":3501";
      else if (index>0) server="http://"+server;
    }
    ClientSession s = new ClientSession();
    s.connect(server,(String)data_server.get("USER"),(String)data_server.get("PASSWORD"),"geoshop");
    String product_name=(String)data_server.get("PRODUCT");
    if (product_name==null)
    {
      s.disconnect();
      throw new Exception("PRODUCT has to be defined for data_server "+server);
    }
    // Only products that the remote account may order are listed, hence the missing-product case
    // is reported as a missing privilege.
    Vector products=s.getProducts();
    IServerProduct pro=null;
    Enumeration e=products.elements();
    while (e.hasMoreElements())
    {
      IServerProduct candidate=(IServerProduct)e.nextElement();
      if (candidate.getName().equals(product_name))
      {
        pro=candidate;
        break;
      }
    }
    if (pro==null)
    {
      s.disconnect();
      throw new Exception("no privilege found for product "+product_name);
    }
    if (o.getProduct().getFiles().size()==0)
    {
      pro.setRange(o.getProduct().getMinX(),o.getProduct().getMinY(),o.getProduct().getMaxX(),o.getProduct().getMaxY());
    }
    // Maps each remote model name to itself, so the loop below keeps exactly the local models the
    // remote product knows.
    Hashtable mmapping=new Hashtable(pro.getModels().size());
    for (int i=0;i<pro.getModels().size();i++)
    {
      IServerModel m=(IServerModel)pro.getModels().elementAt(i);
      mmapping.put(m.getModelName(),m.getModelName());
    }
    Vector mselection=new Vector(o.getProduct().getModels().size());
    for (int i=0;i<o.getProduct().getModels().size();i++)
    {
      IServerModel m=new IServerModel((IServerModel)o.getProduct().getModels().elementAt(i));
      if (mmapping.get(m.getModelName())!=null)
      {
        m.setModelName((String)mmapping.get(m.getModelName()));
        mselection.add(m);
      }
    }
    pro.setModels(mselection);
    IServerOrder o2=new IServerOrder(o);
    o2.setServer((String)data_server.get("SERVER"));
    o2.setProduct(pro);
    Hashtable p=pro.getParams();
    // The local product params are merged into the remote product's params before the fixed
    // overrides below.
    Util.mergeHashtables(p,o.getProduct().getParams());
    p.put("send_email","off");
    p.put("portal_orderno",""+o.getOrderNo());
    // "output" is removed so the remote server does not copy results to a share.
    p.remove("output");
    // Local file names carry the server name and an underscore, e.g. NAME "DS1" gives the prefix
    // "ds1_".
    String data_server_prefix=((String)data_server.get("NAME")+"_").toLowerCase();
    // files
    Vector files = new Vector(10);
    Vector fs=o.getProduct().getFiles();
    for (int i=0;i<fs.size();i++)
    {
      String f=(String)fs.elementAt(i);
      int ind=f.indexOf("\\");
      String model=f.substring(0,ind);
      String fname=f.substring(ind+1+data_server_prefix.length());
      files.add(model+"\\"+fname);
    }
    pro.setFiles(files);
    IServerUser u=UserDB.getUser(getUser());
    if (u.getPrefix()!=null)
      u.setPrefix(shorten(u.getPrefix(),data_server_prefix));
    Hashtable file_filter=u.getFileFilter();
    if (file_filter==null) file_filter = new Hashtable(0);
    Hashtable ff = new Hashtable(file_filter.size());
    Enumeration e1 = file_filter.keys();
    while (e1.hasMoreElements())
    {
      String model=(String)e1.nextElement();
      String filter=(String)file_filter.get(model);
      ff.put(model,shorten(filter,data_server_prefix));
    }
    u.setFileFilter(ff);
    o2.setUserDef(u);
    o2.setUser(u.getName());
    // The selection prefix loses the server prefix only when the data server is not marked LOCAL,
    // or LOCAL is OFF.
    if (p.get("selection_prefix")!=null &&
       (data_server.get("LOCAL")==null || data_server.get("LOCAL").equals("OFF")))
    {
      String selection_prefix=((String)p.get("selection_prefix")).toLowerCase();
      if (selection_prefix.startsWith(data_server_prefix))
        p.put("selection_prefix",selection_prefix.substring(data_server_prefix.length()));
    }
    // transfer price options
    Hashtable preferences=u.getPreferences();
    Enumeration e2=preferences.keys();
    while (e2.hasMoreElements())
    {
      String key=(String)e2.nextElement();
      if (!key.startsWith("price.")) continue;
      o2.getProduct().getParams().put(key,preferences.get(key));
    }
    s.calculatePrice(o2);
    // ORDERNO stored here is read later by waitRemoteOrder, the download name check and
    // deleteRemoteOrder.
    data_server.put("ORDERNO",new Integer(s.sendOrder(o2)));
    s.disconnect();
  }

  private String waitRemoteOrder(Hashtable data_server) throws Exception
  {
    String server=(String)data_server.get("SERVER");
    if (!httpOrHttps(server)) // if server="localhost" or server="localhost:3501",
    {                           // then http:// will be added before "localhost"
      int index = server.indexOf(":");
      if (index==-1) server="http://"+server+":3501";
      else if (index>0) server="http://"+server;
    }
    ClientSession s = new ClientSession();
    s.connect(server,(String)data_server.get("USER"),(String)data_server.get("PASSWORD"),"geoshop");
    int orderno=((Integer)data_server.get("ORDERNO")).intValue();
    IServerOrder o=s.getOrder(orderno);
    s.disconnect();
    String url=null;
    if (o.getStatus().equals("DELIVERED"))
    {
      String file=o.getFile().replace('\\','/');
      url=server+file.substring(file.indexOf("/download/"));
    }
    else if (o.getStatus().equals("STOPPED"))
    {
      throw new Exception("remote order stopped");
    }
    return url;
  }

  /**
   * Copies the response in chunks of up to 2,000,000 bytes until read returns 0 or less, then logs
   * size and rate. The elapsed time is floored to 1 s, so 6,000,000 bytes in 0.4 s log 6000000
   * bytes/second.
   */
  private void downloadRemoteOrder(Hashtable data_server, String url, String oname) throws Exception
  {
    FileOutputStream out = new FileOutputStream(oname);
    long start_time=System.currentTimeMillis();
    URL u = new URL(url);
    URLConnection c = u.openConnection();
    InputStream in = c.getInputStream();
    long lengthr=0;
    int buffer_size=2000000;
    byte[] buffer=new byte[buffer_size];
    while (true)
    {
      int l = in.read(buffer,0,buffer_size);
      if (l<=0) break;
      out.write(buffer,0,l);
      out.flush();
      lengthr+=l;
    }
    in.close();
    out.close();
    int time=(int)((System.currentTimeMillis()-start_time)/1000);
    if (time<=0) time=1;
    appendToLog("   length of content is "+lengthr);
    appendToLog("   downloaded in "+time+" seconds at "+(int)(lengthr/time)+" bytes/second.");
  }

  /**
   * Removes the remote order after its data was fetched or its processing failed, through an order
   * administration session.
   */
  private void deleteRemoteOrder(Hashtable data_server, int orderno) throws Exception
  {
    String server=(String)data_server.get("SERVER");
    if (!httpOrHttps(server)) // if server="localhost" or server="localhost:3501",
    {                           // then http:// will be added before "localhost"
      int index = server.indexOf(":");
      if (index==-1) server="http://"+server+":3501";
      else if (index>0) server="http://"+server;
    }
    OrderSession s = new OrderSession();
    s.connect(server,(String)data_server.get("USER"),(String)data_server.get("PASSWORD"));
    OrderAdmin.deleteOrder2(orderno);
    s.disconnect();
  }

  /**
   * Unpacks into remote_<server> and copies each data file into the shared remote directory, which
   * executeService lists. Delivery and price files, the order image and .ili files are skipped,
   * and names get the server prefix once. For server "ds1", "a.itf" becomes "ds1_a.itf" while
   * "ds1_b.itf" keeps its name.
   */
  private void unzipRemoteOrder(String data_server, String zipfile) throws Exception
  {
    String output_dir_remote=getTempDir()+"/remote";
    FileUtil.createDirectory(output_dir_remote);
    String output_dir=getTempDir()+"/remote_"+data_server;
    FileUtil.createDirectory(output_dir);
    ZIP.unzip(zipfile,output_dir);

    // copy extracted data files to the remote directory
    File f = new File(output_dir);
    String files[] = f.list();
    if (files==null) return;
    for (int i=0;i<files.length;i++)
    {
      String file = files[i].toLowerCase();
      if (file.equals("deliver.html")) continue;
      if (file.equals("confirm.html")) continue;
      if (file.equals("price.txt")) continue;
      if (file.equals("order.gif")) continue;
      if (file.endsWith(".ili")) continue;
      if (file.startsWith(data_server+"_"))
        FileUtil.copyFile(output_dir+"/"+file,output_dir_remote+"/"+file);
      else
        FileUtil.copyFile(output_dir+"/"+file,output_dir_remote+"/"+data_server+"_"+file);
    }
  }

  /**
   * Finds data servers from index file names, places one remote order per server, polls until each
   * is delivered, then downloads, unpacks and by default deletes it. Returns false when stopped or
   * when a delivered file name does not match, otherwise false if any server failed.
   */
  private boolean processRemoteOrders()
  {
    Vector indexes=getIndexes();
    boolean status=true;
    data_servers=new Vector(10);
    Hashtable download_servers = new Hashtable(10);
    for (int i=0;i<indexes.size();i++)
    {
      Index ind=(Index)indexes.elementAt(i);
      String fname=ind.getDataFileName();
      // The server name is the part before the first "_"; names without one, or starting with it,
      // are local files.
      if (fname.indexOf("_")<=0) continue;
      String server_name=fname.substring(0,fname.indexOf("_"));
      Hashtable data_server=ConfigDB.getDataServer(server_name);
      // Only configured data servers count, and each appears once in data_servers even if many
      // files name it.
      if (data_server==null) continue;
      for (int j=0;j<data_servers.size();j++)
      {
        Hashtable ds=(Hashtable)data_servers.elementAt(j);
        if (ds.get("NAME").equals(data_server.get("NAME")))
        {
          data_server=null;
          break;
        }
      }
      if (data_server==null) continue;
      String output_dir=getTempDir()+"/remote_"+data_server.get("NAME");
      // An existing remote_<name> directory means that server's data was already loaded in an
      // earlier run, so it is not ordered again.
      if (FileUtil.directoryExists(output_dir))
      {
        download_servers.put(data_server,data_server);
        continue;
      }
      data_servers.add(data_server);
    }
    Enumeration e = download_servers.elements();
    while (e.hasMoreElements())
    {
      Hashtable download_server=(Hashtable)e.nextElement();
      appendToLog("data from server "+download_server.get("NAME")+" already loaded.");
    }
    Vector send_servers = new Vector(10);
    for (int k=0;k<data_servers.size();k++)
    {
      Hashtable data_server=(Hashtable)data_servers.elementAt(k);
      try
      {
        appendToLog("starting remote order on data server "+data_server.get("NAME")+"/"+data_server.get("SERVER")+" ...");
        sendRemoteOrder(data_server);
        appendToLog("remote order "+data_server.get("ORDERNO")+" started on data server "+data_server.get("NAME")+".");
        send_servers.add(data_server);
      }
      catch (Exception e1)
      {
        appendToLog("unable to execute product "+o.getProduct().getName()+" on remote server "+data_server.get("SERVER")+" "+e1.toString());
        e1.printStackTrace();
        status=false;
      }
    }
    // Only servers whose order was placed are polled; servers that failed to accept the order are
    // dropped.
    data_servers=send_servers;
    Vector active_data_servers = null;
    while (data_servers.size()>0)
    {
      active_data_servers=new Vector(data_servers.size());
      for (int k=0;k<data_servers.size();k++)
      {
        Hashtable data_server=(Hashtable)data_servers.elementAt(k);
        // wait for delivery of remote order
        try
        {
          // Each pending server costs a 5 s pause per round, so three pending servers make one
          // round last at least 15 s.
          Thread.sleep(5000);
          if (stopped)
          {
            appendToLog("job stopped by admin.");
            return false;
          }
          String url=waitRemoteOrder(data_server);
          if (url==null)
          {
            active_data_servers.add(data_server);
            continue;
          }
          // A delivered file whose name differs from the expected zip name, which carries the remote
          // order number, ends all remote processing with failure.
          if (!url.toLowerCase().endsWith(getOutputFileName().replace(""+o.getOrderNo(),""+data_server.get("ORDERNO")))) return false;
          if (!httpOrHttps(url)) url="http://"+url;
          // All servers reuse this one temporary zip, which is deleted after each unpack.
          String oname=getTempDir()+"/remote.zip";
          appendToLog("downloading remote order "+data_server.get("ORDERNO")+" from data server "+data_server.get("NAME")+" at "+url+" ...");
          downloadRemoteOrder(data_server,url,oname);
          appendToLog("download done.");
          unzipRemoteOrder((String)data_server.get("NAME"),oname);
          FileUtil.deleteFile(oname);
          appendToLog("remote order "+data_server.get("ORDERNO")+" executed on data server "+data_server.get("NAME")+".");
        }
        catch (Exception e1)
        {
          appendToLog("unable to execute product "+o.getProduct().getName()+" on remote server "+data_server.get("SERVER")+" "+e1.toString());
          e1.printStackTrace();
          status=false;
        }
        try
        {
          // Cleanup runs after a delivery or a failure, never for a server still pending, which
          // left the loop above through continue.
          int orderno=((Integer)data_server.get("ORDERNO")).intValue();
          if (ConfigDB.getOptionNVL("DELETE_REMOTE_ORDER","ON").equals("ON"))
            deleteRemoteOrder(data_server,orderno);
        } catch (Exception e1) {}
      }
      // The next round polls only the servers whose orders were not yet delivered.
      data_servers=active_data_servers;
    }
    return status;
  }

  /**
   * Confirms an unconfirmed order first, marks it PROCESSING and fetches remote data before any
   * local service runs, because services read the unpacked remote files.
   */
  private int executeOrder()
  {
    if (o.getStatus().equals("NOT CONFIRMED") && !confirmOrder()) return 1;
    int status = 0;
    o.setStatus("PROCESSING");
    OrderDB.update(o);
    if (!processRemoteOrders()) return 1;
    Vector models=s.getParams();
    data=null;
    try
    {
      if (!ConfigDB.getDataInfo().equals("OFF"))
        data=new FileOutputStream(outputdir_win+"/data.txt");
    }
    catch (Exception e) {}
    Vector indexes=getIndexes();
    Vector selected_files=null;
    Hashtable services=ProductDB.getServices(product_name);
    // A "*" service runs once at the end for all models, with files and topics collected over all
    // of them. Otherwise each model with its own service runs separately and the first nonzero
    // status stops the loop.
    String mservice=(String)services.get("*");
    boolean multi_service = (mservice!=null);
    String topics="";
    if (multi_service) selected_files=new Vector(200);
    Enumeration e=models.elements();
    while (e.hasMoreElements())
    {
      IServerModel m=updateModel((IServerModel)e.nextElement());
      String t=getTopics(m);
      // Models without topics are skipped entirely: no metadata, no files and no data info lines.
      if (t.compareTo("")==0) continue;
      String mname=m.getModelName();
      copyMetaInfo(mname);
      if (!multi_service) selected_files=new Vector(200);
      addModelFiles(m,indexes,selected_files);
      if (topics.compareTo("")==0) topics=""+t;
      else topics+=","+t;
      if (multi_service) continue;
      mservice=(String)services.get(mname);
      // A model without its own service still gets its metadata copied and its files listed in
      // data.txt, but nothing is processed for it.
      if (mservice==null) continue;
      status=executeService(mservice,mname,t,selected_files);
      if (status!=0) break;
    }
    // In the catch-all case the topics are combined across models, e.g. "Main,Side,All".
    if (multi_service) status=executeService(mservice,null,topics,selected_files);
    if (data!=null) try {data.close();} catch (Exception e1) {}
    return status;
  }

  private String getMinRange()
  {
    // Both ranges give "x/y" with coordinates truncated towards zero.
    return (long)s.getMinX()+"/"+(long)s.getMinY();
  }

  private String getMaxRange()
  {
    return (long)s.getMaxX()+"/"+(long)s.getMaxY();
  }

  /**
   * Gives the model's display name with its topics, e.g. "Roads(Main,Side)".
   */
  private String modelToString(IServerModel m)
  {
    String result="";
    Enumeration e = m.getTopicNames();
    while (e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      if (result.compareTo("")==0) result=s;
      else result+=","+s;
    }
    return m.getDisplayName()+"("+result+")";
  }

  private String topicsToString()
  {
    // Joins all selected models, e.g. "Roads(Main,Side),Parcels(All)", for the mail templates.
    Vector models=s.getParams();
    String result="";
    Enumeration e = models.elements();
    while (e.hasMoreElements())
    {
      IServerModel m=(IServerModel)e.nextElement();
      String s=modelToString(m);
      if (result.compareTo("")==0) result=s;
      else result+=","+s;
    }
    return result;
  }

  /**
   * With output_zip only the zip is copied there. Otherwise, with output set, every file matching
   * output_filter except the zip is copied. Without either param nothing is copied.
   */
  private void copyNTFS()
  {
    if (params==null) return;
    String output_zip=(String)params.get("output_zip");
    if (output_zip!=null)
    {
      FileUtil.copyFile(outputdir_win+"/"+getOutputFileName(),output_zip);
      return;
    }
    String output=(String)params.get("output");
    if (output==null) return;
    File f = new File(outputdir_win);
    String files[] = f.list();
    if (files==null) return;
    String output_filter=(String)params.get("output_filter");
    for (int i=0;i<files.length;i++)
    {
      // getOutputFileName is already lower case, so the comparison with the lowercased listing
      // name is case-insensitive.
      if (files[i].toLowerCase().compareTo(getOutputFileName())==0) continue; // skip the zip file
      if (StringUtil.matchesWithWildcards(files[i].toLowerCase(),output_filter))
        FileUtil.copyFile(outputdir_win+"/"+files[i],output);
    }
  }

  /**
   * Uploads results by FTP when ftp_server is set. The user defaults to anonymous, and the
   * password comes from ftp_password, then ftp_passwd, then the FTP user's "order.email"
   * preference. Without any password nothing is sent. Errors are logged and a disconnect is
   * attempted.
   */
  private void copyFTP()
  {
    if (params==null) return;
    String ftp_server=(String)params.get("ftp_server");
    if (ftp_server==null) return;
    String ftp_user=(String)params.get("ftp_user");
    if (ftp_user == null) ftp_user = "anonymous";
    String ftp_password=(String)params.get("ftp_password");
    if (ftp_password==null) ftp_password=(String)params.get("ftp_passwd");
    if (ftp_password==null)
    {
      IServerUser u = UserDB.getUser(ftp_user);
      ftp_password=(String)u.getPreference("order.email");
      if (ftp_password==null) return;
    }
    String ftp_dir=(String)params.get("ftp_dir");
    String ftp_file=(String)params.get("ftp_file");
    String output_filter=(String)params.get("output_filter");
    File f = new File(outputdir_win);
    String files[] = f.list();
    if (files==null) return;
    boolean ftp_binary = true;
    // Transfers are binary unless ftp_mode is set to something other than "bin"; passive mode
    // stays on unless ftp_passive_mode is set to something other than "on".
    if (params.get("ftp_mode")!=null && !((String)params.get("ftp_mode")).equals("bin")) ftp_binary=false;
    boolean ftp_passive_mode = true;
    if (params.get("ftp_passive_mode")!=null && !((String)params.get("ftp_passive_mode")).toLowerCase().equals("on")) ftp_passive_mode=false;
    int ftp_port = 21;
    if (params.get("ftp_port")!=null) ftp_port=Integer.parseInt((String)params.get("ftp_port"));
    boolean ftp_mkdir = false;
    if (params.get("ftp_mkdir")!=null && ((String)params.get("ftp_mkdir")).toLowerCase().equals("on")) ftp_mkdir=true;
    boolean ftp_zip = false;
    if (params.get("ftp_zip")!=null && ((String)params.get("ftp_zip")).toLowerCase().equals("on")) ftp_zip=true;
    FTPClientProxy ftp = new FTPClientProxy();
    try
    {
      ftp.connect(ftp_server,ftp_port,ftp_user,ftp_password,ftp_passive_mode);
      ftp.setBinaryMode(ftp_binary);
      // ftp_mkdir creates and enters a remote directory named rnum and then ignores ftp_dir.
      if (ftp_mkdir)
      {
        ftp.makeRemoteDir(""+rnum);
        ftp.changeRemoteDir(""+rnum);
      }
      else if (ftp_dir!=null) ftp.changeRemoteDir(ftp_dir);
      // ftp_zip sends only the zip; otherwise every matching file except the zip is sent.
      if (ftp_zip) ftp.send(outputdir_win+"/"+getOutputFileName(),getOutputFileName());
      else for (int i=0;i<files.length;i++)
      {
        if (files[i].toLowerCase().compareTo(getOutputFileName())==0) continue; // skip the zip file
        if (!StringUtil.matchesWithWildcards(files[i].toLowerCase(),output_filter)) continue;
        // With ftp_file set, every matching file is sent under that one remote name.
        if (ftp_file!=null) ftp.send(outputdir_win+"/"+files[i],ftp_file);
        else ftp.send(outputdir_win+"/"+files[i],files[i]);
      }
      ftp.disconnect();
    }
    catch (Exception e)
    {
      Log.error("unable to send files by ftp",e);
      try {ftp.disconnect();} catch (Exception e1) {}
    }
  }

  /**
   * Empties the output directory except the zip and the order images, deleting subdirectories
   * recursively so only the deliverable stays for download.
   */
  private void deleteTempFiles()
  {
    File f = new File(outputdir_win);
    String files[] = f.list();
    if (files==null) return;
    for (int i=0;i<files.length;i++)
    {
      if (files[i].toLowerCase().compareTo(getOutputFileName())==0) continue; // keep the zip file
      if (files[i].toLowerCase().compareTo("order.gif")==0) continue; // not temp file
      if (files[i].toLowerCase().compareTo("order.jpg")==0) continue; // not temp file
      if (FileUtil.directoryExists(outputdir_win+"/"+files[i]))
        FileUtil.deleteDirectory(outputdir_win+"/"+files[i]);
      else
        FileUtil.deleteFile(outputdir_win+"/"+files[i]);
    }
  }

  /**
   * Download link of the zip: the download_dir_http param or the configured HTTP download base,
   * then rnum and the zip name, e.g. base "B" and rnum 567 give "B/567/order.zip".
   */
  public String getOrderURL()
  {
    if (params.get("download_dir_http")!=null)
      return (String)params.get("download_dir_http")+"/"+rnum+"/"+getOutputFileName();
    else return ConfigDB.getDownloadDirHTTP(o)+"/"+rnum+"/"+getOutputFileName();
  }

  public String getOutputDirHTTP()
  {
    return ConfigDB.getDownloadDirHTTP(o)+"/"+rnum;
  }

  /**
   * Runs the on_sendorder script through ICS with the current options and reports whether it
   * succeeded. Having no script, or no options built yet, counts as success.
   */
  public boolean executeOnSendOrder()
  {
    if (on_sendorder==null) return true;
    if (options==null) return true;
    ICS ics = new ICS();
    ics.setOpts(options);
    ics.setOpt("geoshop","");
    ics.setOpt("script",on_sendorder);
    if (ics.run()) return true;
    Log.error("unable to execute on_sendorder trigger function "+on_sendorder);
    return false;
  }

  /**
   * options is only built by prepareOptions, called from confirmOrder and executeService; if
   * neither ran yet, the script is skipped. The service used is the first key of the job's
   * registered services.
   */
  private int executePreExecute()
  {
    if (pre_execute==null) return 0;
    if (options==null) return 0;
    Hashtable services=getServices();
    if (services==null) return 0;
    if (services.size()==0) return 0;
    options.put("script",pre_execute);
    // Hashtable key order is not defined, so with several registered services any of them may run
    // the script.
    return ICSServerDB.executeService(this,(String)services.keys().nextElement(),getUser(),options);
  }

  private int executePostExecute()
  {
    if (post_execute==null) return 0;
    if (options==null) return 0;
    // The service name must come from the options, that is config, product params or return
    // options; without it the script is skipped.
    String service=(String)options.get("service");
    if (service==null) return 0;
    options.put("script",post_execute);
    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  /**
   * Renders the delivery text, removes optional files according to the *_IN_ZIP options and zips
   * the output directory. It then records the zip size, mails the customer for e-mail shipping,
   * copies results, cleans up and marks the order DELIVERED. A failed mail returns 1 before any
   * copying.
   */
  private int deliverOrder()
  {
    Hashtable d = new Hashtable(100);
    Enumeration e2 = options.keys();
    while(e2.hasMoreElements())
    {
      String name=(String)e2.nextElement();
      String type=options.get(name).getClass().getName().toUpperCase();
      if (type.indexOf("STRING")>=0)
      {
        String value=(String)options.get(name);
        d.put("OPT."+name,value);
      }
    }
    d.put("orderno",""+o.getOrderNo());
    // The template value for days is fixed at "3".
    d.put("days","3");
    d.put("orderurl",getOrderURL());
    d.put("topics",topicsToString());
    d.put("range",getMinRange()+" .. "+getMaxRange());
    d.put("product",o.getProduct().getDisplayName());
    d.put("price","SFr. "+o.getPrice());
    String inputfile,outputfile=null;
    String template=getParam("delivery_email_template");
    if (template==null)
    {
      template="deliver_email";
      if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
        template="deliver_email.html";
      if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
        template="deliver_email.txt";
    }
    inputfile=ConfigDB.getTemplateDir()+"/"+language+"/"+template;
    if (FileUtil.isHTMLFile(inputfile))
    {
      outputfile=outputdir_win+"/deliver.html";
      FilePreprocessor.processHTML(inputfile,outputfile,d);
    }
    else
    {
      outputfile=outputdir_win+"/deliver.txt";
      FilePreprocessor.process(inputfile,outputfile,d);
    }
    // remove textual informations from the ZIP if configured
    if (ConfigDB.getOptionNVL("DELIVER_IN_ZIP","ON").equals("OFF"))
    {
      String fname=outputdir_win+"/deliver.txt";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
      fname=outputdir_win+"/deliver.html";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    }
    if (ConfigDB.getOptionNVL("CONFIRM_IN_ZIP","ON").equals("OFF"))
    {
      String fname=outputdir_win+"/confirm.txt";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
      fname=outputdir_win+"/confirm.html";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    }
    if (ConfigDB.getOptionNVL("PRICE_IN_ZIP","ON").equals("OFF"))
    {
      String fname=outputdir_win+"/price.txt";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    }
    // DATAINFO_IN_ZIP defaults to OFF, so data.txt is left out of the zip unless it is set to ON.
    if (ConfigDB.getOptionNVL("DATAINFO_IN_ZIP","OFF").equals("OFF"))
    {
      String fname=outputdir_win+"/data.txt";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    }
    String fname_gif_save=null;
    // With ORDERIMAGE_IN_ZIP off, order.gif is moved aside before zipping and put back afterwards.
    // It then stays out of the zip but remains in the directory, where deleteTempFiles keeps it.
    if (ConfigDB.getOptionNVL("ORDERIMAGE_IN_ZIP","ON").equals("OFF"))
    {
      String fname=outputdir_win+"/order.gif";
      if (FileUtil.fileExists(fname))
      {
        fname_gif_save=getTempDir()+"/ordergif";
        FileUtil.copyFile(fname,fname_gif_save);
        FileUtil.deleteFile(fname);
      }
    }
    Log.message("zipping data files of job "+getId()+" ...");
    // Everything in the output directory matching "*.*" goes into the zip inside that same
    // directory.
    ZIP.zip(outputdir_win,"*.*",outputdir_win+"/"+getOutputFileName());
    try
    {
      o.setSize(FileUtil.getFileSize(outputdir_win+"/"+getOutputFileName()));
    } catch (Exception e1) { o.setSize(0); }
    if (fname_gif_save!=null && FileUtil.fileExists(fname_gif_save))
    {
      String fname=outputdir_win+"/order.gif";
      FileUtil.copyFile(fname_gif_save,fname);
      FileUtil.deleteFile(fname_gif_save);
    }

    // The delivery text is rendered again after zipping because the DELIVER_IN_ZIP step may have
    // deleted it, and the mail below sends this file.
    if (FileUtil.isHTMLFile(inputfile))
    {
      outputfile=outputdir_win+"/deliver.html";
      FilePreprocessor.processHTML(inputfile,outputfile,d);
    }
    else
    {
      outputfile=outputdir_win+"/deliver.txt";
      FilePreprocessor.process(inputfile,outputfile,d);
    }
    if (o.getShipping()==1)
    {
      if (outputfile==null)
      {
        if (FileUtil.isHTMLFile(inputfile))
        {
          outputfile=outputdir_win+"/deliver.html";
          FilePreprocessor.processHTML(inputfile,outputfile,d);
        }
        else
        {
          outputfile=outputdir_win+"/deliver.txt";
          FilePreprocessor.process(inputfile,outputfile,d);
        }
      }
      if (send_email)
      {
        String email=getParam("delivery_email");
        if (email==null) email=o.getEMail();
        // A failed delivery mail returns 1, so execute marks the order STOPPED and the files are
        // neither copied nor cleaned up.
        if (!GeoShopServer.app.sendEMail(email,null,ConfigDB.getDeliverySubject(o.getOrderNo()),outputfile,null,""+getId())) return 1;
      }
    }
    String fname=outputdir_win+"/confirm.txt";
    if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    fname=outputdir_win+"/confirm.html";
    if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    fname=outputdir_win+"/deliver.txt";
    if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    fname=outputdir_win+"/deliver.html";
    if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    // data.txt is only created when data info is not OFF, so only then can there be one to remove.
    if (!ConfigDB.getDataInfo().equals("OFF"))
    {
      fname=outputdir_win+"/data.txt";
      if (FileUtil.fileExists(fname)) FileUtil.deleteFile(fname);
    }
    copyNTFS();
    copyFTP();
    deleteTempFiles();
    o.setStatus("DELIVERED");
    OrderDB.update(o);
    return 0;
  }

  private int executePostDownload()
  {
    // Same rules as the post-execute script: it is skipped without a script, without options or
    // without a "service" option.
    if (post_download==null) return 0;
    if (options==null) return 0;
    String service=(String)options.get("service");
    if (service==null) return 0;
    options.put("script",post_download);
    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  /**
   * Runs the stages in order; each later stage runs only if all before returned 0. Any nonzero
   * status marks the order STOPPED, except a stop during order processing, which returns 999
   * without changing the status here.
   */
  public int execute()
  {
    // Reset so that a job run again after a stop proceeds normally.
    stopped=false;
    int status=executePreExecute();
    if (status==0)
    {
      status = executeOrder();
      if (stopped) return 999;
    }
    if (status==0) status=executePostExecute();
    if (status==0) status=deliverOrder();
    if (status==0) status=executePostDownload();
    if (status!=0)
    {
      o.setStatus("STOPPED");
      OrderDB.update(o);
    }
    return status;
  }

  /**
   * Asks every data server still pending to cancel the portal order, ignoring any errors, then
   * stops the job's services, sets state 1 and releases its servers. The flag is set last; the
   * polling loop sees it after its current 5 s pause.
   */
  public void stop()
  {
    Log.message("stopping order job "+getId()+" ...");
    if (data_servers!=null)
    {
      for (int i=0;i<data_servers.size();i++)
      {
        Hashtable data_server=(Hashtable)data_servers.elementAt(i);
        String server=(String)data_server.get("SERVER");
        if (!httpOrHttps(server))
        {
          int index = server.indexOf(":");
          if (index==-1) server="http://"+server+":3501";
          else if (index>0) server="http://"+server;
        }
        String user=(String)data_server.get("USER");
        String password=(String)data_server.get("PASSWORD");
        try
        {
          ClientSession s = new ClientSession();
          s.connect(server,user,password,"geoshop");
          s.cancelPortalOrder(o.getOrderNo());
          s.disconnect();
        } catch (Exception e) {}
      }
    }
    stopAllServices();
    setState(1);
    ICSServerDB.revokeServersFrom(this);
    Log.message("order job "+getId()+" stopped.");
    stopped=true;
  }

  /**
   * Empty constructor for a restored job; jobReadFrom supplies its state.
   */
  public OrderJob()
  {
  }

  public void jobWriteTo(SerialOutputStream o)
  {
    // The parameter o hides the order field, hence this.o for the order.
    o.write2("rnum",rnum);
    o.write2("order",this.o);
    o.write2("price_opts",price_opts);
  }

  /**
   * Reads name/value pairs until "}" or the end of input. setOrder reapplies the product settings,
   * and getOutputDir rebuilds the directory path from the restored rnum, or creates a new
   * directory when none was stored.
   */
  public void jobReadFrom(SerialInputStream i)
  {
    while(true)
    {
      String t=i.readNextToken();
      if (t==null || t.compareTo("}")==0) break;
      if (t.compareTo("rnum")==0) rnum=(Long)i.read();
      else if (t.compareTo("order")==0) setOrder((IServerOrder)i.read());
      else if (t.compareTo("price_opts")==0) price_opts=(Hashtable)i.read();
    }
    getOutputDir();
  }

}
