/*
 * Extension whose blue method logs each call and returns the text wrapped in a span with an inline
 * blue colour style.
 */
package test.ca.pelvirex.web.extension.colour;

import ca.pelvirex.web.extension.Extension;

import org.apache.log4j.Logger;

public class BlueExtension extends Extension {
  
  public static final Logger log = Logger.getLogger(BlueExtension.class);
  
  public String blue(String text) {
    log.info("Called " + this.getClass().getName() + ".blue(String)");
    return "<span style=\"color: blue\">" + text + "</span>";
  }
}
