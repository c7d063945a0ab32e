/*
 * Holds named integer counters in one map for callers that pass plain names. init and reset store
 * a value, read returns 0 for names never stored, and incr writes read plus one.
 */
package test.ca.pelvirex.web.extension.counter;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.web.extension.Extension;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CounterExtension extends Extension {
  private static final Logger log = LogManager.declareLogger();

  private final Map<String, Integer> counters = new HashMap<String, Integer>();
  
  public void reset(String name) {
    init(name, 0);
  }
  
  public void init(String name, int val) {
    log.info(this.getClass().getName() + " init");
    counters.put(name, val);
  }
  
  public int read(String name) {
    log.info(this.getClass().getName() + " read(" + name + ")");
    if (!counters.containsKey(name)) {
      return 0;
    }
    return counters.get(name);
  }
  
  public void incr(String name) {
    log.info(this.getClass().getName() + " incr");
    // Going through read makes the first incr on an unknown name store 1.
    counters.put(name, (read(name) + 1));
  }
}
