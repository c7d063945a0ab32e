/*
 * Wraps one servlet request in a single parameter view. The constructor reads ordinary parameters,
 * multipart form fields, uploaded files, virtual path segments, cookies and the session once, and
 * later calls only read these snapshots. All parameters live in one name-to-values map. The typed
 * getters (string, int, long, boolean, class) read that map through getValuesArray, while addParam
 * and absorbElements can overwrite entries after construction. toElement writes the map out as
 * XML, and the copied-items methods keep a per-session map under the "copyMap" attribute.
 */
package ca.pelvirex.web;

import ca.pelvirex.java.mime.MimeType;
import ca.pelvirex.web.servlet.RequestHandlerThread;
import ca.pelvirex.web.servlet.ServletRunner;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles web request parameters.
 */
public class QueryParams {
  private static Category log = Category.getInstance(QueryParams.class
      .getName()); // logging category for this class
  /** Parameter name to its values */
  private Map<String, String[]> params = null;
  private String queryString = null;
  /** All detected uploaded files */
  private final List<UploadedFile> fileParams = new ArrayList<UploadedFile>();
  private final Map<String,UploadedFile> fileParamByName = new HashMap<String, UploadedFile>();
  /**
   * The virtual path
   */
  private String[] pathItems = new String[0];

  private final Map<String, Cookie> cookiesByName = new HashMap<String, Cookie>();

  private final HttpSession session;

  private MimeType contentType = MimeType.TEXT_HTML;
  private String fileName = null;
  private final String requestURL;
  
  /**
   * Holds a parameter that appeared with no value as the first item of the query string, e.g.
   * "?edit&id=3" gives "edit"; it stays null otherwise.
   */
  private String firstAndSingleKey;

  /**
   * Constructor
   */
  public QueryParams(HttpServletRequest request) throws WebException {
    this.params = new HashMap<String, String[]>();
    Enumeration<String> e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      String[] v = request.getParameterValues(key);
      // A name with one non-empty value is stored. A name with one empty value is dropped, and is
      // kept as firstAndSingleKey only when it leads or forms the whole query string. Names with
      // two or more values are stored as they are, empty ones included.
      if (v.length <= 1) {
        if (v.length == 1 && v[0].length() > 0) {
          this.params.put(key, v);
        } else if (request.getQueryString() != null
            && (request.getQueryString().startsWith(key + "&")
            || request.getQueryString().equals(key))) {
          firstAndSingleKey = key;
        }
      } else {
        this.params.put(key, v);
      }
    }
    this.queryString = request.getQueryString();
    this.requestURL = "http://" + request.getServerName()//port
        + (request.getServerPort() != 80 ? ":" + request.getServerPort() : "")
        + (request.getRequestURI()!=null?request.getRequestURI() : "") + (request.getQueryString()!=null?"?"
            + request.getQueryString():"");

    String contentType = request.getContentType();
    if (contentType != null
        && contentType.toUpperCase().startsWith("MULTIPART/FORM-DATA")) {
      log.debug("Resolving multipart request");
      try {
        // Multipart bodies are parsed with a size limit of 1024*1024*1024 bytes, i.e. 1 GiB.
        MultipartParser parser = new MultipartParser(request, 1024 * 1024 * 1024);

        Part part;
        while ((part = parser.readNextPart()) != null) {
          if (part instanceof FilePart) {
            // A file input left empty arrives with no file name and is skipped.
            if (((FilePart) part).getFileName() != null) {
              FilePart fpart = (FilePart) part;
              UploadedFile uf = new UploadedFile(fpart);
              log.info("Received file part: " + part.getName() + " ("
                  + uf.length() + " bytes)");
              fileParams.add(uf);
              // By name the last file wins, while fileParams keeps every file in arrival order for
              // getUploadedFile.
              fileParamByName.put(fpart.getName(), uf);
            }
          } else { // ParamPart
            ParamPart paramPart = (ParamPart) part;
            log.debug("Read param part: " + paramPart.getName() + "{" + paramPart.getStringValue() + "}");
            String[] values = this.params.get(paramPart.getName());
            // Form fields are appended after any values already read for that name, so a name sent
            // in both the URL and the body keeps both, e.g. {"1"} plus body value "2" gives
            // {"1","2"}.
            values = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
            values[values.length - 1] = paramPart.getStringValue();
            this.params.put(paramPart.getName(), values);
          }
        }
      } catch (IOException ee) {
        throw new WebException("IOException reading multipart request", ee);
      }
    }

