/*
 * Keeps named integer counters for Xalan XSLT extension elements, all held in this instance's map.
 * init sets a counter from the element's name and value attributes, incr advances it, and read
 * returns it, with unknown names reading as 0.
 */
package test.ca.pelvirex.web.extension.counter;

import ca.pelvirex.java.log.LogManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

public class Counter {
  private static final Logger log = LogManager.declareLogger();

  private final Map<String, Integer> counters = new HashMap<String, Integer>();
  
  public void init(XSLProcessorContext context, ElemExtensionCall extElem) {
    log.info(this.getClass().getName() + " init");
    String name = extElem.getAttribute("name");
    String value = extElem.getAttribute("value");
    int val;
    try {
      val = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      // A missing or non-numeric value attribute starts the counter at 0.
      val = 0;
    }
    counters.put(name, new Integer(val));
  }
  
  public int read(String name) {
    log.info(this.getClass().getName() + " read(" + name + ")");
    Integer cval = counters.get(name);
    return cval == null ? 0 : cval.intValue();
  }
  
  public void incr(XSLProcessorContext context, ElemExtensionCall extElem) {
    log.info(this.getClass().getName() + " incr");
    String name = extElem.getAttribute("name");
    Integer cval = counters.get(name);
    // A name never passed to init is stored as 0 on its first incr, not 1.
    int nval = cval == null ? 0 : cval.intValue() + 1;
    
    counters.put(name, new Integer(nval));
  }
}
