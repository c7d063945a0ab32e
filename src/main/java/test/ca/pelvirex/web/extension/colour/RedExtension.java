/*
 * Extension whose red method logs each call and returns the text wrapped in a span with an inline
 * red colour style.
 */
package test.ca.pelvirex.web.extension.colour;

import ca.pelvirex.web.extension.Extension;

import org.apache.log4j.Logger;

public class RedExtension extends Extension {
  
  public static final Logger log = Logger.getLogger(RedExtension.class);

  public String red(String text) {
    log.info("Called " + this.getClass().getName() + ".red(String)");
    return "<span style=\"color: red\">" + text + "</span>";
  }
}
