/*
 * Answers one request for a map image or object link, writing the HTTP response to the request's
 * output stream. execute checks the credentials or session, then dispatches on reqid to getImage1,
 * getImage2 or getLink1. Each of these returns one of four results. It can return a file name that
 * execute opens and streams from disk. It can fill fileBuffer and return a name such as
 * "result.png" that only labels the response. It can write the response itself and return null, or
 * report through error() and return null. The fields hold per-request state and are set anew by
 * every execute call.
 */
package unnamed;

import ch.tormelia.appserver.http.HTTPMessage;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.geomap.vector.VectorSession;
import ch.tormelia.util.CgiUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageImpl
{
  /**
   * Set first thing in execute, because error() reports through it.
   */
  private Request request;
  private Session session;

  /**
   * Raw value of the reqid parameter; error() strips it before use in messages.
   */
  private String reqid;

  /**
   * requestedFile and fileLength are set by getFile only in disk mode (fileBuffer null) and
   * consumed by sendFile.
   */
  private InputStream requestedFile;
  private String fileName;
  /**
   * In-memory response body; when non-null, getFile skips the disk and sendFile writes these bytes
   * under the name in fileName.
   */
  private byte[] fileBuffer;
  private long fileLength;

  private OutputStream out;

  /**
   * Display extent in model units, filled by recalcDisplayGeometry and then widened or narrowed by
   * the zoomarea parameter in getImage2.
   */
  private double modelLeft;
  private double modelRight;
  private double modelTop;
  private double modelBottom;
  private double modelWidth;
  private double modelHeight;

  private IServerUser serverUser;
  /**
   * Geomap server chosen by the active producer; execute adds it to the logged parameters when an
   * exception occurs.
   */
  private String server;

  private void error(String message)
  {
    // Non-alphanumeric characters are removed from reqid before it goes into the message, e.g.
    // "img-1<x>" becomes "img1x"; a null reqid prints as "null".
    String requestId = reqid;

    if (requestId != null)
      // strip all non-alphanumeric characters
      requestId = requestId.replaceAll("[^A-Za-z0-9]", "");

    String fullMessage = "ImageImpl(" + requestId + "): " + message;
    request.setError(3, fullMessage);
    Log.error(fullMessage);
  }

  // parameters as text for logging, without the password
  private String paramsForLog(Hashtable params)
  {
    // The clone keeps the caller's table intact; only the top-level "password" key is dropped, so
    // "user" and every other parameter still appear in the log text.
    Hashtable copy = (Hashtable)params.clone();

    copy.remove("password");
    return copy.toString();
  }

  private boolean getFile()
  {
    try
    {
      // In buffer mode there is nothing to open, so success is immediate.
      if (fileBuffer != null)
        return true;

      requestedFile = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
      fileLength = FileUtil.getFileSize(fileName);
      return true;
    }
    catch (FileNotFoundException e)
    {
      // A missing file is not logged; execute answers it with a bare 404 header.
      return false;
    }
    catch (Exception e)
    {
      // Any other failure is reported through error() and also yields false, so execute still
      // sends the 404 header after the error.
      error("getFile(): " + e);
      return false;
    }
  }

  private void sendFile() throws Exception
  {
    if (fileBuffer == null)
    {
      // The Content-Length comes from FileUtil's size of the file, which the copy loop below
      // relies on to know when to stop.
      HTTPMessage.writeResponseHeader(out, 200, fileName, System.currentTimeMillis(), fileLength);

      int buffersize = 2048;
      byte[] buffer = new byte[buffersize];
      int bytes_read;
      int bytes_sent = 0;

      try
      {
        // Copies in chunks of up to 2048 bytes until fileLength bytes have gone out; a 5000-byte
        // file typically needs reads of 2048, 2048 and 904.
        while (bytes_sent < fileLength)
        {
          bytes_read = requestedFile.read(buffer, 0, buffersize);
          out.write(buffer, 0, bytes_read);
          bytes_sent += bytes_read;
        }
        out.flush();
      }
      finally
      {
        // The input stream is closed even when writing to the client fails, and the exception
        // still reaches execute.
        requestedFile.close();
      }
      buffer = null;
    }
    else
    {
      // In buffer mode fileName is a label such as "result.png" or "result.html" rather than a
      // path, and the header length is the buffer size.
      HTTPMessage.writeResponseHeader(out, 200, fileName, System.currentTimeMillis(), fileBuffer.length);
      out.write(fileBuffer);
    }
    out.flush();
  }

  public void execute(Request request)
  {
    this.request = request;

    Hashtable params = request.getParams();

    // reqid is required in every case, while user and password are required only when no sessionid
    // is given.
    reqid = (String)params.get("reqid");

    String user = (String)params.get("user");
    String password = (String)params.get("password");
    String sessionid = (String)params.get("sessionid");

    out = request.getOutputStream();

    // Cleared so that an exception before a producer picks a server logs no stale name from an
    // earlier call.
    server = null;

    if (reqid == null)
    {
      error("parameter <reqid> is missing");
      return;
    }
    if (sessionid == null)
    {
      if (user == null)
      {
        error("parameter <user> is missing");
        return;
      }
      if (password == null)
      {
        error("parameter <password> is missing");
        return;
      }
    }

    try
    {
      if (sessionid != null)
      {
        // A non-numeric sessionid throws NumberFormatException, which ends in the catch below and
        // is logged together with the parameters.
        Session session = Session.getSession(Long.parseLong(sessionid));

        if (session == null)
        {
          error("invalid session id");
          return;
        }
        serverUser = session.getUser();
      }
      else
      {
        serverUser = UserDB.getUser(user, password);

        if (serverUser == null)
        {
          error("invalid user / password");
          return;
        }
      }

      if (ConfigDB.logImageRequests())
        Log.message("executing ImageImpl(" + reqid + ") for user " + serverUser.getName() + " ...");

      // Both are cleared before dispatch so that a buffer left from an earlier request on this
      // instance is never sent again.
      fileName = null;
      fileBuffer = null;

      // "image1" and "image1p" are handled identically by getImage1.
      if (reqid.compareTo("image1") == 0)
        fileName = getImage1(params);
      else if (reqid.compareTo("image1p") == 0)
        fileName = getImage1(params);
      else if (reqid.compareTo("image2") == 0)
        fileName = getImage2(params);
      else if (reqid.compareTo("link1") == 0)
        fileName = getLink1(params);
      else
      {
        error("unknown or depricated function " + reqid);
        return;
      }

      // A null name means the producer has already written the response or reported an error, so
      // nothing more is sent.
      if (fileName == null)
        return;

      if (getFile())
        sendFile();
      else
        HTTPMessage.writeResponseHeader(out, 404);

      if (ConfigDB.logImageRequests())
        Log.message("ImageImpl(" + reqid + ") executed for user " + serverUser.getName() + " on server " + server + ".");
    }
    catch (Exception e)
    {
      // This writes into the request's own parameter table, so the chosen server appears in the
      // logged parameters.
      if (server != null)
        params.put("server", server);

      error(paramsForLog(params) + " " + e.toString());
      StackTraceElement[] stack = e.getStackTrace();

      for (int i = 0; i < stack.length; i++)
        Log.error("   at " + stack[i].toString());
    }
  }

  private String generateCoordString(IServerSelection selection)
  {
    // Each coordinate is rounded to three decimals, e.g. 600123.45678 becomes
    // Math.round(600123456.78)/1000. = 600123.457, and the four are joined as a query string.
    return "x1=" + Math.round(selection.getMinX() * 1000) / 1000. +
      "&y1=" + Math.round(selection.getMinY() * 1000) / 1000. +
      "&x2=" + Math.round(selection.getMaxX() * 1000) / 1000. +
      "&y2=" + Math.round(selection.getMaxY() * 1000) / 1000.;
  }

  private String generateTrafoinfoHTML(String imageURL, IServerSelection selection, boolean idsflag)
  {
    // The HTML file is named after the image file up to its first dot: "images/abc.png" gives
    // fname "abc.png" and fbody "abc", written as ImageDirWin/abc.html. The image name must
    // contain a dot, or substring throws.
    String fname = imageURL.substring(imageURL.lastIndexOf("/") + 1);
    String fbody = fname.substring(0, fname.indexOf("."));

    String htmlFile = ConfigDB.getImageDirWin() + "/" + fbody + ".html";

    String idsv = "";

    if (idsflag)
    {
      // These are the ids set on the selection by its producer; for getImage2 they are the object
      // ids returned by the query.
      Vector ids = selection.getIds();

      if (ids != null)
      {
        Enumeration e = ids.elements();

        while (e.hasMoreElements())
        {
          Long idl = (Long)e.nextElement();
          String id = idl.toString();

          if (idsv != "")
            idsv = idsv + ",";
          idsv = idsv + id;
        }
      }
    }

    String line = "   <img src=\"";

    // The img src repeats the image extent as coordinates so a page can map pixels back to model
    // space, and it optionally adds the ids as a comma-separated list.
    line = line + imageURL + "?" + generateCoordString(selection);
    if (idsflag)
      line = line + "&geoshop_ids=" + idsv;
    line = line + "\" />";

    FileOutputStream out = TextFile.create(htmlFile);
    TextFile.writeln(out, "<html>");
    TextFile.writeln(out, "<body>");
    TextFile.writeln(out, line);
    TextFile.writeln(out, "</body>");
    TextFile.writeln(out, "</html>");
    TextFile.close(out);

    // The returned path is what execute opens and streams, so the caller receives the HTML page
    // and not the image.
    return htmlFile;
  }

  private String getImageDirHTTP()
  {
    // One leading slash is removed, e.g. "/images" becomes "images", which turns the directory
    // into a relative URL.
    String dir = ConfigDB.getImageDirHTTP();

    if (dir.startsWith("/"))
      return dir.substring(1);
    return ConfigDB.getImageDirHTTP();
  }

  /**
   * Builds a frameset page with one nested frameset per link. For two links A and B the output is
   * <frameset rows="*,*"> holding frame A and an inner <frameset rows="*,*"> holding frame B,
   * indented by three spaces per level. The closing loop runs in reverse so that the nesting
   * balances. A single link uses cols="*,0", giving it the full width next to a zero-width column.
   */
  private byte[] wrapLinksHTML(Vector linksURL)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      out.write(("<html>\r\n").getBytes());

      String framesettag = "<frameset cols=\"*,0\">";

      if (linksURL.size() > 1)
        framesettag = "<frameset rows=\"*,*\">";

      for (int i = 0; i < linksURL.size(); i++)
      {
        String linkURL = (String)linksURL.elementAt(i);
        String prefix = "";

        for (int j = 0; j < i; j++)
          prefix += "   ";

        out.write((prefix + framesettag + "\r\n").getBytes());

        // A leading slash is removed so that the frame src is relative to the page.
        if (linkURL.startsWith("/"))
          out.write((prefix + "   <frame src=\"" + linkURL.substring(1) + "\">\r\n").getBytes());
        else
          out.write((prefix + "   <frame src=\"" + linkURL + "\">\r\n").getBytes());
      }

      for (int i = linksURL.size() - 1; i >= 0; i--)
      {
        String prefix = "";

        for (int j = 0; j < i; j++)
          prefix = prefix + "   ";

        out.write((prefix + "</frameset>\r\n").getBytes());
      }

      out.write(("</html>\r\n").getBytes());

      byte result[];

      result = out.toByteArray();
      out.close();

      return result;

    }
    catch (IOException e)
    {
      // OutputStream.write declares IOException, although writing into a ByteArrayOutputStream
      // does not normally throw one; an empty page is the fallback.
      return new byte[0];
    }
  }

  private void sendLinkContent(String linkURL)
  {
    try
    {
      URL url = null;

      // A link starting with "/" is resolved against the configured host URL, while any other link
      // is used as an absolute URL.
      if (linkURL.startsWith("/"))
        url = new URL(ConfigDB.getHostURL() + linkURL);
      else
        url = new URL(linkURL);

      URLConnection connection = url.openConnection();
      InputStream input = connection.getInputStream();

      int totalRead = 0;
      int count;
      byte[] buffer;

      int length = connection.getContentLength();

      try
      {
        // without a content length the resource is read to its end
        buffer = length < 0 ? input.readAllBytes() : new byte[length];
        length = buffer.length;

        while (totalRead < length && (count = input.read(buffer, totalRead, length - totalRead)) >= 0)
          totalRead += count;
      }
      finally
      {
        input.close();
      }

      // The body is always labelled as HTML. out is closed afterwards, so the callers return null
      // and execute writes nothing more.
      HTTPMessage.writeResponseHeader(out, 200, ".html", System.currentTimeMillis(), length);
      out.write(buffer, 0, length);
      out.flush();
      out.close();
      buffer = null;
    }
    catch (Exception e)
    {
      Log.error("sendLinkContent: " + e);
      // Any failure, including connection or read errors, is logged and then reported on the
      // request as well.
      error("linked resource not sent");
    }
  }

  private String getImage1(Hashtable params) throws Exception
  {
    // The server is picked before parsing so that the fit branch can query it and the exception
    // log names it.
    server = GeoShopServer.app.getFreeServer("geomap", 0);

    double minX;
    double minY;
    double maxX;
    double maxY;

    String fit = (String)params.get("fit");

    // The extent comes either from p1/p2 given as "x/y" strings, e.g. p1="600000/200000" sets
    // minX=600000 and minY=200000, or from the fit range the geomap server returns for the listed
    // objects. Neither path reorders the corners.
    if (fit == null)
    {
      String p1 = (String)params.get("p1");

      if (p1 == null)
      {
        error("parameter <p1> is missing");
        return null;
      }

      int index = p1.indexOf('/');

      if (index < 0)
      {
        error("invalid format for <p1> " + p1);
        return null;
      }

      try
      {
        minX = Double.valueOf(p1.substring(0, index));
        minY = Double.valueOf(p1.substring(index + 1));
      }
      catch (Exception p1Exception)
      {
        error("invalid format for <p1> " + p1);
        return null;
      }

      String p2 = (String)params.get("p2");

      if (p2 == null)
      {
        error("parameter <p2> is missing");
        return null;
      }

      index = p2.indexOf('/');
      if (index < 0)
      {
        error("invalid format for <p2> " + p2);
        return null;
      }

      try
      {
        maxX = Double.valueOf(p2.substring(0, index));
        maxY = Double.valueOf(p2.substring(index + 1));
      }
      catch (Exception p2Exception)
      {
        error("invalid format for <p2> " + p2);
        return null;
      }

    }
    else
    {
      // get fit range from geomap server
      VectorSession vectorSession = new VectorSession(server);
      Vector fitRange = vectorSession.getFitRange(StringUtil.toVector(fit));

      // getFitRange is expected to return four Doubles in the order minX, minY, maxX, maxY.
      minX = (Double)fitRange.elementAt(0);
      minY = (Double)fitRange.elementAt(1);
      maxX = (Double)fitRange.elementAt(2);
      maxY = (Double)fitRange.elementAt(3);
    }

    String res = (String)params.get("res");
    int width;
    int height;

    if (res == null)
    {
      error("parameter <res> is missing");
      return null;
    }

    // res has the form WIDTHxHEIGHT, e.g. "800x600" gives width 800 and height 600.
    int index = res.indexOf('x');

    if (index < 0)
    {
      error("invalid format for parameter <res> " + res);
      return null;
    }

    try
    {
      width = Integer.parseInt(res.substring(0, index));
      height = Integer.parseInt(res.substring(index + 1));
    }
    catch (Exception resException)
    {
      error("invalid format for parameter <res> " + res);
      return null;
    }

    String view_name = (String)params.get("view");

    int scale;

    if (params.get("scale") != null)
      scale = (Integer.valueOf((String)params.get("scale"))).intValue();
    else
      scale = (int)Math.abs((maxX - minX) / (width * ConfigDB.getPixelSize()));

    double angle = 0;

    if (params.get("angle") != null)
      angle = (Double.valueOf((String)params.get("angle"))).doubleValue();

    // Layers are filtered against the extent as given, before any move below shifts it.
    Vector layers = ViewDB.filterLayersByUser(serverUser, view_name, (String)params.get("layers"), minX, minY, maxX, maxY, scale);

    // Only these keys are forwarded to the image server. dpi and jpg_quality are parsed here, so a
    // malformed value throws and ends in execute's catch.
    Hashtable imageParams = new Hashtable(10);

    if (params.get("image_format") != null)
      imageParams.put("image_format", params.get("image_format"));
    if (params.get("dpi") != null)
      imageParams.put("dpi", Integer.valueOf((String)params.get("dpi")));
    if (params.get("jpg_quality") != null)
      imageParams.put("jpg_quality", Double.valueOf((String)params.get("jpg_quality")));
    if (params.get("pol") != null)
      imageParams.put("pol", params.get("pol"));
    if (params.get("clippol") != null)
      imageParams.put("clippol", params.get("clippol"));
    if (params.get("background_color") != null)
      imageParams.put("background_color", params.get("background_color"));
    if (params.get("transparent_color") != null)
      imageParams.put("transparent_color", params.get("transparent_color"));
    if (params.get("no_annotations") != null)
      imageParams.put("no_annotations", params.get("no_annotations"));
    if (params.get("scale_height") != null)
      imageParams.put("scale_height", params.get("scale_height"));
    if (params.get("meter") != null)
      imageParams.put("meter", params.get("meter"));
    if (params.get("meter_height") != null)
      imageParams.put("meter_height", params.get("meter_height"));
    if (params.get("highlight_boundary") != null)
      imageParams.put("highlight_boundary", params.get("highlight_boundary"));
    if (params.get("highlight_color") != null)
      imageParams.put("highlight_color", params.get("highlight_color"));

    imageParams.put("scale", "" + scale);
    imageParams.put("angle", "" + angle);
    // The corner points are forwarded only when an angle was requested, and they are the
    // coordinates from before the move below is applied.
    if (params.get("angle") != null)
    {
      imageParams.put("p1x", "" + minX);
      imageParams.put("p1y", "" + minY);
      imageParams.put("p2x", "" + maxX);
      imageParams.put("p2y", "" + maxY);
    }

    // Moves shift the extent by getMoveFactor times its size, e.g. a width of 1000 with factor 0.5
    // moves "e" by 500. The value is matched case-insensitively, and an unknown value leaves the
    // extent unchanged.
    if (params.get("move") != null)
    {
      String move = ((String)params.get("move")).toLowerCase();

      double deltaX = (maxX - minX) * ConfigDB.getMoveFactor();
      double deltaY = (maxY - minY) * ConfigDB.getMoveFactor();

      if (move.equals("w"))
      {
        minX -= deltaX;
        maxX -= deltaX;
      }
      else if (move.equals("e"))
      {
        minX += deltaX;
        maxX += deltaX;
      }
      else if (move.equals("n"))
      {
        minY += deltaY;
        maxY += deltaY;
      }
      else if (move.equals("s"))
      {
        minY -= deltaY;
        maxY -= deltaY;
      }
      else if (move.equals("nw"))
      {
        minY += deltaY;
        maxY += deltaY;
        minX -= deltaX;
        maxX -= deltaX;
      }
      else if (move.equals("ne"))
      {
        minY += deltaY;
        maxY += deltaY;
        minX += deltaX;
        maxX += deltaX;
      }
      else if (move.equals("sw"))
      {
        minY -= deltaY;
        maxY -= deltaY;
        minX -= deltaX;
        maxX -= deltaX;
      }
      else if (move.equals("se"))
      {
        minY -= deltaY;
        maxY -= deltaY;
        minX += deltaX;
        maxX += deltaX;
      }
      else if (move.equals("in"))
      {
        // Zooming in shrinks each side so that the new size is the old size divided by the zoom
        // factor: a width of 1000 and factor 2 give delta 250 and a width of 500.
        deltaX = (maxX - minX) * 0.5 * (1.0 - 1.0 / ConfigDB.getZoomFactor());
        deltaY = (maxY - minY) * 0.5 * (1.0 - 1.0 / ConfigDB.getZoomFactor());
        minX += deltaX;
        maxX -= deltaX;
        minY += deltaY;
        maxY -= deltaY;
      }
      else if (move.equals("out"))
      {
        // Zooming out grows the size by the zoom factor: a width of 1000 and factor 2 give delta
        // 500 on each side and a width of 2000.
        deltaX = (maxX - minX) * (0.5 * ConfigDB.getZoomFactor() - 0.5);
        deltaY = (maxY - minY) * (0.5 * ConfigDB.getZoomFactor() - 0.5);
        minX -= deltaX;
        maxX += deltaX;
        minY -= deltaY;
        maxY += deltaY;
      }
    }

    Vector ids = new Vector();

    // Splits the comma-separated id list; empty or non-numeric pieces are dropped silently, so
    // "12,,x,7" yields [12, 7].
    if (params.get("geoshop_ids") != null)
    {
      String idsv = (String)params.get("geoshop_ids");

      while (idsv.length() > 0)
      {
        String id = "";
        int pos = idsv.indexOf(",");

        if (pos < 0)
        {
          id = idsv;
          idsv = "";
        }
        else
        {
          id = idsv.substring(0, pos);
          idsv = idsv.substring(pos + 1);
        }

        try
        {
          Long idl = new Long(id);

          ids.addElement(idl);
        }
        catch (Exception e)
        {
        }
      }
    }

    IServerSelection selection = new IServerSelection();

    selection.setRange(minX, minY, maxX, maxY);
    selection.setParams(layers);
    selection.setPrefix(serverUser.getPrefix());
    selection.setFileFilter(serverUser.getFileFilter());
    selection.setView(view_name);

    // Ids are attached only when at least one parsed, and the image server receives the moved
    // extent.
    if (ids.size() > 0)
      selection.setIds(ids);

    String resultFile = "";
    ImageSession imageSession = new ImageSession(server);
    Vector ires = null;

    // The shared counter is raised for the duration of the image call and lowered on both the
    // success and the failure path.
    GeoShopServer.imageRequests++;

    try
    {
      Hashtable view = ViewDB.getView(selection.getView());
      Vector expanded_layers = ViewDB.expandViewLayers(selection, scale);

      ires = imageSession.getImage(selection, width, height, imageParams, view, expanded_layers, serverUser.getName());
    }
    catch (Exception imageException)
    {
      // An image server failure is only logged, not reported through error(); the null result
      // makes execute return without writing a response.
      Log.error("getImage1() " + paramsForLog(params) + " " + imageException.toString());
      GeoShopServer.imageRequests--;
      return null;
    }

    GeoShopServer.imageRequests--;

    if (params.get("trafoinfo") == null)
    {
      // Element 0 of the result holds the image bytes and element 1 its type, which becomes a
      // label like "result.png" for sendFile's header. With fewer than two elements, null is
      // returned and nothing is sent.
      if (ires.size() >= 2)
        resultFile = "result." + ires.elementAt(1);
      else
        resultFile = null;

      if (ires.size() >= 1)
        fileBuffer = (byte[])ires.elementAt(0);
      else
        fileBuffer = null;
    }
    else
    {
      // With trafoinfo, the image is saved to disk and an HTML page referencing it is returned
      // instead; ids are never written into that page here.
      String imageURL = getImageDirHTTP() + "/" + RasterUtil.saveImage(ires);

      resultFile = generateTrafoinfoHTML(imageURL, selection, false);
    }
    return resultFile;
  }

  /**
   * Normalises the corners, then widens the axis with spare room so that the extent has the pixel
   * aspect ratio, keeping its center. For x 0..1000, y 0..500 at 800x600, fw=0.8 and fh=1.2, so
   * the height becomes 600/0.8=750. The bottom moves down by 125 to -125 and the top goes to 625,
   * giving a 1000 by 750 extent in the ratio 4:3.
   */
  private void recalcDisplayGeometry(double x1, double y1, double x2, double y2, int width, int height)
  {
    if (x1 < x2)
    {
      modelLeft = x1;
      modelRight = x2;
    }
    else
    {
      modelLeft = x2;
      modelRight = x1;
    }
    if (y1 < y2)
    {
      modelBottom = y1;
      modelTop = y2;
    }
    else
    {
      modelBottom = y2;
      modelTop = y1;
    }

    modelWidth = modelRight - modelLeft;

    double fw = width / modelWidth;

    modelHeight = modelTop - modelBottom;

    double fh = height / modelHeight;
    double delta;

    if (fw < fh)
    {
      delta = height / fw;
      modelBottom -= (delta - modelHeight) / 2.0;
      modelTop = modelBottom + delta;
      modelRight = modelLeft + width / fw;
    }
    else
    {
      modelTop = modelBottom + height / fh;
      delta = width / fh;
      modelLeft -= (delta - modelWidth) / 2.0;
      modelRight = modelLeft + delta;
    }

    modelWidth = modelRight - modelLeft;
    modelHeight = modelTop - modelBottom;
  }

  public String getImage2(Hashtable params) throws Exception
  {
    try
    {
      String query = (String)params.get("query");

      if (query == null)
      {
        error("parameter <query> is missing");
        return null;
      }

      Hashtable q = QueryDB.getQuery(query);

      if (q == null)
      {
        error("query <" + query + "> is unknown");
        return null;
      }

      // Every parameter not in this list of request controls becomes a query parameter, including
      // names such as scale or dpi.
      Hashtable qparams = new Hashtable(5);

      Enumeration e = params.keys();

      while (e.hasMoreElements())
      {
        String name = (String)e.nextElement();
        String value = (String)params.get(name);

        if ((name.compareTo("reqid") == 0) || (name.compareTo("rand") == 0) ||
          (name.compareTo("user") == 0) || (name.compareTo("password") == 0) ||
          (name.compareTo("sessionid") == 0) || (name.compareTo("query") == 0) ||
          (name.compareTo("res") == 0) || (name.compareTo("view") == 0) ||
          (name.compareTo("layers") == 0) || (name.compareTo("zoomarea") == 0) ||
          (name.compareTo("trafoinfo") == 0) || (name.compareTo("geoshop_ids") == 0) ||
          (name.compareTo("p1") == 0) || (name.compareTo("p2") == 0) || (name.compareTo("image_format") == 0) ||
          (name.compareTo("jpg_quality") == 0) ||
          (name.compareTo("pol") == 0) ||
          (name.compareTo("meter") == 0) ||
          (name.compareTo("meter_height") == 0) ||
          (name.compareTo("background_color") == 0) ||
          (name.compareTo("transparent_color") == 0) ||
          (name.compareTo("no_annotations") == 0)
        )
          continue;
        qparams.put(name, value);
      }

      // The results form a flat list: groups of five (x1, y1, x2, y2, id) when the query has no
      // zoomarea, and groups of three (x, y, id) when it does.
      Vector dbresults = QueryDB.executeQuery(q, qparams);

      if (dbresults.size() == 0)
      {
        error("query <" + query + "> found no objects");
        return null;
      }

      double x1;
      double y1;
      double x2;
      double y2;
      Double qzoomarea = (Double)q.get("zoomarea");
      Vector ids;

      // if zoomarea is specified in query then the nearest possible
      // extent with that area is calculated for a point object
      // else the extent is extended by the parameter zoomborder
      if (qzoomarea == null)
      {
        double area;
        // The union box of all objects is grown by zoomborder times its size on each side: a box
        // of 0..100 by 0..50 with 0.1 becomes -10..110 by -5..55.
        Double qzoomborder = (Double)q.get("zoomborder");

        if (qzoomborder == null)
          // default: extend area by 10% all around
          qzoomborder = 0.1;

        x1 = ((Double)dbresults.elementAt(0)).doubleValue();
        y1 = ((Double)dbresults.elementAt(1)).doubleValue();
        x2 = ((Double)dbresults.elementAt(2)).doubleValue();
        y2 = ((Double)dbresults.elementAt(3)).doubleValue();

        ids = new Vector(1);
        ids.addElement(dbresults.elementAt(4));

        for (int i = 1; 5 * i < dbresults.size(); i++)
        {
          double x1n = ((Double)dbresults.elementAt(5 * i)).doubleValue();
          double y1n = ((Double)dbresults.elementAt(5 * i + 1)).doubleValue();
          double x2n = ((Double)dbresults.elementAt(5 * i + 2)).doubleValue();
          double y2n = ((Double)dbresults.elementAt(5 * i + 3)).doubleValue();

          ids.addElement(dbresults.elementAt(5 * i + 4));

          if (x1n < x1)
            x1 = x1n;
          if (y1n < y1)
            y1 = y1n;
          if (x2n > x2)
            x2 = x2n;
          if (y2n > y2)
            y2 = y2n;
        }

        double dx = qzoomborder * Math.abs(x2 - x1);
        double dy = qzoomborder * Math.abs(y2 - y1);

        x1 -= dx;
        y1 -= dy;
        x2 += dx;
        y2 += dy;

        area = Math.abs(x2 - x1) * Math.abs(y2 - y1);
      }
      else
      {
        double area;

        // In this branch every object is a point; the box around the points is padded by
        // sqrt(zoomarea) on each side. A single point (500,200) with zoomarea 10000 gives 400..600
        // by 100..300.
        x1 = ((Double)dbresults.elementAt(0)).doubleValue();
        y1 = ((Double)dbresults.elementAt(1)).doubleValue();
        x2 = ((Double)dbresults.elementAt(0)).doubleValue();
        y2 = ((Double)dbresults.elementAt(1)).doubleValue();

        ids = new Vector(1);
        ids.addElement(dbresults.elementAt(2));

        for (int i = 1; 3 * i < dbresults.size(); i++)
        {
          double x1n = ((Double)dbresults.elementAt(3 * i)).doubleValue();
          double y1n = ((Double)dbresults.elementAt(3 * i + 1)).doubleValue();

          ids.addElement(dbresults.elementAt(3 * i + 2));

          if (x1n < x1)
            x1 = x1n;
          if (y1n < y1)
            y1 = y1n;
          if (x1n > x2)
            x2 = x1n;
          if (y1n > y2)
            y2 = y1n;
        }

        double dx = Math.sqrt(qzoomarea.doubleValue());
        double dy = dx;

        x1 -= dx;
        y1 -= dy;
        x2 += dx;
        y2 += dy;

        area = Math.abs(x2 - x1) * Math.abs(y2 - y1);
      }

      // if coordinates are specified explicitely p1 and p2
      // then they overwrite the coordinates delivered
      // by the query. Other image parameters are
      // always explicitely specified
      // ATTENTION: COORDINATES ARE OVERWRITTEN WATCH OUT FOR BUGS
      String p1 = (String)params.get("p1");

      // A given p1 replaces the whole extent computed from the query, and p2 then becomes
      // mandatory; p2 alone is ignored. The query's ids stay attached.
      if (p1 != null)
      {
        int index = p1.indexOf('/');

        if (index < 0)
        {
          error("invalid format for <p1> " + p1);
          return null;
        }

        try
        {
          x1 = Double.valueOf(p1.substring(0, index));
          y1 = Double.valueOf(p1.substring(index + 1));
        }
        catch (Exception p1Exception)
        {
          error("invalid format for <p1> " + p1);
          return null;
        }

        String p2 = (String)params.get("p2");

        if (p2 == null)
        {
          error("parameter <p2> is missing");
          return null;
        }

        index = p2.indexOf('/');
        if (index < 0)
        {
          error("invalid format for <p2> " + p2);
          return null;
        }

        try
        {
          x2 = Double.valueOf(p2.substring(0, index));
          y2 = Double.valueOf(p2.substring(index + 1));
        }
        catch (Exception p2Exception)
        {
          error("invalid format for <p2> " + p2);
          return null;
        }

        double area = Math.abs(x2 - x1) * Math.abs(y2 - y1);
      }

      String view_name = (String)params.get("view");
      String res = (String)params.get("res");
      int width;
      int height;

      if (res == null)
      {
        error("parameter <res> is missing");
        return null;
      }

      int index = res.indexOf('x');

      if (index < 0)
      {
        error("invalid format for parameter <res> " + res);
        return null;
      }

      try
      {
        width = Integer.parseInt(res.substring(0, index));
        height = Integer.parseInt(res.substring(index + 1));
      }
      catch (Exception resException)
      {
        error("invalid format for parameter <res> " + res);
        return null;
      }

      int scale;

      // The scale is taken from the extent before recalcDisplayGeometry adjusts the aspect ratio.
      if (params.get("scale") != null)
        scale = (Integer.valueOf((String)params.get("scale"))).intValue();
      else
        scale = (int)Math.abs((x2 - x1) / (width * ConfigDB.getPixelSize()));

      Vector layers = ViewDB.filterLayersByUser(serverUser, view_name, (String)params.get("layers"), x1, y1, x2, y2, scale);

      // calculate values in model space
      recalcDisplayGeometry(x1, y1, x2, y2, width, height);

      String pzoomarea = (String)params.get("zoomarea");

      if (pzoomarea != null)
        try
        {
          // The extent is scaled about its center to the requested area while keeping its shape.
          // 1000 by 750 (750000) with zoomarea 3000000 gives f = sqrt(4)-1 = 1, so each side moves
          // out by half its size, resulting in 2000 by 1500.
          double old_area = modelWidth * modelHeight;
          double new_area = Double.parseDouble(pzoomarea);
          double f = Math.sqrt(new_area / old_area) - 1;
          double dx = modelWidth / 2;
          double dy = modelHeight / 2;

          modelLeft -= dx * f;
          modelBottom -= dy * f;
          modelRight += dx * f;
          modelTop += dy * f;
        }
        catch (Exception zoomException)
        {
          error("invalid format for <zoomarea> " + pzoomarea);
          return null;
        }

      Hashtable imageParams = new Hashtable(10);

      if (params.get("image_format") != null)
        imageParams.put("image_format", params.get("image_format"));
      if (params.get("dpi") != null)
        imageParams.put("dpi", Integer.valueOf((String)params.get("dpi")));
      if (params.get("jpg_quality") != null)
        imageParams.put("jpg_quality", Double.valueOf((String)params.get("jpg_quality")));
      if (params.get("pol") != null)
        imageParams.put("pol", params.get("pol"));
      if (params.get("clippol") != null)
        imageParams.put("clippol", params.get("clippol"));
      if (params.get("background_color") != null)
        imageParams.put("background_color", params.get("background_color"));
      if (params.get("transparent_color") != null)
        imageParams.put("transparent_color", params.get("transparent_color"));
      if (params.get("no_annotations") != null)
        imageParams.put("no_annotations", params.get("no_annotations"));
      if (params.get("scale_height") != null)
        imageParams.put("scale_height", params.get("scale_height"));
      if (params.get("meter") != null)
        imageParams.put("meter", params.get("meter"));
      if (params.get("meter_height") != null)
        imageParams.put("meter_height", params.get("meter_height"));
      if (params.get("highlight_boundary") != null)
        imageParams.put("highlight_boundary", params.get("highlight_boundary"));

      imageParams.put("scale", "" + scale);

      IServerSelection selection = new IServerSelection();

      // The selection uses the aspect-corrected model extent, not the x1..y2 values used for scale
      // and layer filtering.
      selection.setRange(modelLeft, modelBottom, modelRight, modelTop);
      selection.setParams(layers);
      selection.setQuery(QueryDB.getQuery(query));
      selection.setIds(ids);
      selection.setPrefix(serverUser.getPrefix());
      selection.setFileFilter(serverUser.getFileFilter());
      selection.setView(view_name);

      // get free geomap server
      server = GeoShopServer.app.getFreeServer("geomap", 0);

      // send request
      ImageSession imageSession = new ImageSession(server);
      String resultFile = "";
      Vector ires = null;

      GeoShopServer.imageRequests++;

      try
      {
        Hashtable view = ViewDB.getView(selection.getView());
        Vector expanded_layers = ViewDB.expandViewLayers(selection, scale);

        ires = imageSession.getImage(selection, width, height, imageParams, view, expanded_layers, serverUser.getName());
      }
      catch (Exception imageException)
      {
        Log.error("getImage2() " + paramsForLog(params) + " " + imageException.toString());
        GeoShopServer.imageRequests--;
        return null;
      }

      GeoShopServer.imageRequests--;

      // Unlike getImage1, the image is always saved to disk; without trafoinfo, its full path is
      // returned for execute to stream.
      if (params.get("trafoinfo") == null)
        resultFile = ConfigDB.getImageDirWin() + "/" + RasterUtil.saveImage(ires);
      else
      {
        String imageURL = getImageDirHTTP() + "/" + RasterUtil.saveImage(ires);

        // The ids written into the page are the object ids the query returned, not the values of
        // the geoshop_ids parameter.
        if (params.get("geoshop_ids") == null)
          resultFile = generateTrafoinfoHTML(imageURL, selection, false);
        else
          resultFile = generateTrafoinfoHTML(imageURL, selection, true);
      }
      return resultFile;

    }
    catch (Exception e)
    {
      Log.error("image2", e);
      // Logged here with the stack, then rethrown so that execute also reports it along with the
      // request parameters.
      throw e;
    }
  }

  public String getLink1(Hashtable params) throws Exception
  {
    // p1/p2 bound the selection, p is the point whose links are wanted, and oclass names the
    // object class or classes.
    double x1;
    double y1;
    double x2;
    double y2;
    String p1 = (String)params.get("p1");

    if (p1 == null)
    {
      error("parameter <p1> is missing");
      return null;
    }

    int index = p1.indexOf('/');

    if (index < 0)
    {
      error("invalid format for <p1> " + p1);
      return null;
    }

    try
    {
      x1 = Double.valueOf(p1.substring(0, index));
      y1 = Double.valueOf(p1.substring(index + 1));
    }
    catch (Exception p1Exception)
    {
      error("invalid format for <p1> " + p1);
      return null;
    }

    String p2 = (String)params.get("p2");

    if (p2 == null)
    {
      error("parameter <p2> is missing");
      return null;
    }

    index = p2.indexOf('/');
    if (index < 0)
    {
      error("invalid format for <p2> " + p2);
      return null;
    }

    try
    {
      x2 = Double.valueOf(p2.substring(0, index));
      y2 = Double.valueOf(p2.substring(index + 1));
    }
    catch (Exception p2Exception)
    {
      error("invalid format for <p2> " + p2);
      return null;
    }

    // The scale defaults to 1000 and is used here only to filter the layers.
    int scale = 1000;

    if (params.get("scale") != null)
      scale = (Integer.valueOf((String)params.get("scale"))).intValue();

    Vector layers = ViewDB.filterLayersByUser(serverUser, (String)params.get("view"), (String)params.get("layers"), x1, y1, x2, y2, scale);

    String p;
    double x;
    double y;

    p = (String)params.get("p");
    if (p == null)
    {
      error("parameter <p> is missing");
      return null;
    }

    index = p.indexOf('/');
    if (index < 0)
    {
      error("invalid format for parameter <p> " + p);
      return null;
    }

    try
    {
      x = Double.parseDouble(p.substring(0, index));
      y = Double.parseDouble(p.substring(index + 1));
    }
    catch (Exception pException)
    {
      error("invalid format for parameter <p> " + p);
      return null;
    }

    String oclass;

    oclass = (String)params.get("oclass");
    if (oclass == null)
    {
      error("parameter <oclass> is missing");
      return null;
    }

    boolean all = false;

    // Only the presence of "all" matters, so all=0 also selects every link.
    if ((p = (String)params.get("all")) != null)
      all = true;

    IServerSelection selection = new IServerSelection();

    selection.setRange(x1, y1, x2, y2);
    selection.setParams(layers);
    selection.setPrefix(serverUser.getPrefix());
    selection.setFileFilter(serverUser.getFileFilter());

    // get free geomap server
    server = GeoShopServer.app.getFreeServer("geomap", 0);

    String resultFile = "";
    VectorSession vectorSession = new VectorSession(server);

    if (all == false)
    {
      String linkURL = vectorSession.getFirstLink(selection, x, y, oclass);
      // The %user% and %password% placeholders in the link are replaced with the caller's name and
      // password.
      linkURL = StringUtil.replace(linkURL, "%user%", serverUser.getName());
      linkURL = StringUtil.replace(linkURL, "%password%", serverUser.getPassword());

      // A link containing ".igs?" is fetched and relayed directly, with null returned because
      // sendLinkContent has already written the response. An empty link produces a 404 header, and
      // any other link is wrapped in a frameset page held in fileBuffer.
      if (linkURL.indexOf(".igs?") >= 0)
      {
        sendLinkContent(CgiUtil.encodeURL(linkURL + "&class=" + oclass));
        resultFile = null;
      }
      else
        if (linkURL.equals(""))
        {
          HTTPMessage.writeResponseHeader(out, 404, ".html", System.currentTimeMillis(), 0);
          resultFile = null;
        }
      else
        {
          Vector linksURL = new Vector(1);

          linksURL.addElement(CgiUtil.encodeURL(linkURL));
          resultFile = "result.html";
          fileBuffer = wrapLinksHTML(linksURL);
        }

    }
    else
    {
      String fclass = "";
      Vector linksorg = vectorSession.getAllLinks(selection, x, y);
      Vector links = new Vector(linksorg.size());

      // The links are processed in the reverse of the order the server returned them.
      for (int i = linksorg.size() - 1; i >= 0; i--)
        links.addElement(linksorg.elementAt(i));

      Vector linksURL = new Vector(links.size());

      for (int i = 0; i < links.size(); i++)
      {
        Hashtable link = (Hashtable)links.elementAt(i);

        fclass = (String)link.get("class");

        Long id = (Long)link.get("id");
        String linkURL = (String)link.get("link");

        linkURL = StringUtil.replace(linkURL, "%user%", serverUser.getName());
        linkURL = StringUtil.replace(linkURL, "%password%", serverUser.getPassword());

        // A link is kept when it is non-empty and oclass is "*" or contains its class name
        // case-insensitively as a substring, e.g. oclass "Parcel,Building" accepts fclass
        // "building".
        if (!linkURL.equals("") && (oclass.equals("*") || oclass.toLowerCase().indexOf(fclass.toLowerCase()) >= 0))
        {
          linkURL = linkURL + "&class=" + fclass;

          // Any value of geoshop_ids makes each link carry its own object id.
          if (params.get("geoshop_ids") != null)
            linkURL = linkURL + "&geoshop_id=" + id.toString();

          if (linkURL.indexOf(".igs?") >= 0)
          {
            // The first matching ".igs?" link ends the loop: its content is relayed and all other
            // links are ignored.
            sendLinkContent(CgiUtil.encodeURL(linkURL));
            return null;
          }
          else
            linksURL.addElement(CgiUtil.encodeURL(linkURL));
        }
      }

      // When no link matches, only a 404 header is written, and the null result stops execute from
      // sending anything else.
      if (linksURL.size() <= 0)
      {
        HTTPMessage.writeResponseHeader(out, 404, ".html", System.currentTimeMillis(), 0);
        resultFile = null;
      }
      else
      {
        resultFile = "result.html";
        fileBuffer = wrapLinksHTML(linksURL);
      }
    }
    return resultFile;
  }
}
