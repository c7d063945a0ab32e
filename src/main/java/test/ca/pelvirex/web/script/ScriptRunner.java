/*
 * Runs script files through javax.script engines chosen by file extension and serializes the DOM
 * document they build. A static block first maps the extra "sjs" extension onto the JavaScript
 * engine. Each runner binds a ScriptLoader and a global load function so scripts can include other
 * scripts. run then binds an empty document, evaluates the file, and, if the script left the
 * document empty, builds an html/body skeleton filled by the script's setContent function. main
 * runs four sample scripts and writes each one's output to its path plus ".html".
 */
package test.ca.pelvirex.web.script;

import ca.pelvirex.xml.XMLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScriptRunner {
  
  static {
    init();
  }
  
  // registers extra file extensions with the matching script engines
  private static void init() {
    Map<String, String[]> extByEngine = new HashMap<String, String[]>();
    // Keys are engine names as a factory's getNames lists them, and values are the extensions to
    // add for that engine.
    extByEngine.put("JavaScript", new String[] {"sjs"});

    mgr = new ScriptEngineManager();
    
    String known = "";
    List<ScriptEngineFactory> facts = mgr.getEngineFactories();
    for (ScriptEngineFactory fact : facts) {
      known += "\t" + fact.getEngineName() + ": " + fact.getLanguageName() + " " + fact.getNames() + "\n";
      
      for (String curr : extByEngine.keySet()) {
        if (fact.getNames().contains(curr)) {
          
          String[] exts = extByEngine.get(curr);
          
          for (String ext : exts) {
            if (!fact.getExtensions().contains(ext)) {          
              // Only missing extensions are registered, so an engine that already claims "sjs" is
              // left unchanged.
              mgr.registerEngineExtension(ext, fact);
            }
          }
          
          // Removing the entry marks it handled, and the break leaves the key-set loop at once, so
          // the changed map is not iterated further.
          extByEngine.remove(curr);
          break;
        }
      }
    }
    
    if (!extByEngine.isEmpty()) {
      System.err.println("Could not find engine" + (extByEngine.size() > 1 ? "s" : "") + " to register extensions.");
      for (String curr : extByEngine.keySet()) {
        String[] badExts = extByEngine.get(curr);
        String msg = ""; 
        for (String badExt : badExts) {
          msg += " " + badExt;
        }
        System.err.println("\t" + curr + ":" + msg);
      }
      System.err.println("Known engines:\n" + known);
    }
  }
  
  /**
   * Non-static, so each loader evaluates includes in the engine of the runner that created it.
   */
  public class ScriptLoader {
    private final String defaultPath;
    
    public ScriptLoader(String defaultPath) {
      this.defaultPath = defaultPath;
    }
    
    /**
     * Tries four places in turn and stops at the first hit: a file at the given path, a classpath
     * resource of that name, a file under defaultPath, and a resource named by that file's
     * absolute path. For "lib.sjs" with defaultPath var/test/script, the third step reads
     * var/test/script/lib.sjs.
     */
    public void load(String fileName) throws ScriptException, FileNotFoundException {
      InputStream in = null;
      File curr = new File(fileName);
      if (curr.exists()) {
        in = new FileInputStream(curr);
      } else {
        in = getClass().getResourceAsStream(fileName);
      }
      if (in == null) {
        curr = new File(new File(defaultPath), fileName);
        if (curr.exists()) {
          in = new FileInputStream(curr);
        } else {
          in = getClass().getResourceAsStream(curr.getAbsolutePath());
        }
      }
      
      if (in == null) {
        throw new FileNotFoundException("Could not find include: " + fileName);
      }

      engine.eval(new InputStreamReader(new BufferedInputStream(in)));
    }
  }
  
  /**
   * This field has no initializer, so the manager the static block assigned above is not reset
   * when this declaration is reached.
   */
  private static ScriptEngineManager mgr;
  private final String reqFile;
  private final ScriptEngine engine;

  public ScriptRunner(String file) throws ScriptException {
    reqFile = file;
    
    String ext = reqFile;
    // "var/test/script/eval.sjs" gives "sjs", and a name without a dot is used whole as the
    // extension.
    int pos = reqFile.lastIndexOf(".");
    if (pos > -1) {
      ext = reqFile.substring(pos+1);
    }
    engine = mgr.getEngineByExtension(ext);
    if (engine == null) {
      throw new NullPointerException("No ScriptEngine was found for file extension: " + ext);
    }
    
    // Includes fall back to the directory of the requested script.
    engine.put("ScriptLoader", new ScriptLoader(new File(reqFile).getParentFile().getAbsolutePath()));

    // Preload library
    engine.eval("function load(filename) { ScriptLoader.load(filename); }");
  }
  
  private void run(OutputStream out) throws ScriptException, IOException {
    Document document = XMLUtil.newDocument();
    engine.put("document", document);
    
    ClassLoader loader = ScriptRunner.class.getClassLoader();

    InputStream in = null;
    File asFile = new File(reqFile);
    if (asFile.exists()) {
      in = new FileInputStream(reqFile);
    } else {
      in = loader.getResourceAsStream(reqFile);
    }
    if (in == null) {
      throw new FileNotFoundException("Error loading resource: " + reqFile);
    }
    
    Reader script = new InputStreamReader(in);
    engine.eval(script);
    
    // A script that built its own root element is serialized as it is; otherwise the skeleton
    // below is created.
    if (document.getDocumentElement() == null) {
      if (engine instanceof Invocable) {
        Invocable toInvoke = (Invocable)engine;
        try {
  
          // fill in standard content and bind to the 'content'
          Element htmlE = document.createElement("html");
          // The skeleton is attached before setContent is called, so it is written even when the
          // function is absent.
          document.appendChild(htmlE);
          Element bodyE = document.createElement("body");
          htmlE.appendChild(bodyE);
          bodyE.setAttribute("style", "background: orange");
          
          Element contentE = bodyE;
          engine.put("content", contentE);
          
          // runs setContent();
          Object genResult = toInvoke.invokeFunction("setContent");

          System.out.println("Invoked setContent in: " + reqFile);
          
          if (genResult != null) {
            // A non-null return value is added as text inside body, after anything setContent
            // appended itself.
            contentE.appendChild(document.createTextNode(genResult.toString()));
          }
        } catch (NoSuchMethodException ee) {
          // doesn't matter.
        }
      }
    }
    
    XMLUtil.serialize(document, new OutputStreamWriter(out));
  }
  

  public static void main(String[] args) {
    try {
      String[] files = new String[] {
          "var/test/script/eval.sjs",
          "var/test/script/content.sjs",
          "var/test/script/contentResult.sjs",
          "var/test/script/contentLibrary.sjs",
      };
      
      for (String file : files) {
        File outFile = new File(file + ".html");
        outFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(outFile);
        try {
          ScriptRunner runner = new ScriptRunner(file);

          runner.run(out);
        } finally {
          out.flush();
          out.close();
          
          System.out.println("Wrote: " + outFile.getAbsolutePath());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