    this.extractVirtualPathItems(request);
    this.extractCookies(request);
    // getSession() with no argument creates a session when the request has none, so the stored
    // session is never null.
    this.session = request.getSession();
    if (log.isDebugEnabled()) {
      log.debug("Params: " + this);
    }
  }
  
  public String getFirstAndSingleKey() {
    return firstAndSingleKey;
  }
  
  public Map<String, String[]> getParams() {
    return this.params;
  }

  private void extractCookies(HttpServletRequest request) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        Cookie currCookie = cookies[i];
        this.cookiesByName.put(currCookie.getName(), currCookie);
      }
    }
  }

  public HttpSession getSession() {
    return this.session;
  }

  private void extractVirtualPathItems(HttpServletRequest request) {
    String vPath = request.getPathTranslated();
    if (vPath != null) {
      String htmlDir = ServletRunner.htmlBaseFile().getAbsolutePath();
      // Only paths inside the HTML base directory yield items. The directory plus one separator
      // character is cut off, e.g. base /b with translated path /b/x/y gives ["x","y"].
      if (vPath.startsWith(htmlDir)) {
        vPath = vPath.substring(htmlDir.length() + 1);
        // The separator is quoted so that a backslash on Windows is not read as a regex escape.
        this.pathItems = vPath.split(Pattern.quote(System.getProperty("file.separator")));
      }
    }
  }

  public Cookie getCookie(String named) {
    return cookiesByName.get(named);
  }

  protected String getCookieValue(String named, String defaultValue) {
    Cookie result = this.getCookie(named);
    if (result != null) {
      return result.getValue();
    }
    return defaultValue;
  }

  public String[] getVirtualPathItems() {
    return this.pathItems;
  }

  /**
   * Replaces any values already held for the name with this single value.
   */
  public void addParam(String name, String value) {
    this.params.put(name, new String[] { value});
  }

  public Map<String, UploadedFile> getUploadedFiles() {
    return fileParamByName;
  }

  /**
   * Returns the first uploaded file in arrival order, or throws TerseWebException when there is
   * none.
   */
  public UploadedFile getUploadedFile() throws WebException {
    if (this.fileParams.size() > 0) {
      return fileParams.get(0);
    }
    throw new TerseWebException("No files were found in the parameters");
  }
  
  public String getQueryString() {
    return queryString;
  }
  /**
   * Gets a string value for the named parameter
   * @param name
   * @param defaultValue
   * @return the first value, null if it is empty, or the default if the
   *         parameter is absent
   */
  public String getString(String name, String defaultValue) {
    String result = defaultValue;
    String values[] = this.getValuesArray(name);
    if (values != null) {
      result = "";
      if (values.length > 0) {
        String val = values[0];
        // An empty first value becomes null, so hasParam and getString(name) treat "x=" like a
        // missing parameter.
        if (val != null && val.length() == 0) {
          return null;
        }
        return val;
      }
    }
    return result;
  }

  public Class<?> getAsClass(String paramName) throws WebException, ClassNotFoundException {
    return Class.forName(getString(paramName));
  }
  
  /**
   * An absent or empty parameter returns defaultClass, but a name that cannot be loaded by
   * Class.forName still throws.
   */
  public Class<?> getAsClass(String paramName, Class<?> defaultClass) throws WebException, ClassNotFoundException {
    String className = getString(paramName, null);
    if (className != null) {
      return Class.forName(className);
    }
    return defaultClass;
  }


  public boolean hasParam(String name) {
    String value = this.getString(name, null);
    return value != null && value.length() > 0;
  }

  public String getString(String name) throws WebException {
    String value = getString(name, null);
    if (value == null) {
      throw new TerseWebException("A required value was not given: " + name);
    }
    return value;
  }

  public int getInt(String name, int defaultVal) {
    int result = defaultVal;
    try {
      // The default is passed as a string so that an absent parameter parses back to it. An empty
      // value makes getString return null, parseInt then throws, and the default is returned with
      // a warning.
      result = Integer.parseInt(this.getString(name, defaultVal + ""));
    } catch (NumberFormatException nfe) {
      log.warn("Error parsing int from: " + name
          + ".  Returning default value: " + defaultVal);
    }
    return result;
  }
  
  /**
   * A missing or empty value throws through getString, and a non-integer value throws
   * TerseWebException quoting the given text.
   */
  public int getInt(String name) throws WebException {
    String intStr = getString(name);
    try {
      return Integer.parseInt(intStr);
    } catch (NumberFormatException nfe) {
      throw new TerseWebException("Expected an iteger parameter for the key '"
          + name + "', but was given: " + intStr);
    }
  }

  public Integer getInteger(String name) throws WebException {
    return new Integer(getInt(name));
  }

  public String[] getValuesArray(String name){
    return this.params.get(name);
  }
  
  /**
   * Gets the values of all parameters that start with the given prefix as
   * ParameterValuePairs.
   * 
   * @param prefix
   * @return the matching pairs, with the first value of each parameter
   */
  public List<ParameterValuePair> getPairsStartingWith(String prefix) {
    List<ParameterValuePair> results = new ArrayList<ParameterValuePair>();
    String currKey = "";
    // Keys come in HashMap order, which is unspecified, and only the first value of each matching
    // parameter is used.
    for (Iterator<String> i = this.params.keySet().iterator(); i.hasNext();) {
      currKey = i.next();
      if (currKey.startsWith(prefix)) {
        results.add(new ParameterValuePair(currKey, 
            this.params.get(currKey)[0]));
      }
    }
    return results;
  }

  @Override
  public String toString() {
    String result = "";
    // Keys are sorted so the debug text is stable, in the form "a{1,2} b{3} ".
    Set<String> sorted = new TreeSet<String>(this.params.keySet());
    for (Iterator<String> iter = sorted.iterator(); iter.hasNext();) {
      String currKey = iter.next();
      result += currKey + "{";
      String[] vals = this.params.get(currKey);
      for (int i = 0; i < vals.length; i++) {
        if (i != 0) {
          result += ",";
        }
        result += vals[i];
      }
      result += "} ";
    }
    return result;
  }

  public boolean getBoolean(String param) {
    return this.getBoolean(param, false);
  }
  
  public List<String> getValues(String name) {
    String[] strings = getValuesArray(name);
    // A present name gives a fixed-size list view of the stored array, and an absent name gives a
    // fresh empty list.
    return strings!=null? Arrays.asList(strings): new ArrayList<String>();
  }

  public MimeType getContentType() {
    return this.contentType;
  }

  public void setContentType(MimeType type) {
    this.contentType = type;
  }

  public String getFileName() {
    return this.fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * This is a map of Class -> Collection<Object> of the items that have been
   * copied, kept in the session.
   */
  public Map getCopiedItems() {
    // The map is created on first use and stored in the session under "copyMap", so it lasts
    // across requests in the same session.
    Map<Class<?>, Collection<Object>> result = (Map) this.getSession().getAttribute("copyMap");
    if (result == null) {
      result = new HashMap<Class<?>, Collection<Object>>();
      this.getSession().setAttribute("copyMap", result);
    }
    return result;
  }

  public boolean hasCopiedItems() {
    // Checks the attribute directly, so calling this never creates the map.
    return this.getSession().getAttribute("copyMap") != null;
  }

  public Collection<Object> getCopiedItems(Class<?> ofClass)
      throws ClassNotFoundException {
    // Throws ClassNotFoundException instead of returning null when nothing of that class has been
    // copied.
    Collection<Object> items = (Collection) this.getCopiedItems().get(ofClass);
    if (items == null) {
      throw new ClassNotFoundException("No " + ofClass.getName()
          + " objects have been copied.");
    }
    return items;
  }

  public boolean hasCopiedItems(Class<?> ofClass) {
    if (!this.hasCopiedItems()) {
      return false;
    }
    return this.getCopiedItems().get(ofClass) != null;
  }

  public void clearCopiedItems(Object toClear) {
    // The map's keys are classes, so toClear is matched against them with equals.
    this.getCopiedItems().remove(toClear);
  }

  public void removeCookie(String name) {
    Cookie cookie = getCookie(name);
    if (cookie != null) {
      // Sets max age 0 on the request's cookie object and drops it from the lookup, so later
      // getCookie calls return null for that name.
      cookie.setMaxAge(0);
    }
    this.cookiesByName.remove(name);
  }

  public long getLong(String name) throws WebException {
    try {
      return Long.parseLong(getString(name));
    } catch (NumberFormatException e) {
      throw new TerseWebException("Expected param " + name + " to be a long."
          + "  Was: " + getString(name));
    }
  }

  public Integer getInteger(String name, Integer defaultVal) {
    try {
      // getInt reports both a missing value and a non-integer value as WebException, so either
      // case returns defaultVal.
      return new Integer(getInt(name));
    } catch (WebException e) {
      return defaultVal;
    }
  }

  public long getLong(String name, long defaultVal) throws WebException {
    try {
      // An absent or empty parameter returns defaultVal, but a present non-numeric value still
      // throws TerseWebException.
      return Long.parseLong(getString(name));
    } catch (NumberFormatException e) {
      throw new TerseWebException("Expected param " + name + " to be a long."
          + "  Was: " + getString(name));
    } catch (WebException e) {
      return defaultVal;
    }
  }

  public boolean getBoolean(String name, boolean defaultVal) {
    try {
      // An absent or empty value gives defaultVal. Otherwise case is ignored and a value is true
      // when it starts with T or equals ON, e.g. "true", "t" and "on" are true while "1" and "yes"
      // are false.
      String val = getString(name).toUpperCase();
      return val.startsWith("T") || val.equals("ON");
    } catch (WebException e) {
      return defaultVal;
    }
  }

  public String getRequestURL() {
    return requestURL;
  }

  /**
   * Gets the params object from the current thread.
   * @return the params of the current request
   */
  public static QueryParams getCurrentParams() {
    // Delegates to RequestHandlerThread.getParams.
    return RequestHandlerThread.getParams();
  }

  /**
   * Absorbs elements with a single text node child into the parameters list.
   * @param nodes
   */
  public void absorbElements(NodeList nodes) {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      // Only element nodes are used. An element's first child supplies the value and replaces any
      // existing values for that name; an element whose first child is another element has a null
      // node value and is skipped.
      if (n instanceof Element) {
        Element curr = (Element) nodes.item(i);
        Node c = curr.getFirstChild();
        if (c != null) {
          String v = c.getNodeValue();
          if (v != null) {
            addParam(curr.getNodeName(), v);
          }
        }
      }
    }
  }

  /**
   * Writes the parameters as children of a params element, and the request
   * url as an attribute of the parent.
   */
  public void toElement(Document doc, Element parent) {
    // Nothing is written when there are no parameters, not even the url attribute.
    if (!this.params.isEmpty()) {
      Element pe = doc.createElement("params");
      parent.appendChild(pe);
      // Paramters
      Map<String, String[]> p = this.getParams();
      for (String curr : p.keySet()) {
        String[] vals = p.get(curr);
        for (int i = 0; i < vals.length; i++) {
          try {
            // Each value becomes its own element named after the parameter, so {"a":["1","2"]}
            // gives <a>1</a><a>2</a>. A name that is not a valid XML name makes createElement
            // throw, and that value is skipped with a warning.
            Element currP = doc.createElement(curr);
            pe.appendChild(currP);
            currP.setTextContent(vals[i]);
          } catch (DOMException e) {
            log.warn("Bad XML character in param name: " + curr);
          }
        }
      }
      parent.setAttribute("url", this.getRequestURL());
    }
  }

  /**
   * Absorbs elements with a single text node child into the parameters list.
   * @param parentOfToAbsorb
   */
  public void absorbElements(Element parentOfToAbsorb) {
    // getElementsByTagName("*") returns all descendants in document order. Nested elements are
    // therefore absorbed too, and a later element with the same name overwrites an earlier one.
    this.absorbElements(parentOfToAbsorb.getElementsByTagName("*"));
  }
}
