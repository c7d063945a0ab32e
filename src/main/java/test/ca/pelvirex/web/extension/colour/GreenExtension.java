/*
 * Extension whose green method logs each call and returns the given text wrapped in a span with an
 * inline green colour style.
 */
package test.ca.pelvirex.web.extension.colour;

import ca.pelvirex.web.extension.Extension;

import org.apache.log4j.Logger;

public class GreenExtension extends Extension {
  
  public static final Logger log = Logger.getLogger(GreenExtension.class);
  
  public String green(String text) {
    log.info("Called " + this.getClass().getName() + ".green(String)");
    return "<span style=\"color: green\">" + text + "</span>";
  }
}
