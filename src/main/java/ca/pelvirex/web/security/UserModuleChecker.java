/*
 * Sends the current user to a user module's configuration page while their modules are unfinished.
 * isInitialized reports false as soon as any registered module class declares a config URI.
 * doIsAllowed then admits only paths under the first incomplete module's config URI or paths that
 * module permits. getInitializationURI supplies that URI by scanning module classes in
 * registration order.
 */
package ca.pelvirex.web.security;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserModule;
import ca.pelvirex.web.InitializationCheckerImpl;

import org.apache.log4j.Logger;

public class UserModuleChecker extends InitializationCheckerImpl {

  private static final Logger log = LogManager.declareLogger();

  public UserModuleChecker() {
    super(null);
    super.allowCSS();
    super.allowJSDir();
    super.allowServices();
  }

  @Override
  protected boolean doIsAllowed(String path) {
    // check if any configured modules do not allow it
    User u = Security.currentUser();
    for (UserModule m : u.getModules()) {
      // Only the first incomplete module decides. For example, with config URI /setup/a, path
      // /setup/a/step2 passes, and anything else depends on that module's
      // allowDuringConfiguration.
      if (!m.isComplete()) {
        // if not complete, they are allowed ONLY in config URI
        String uri = getInitializationURI();
        return path.startsWith(uri) || m.allowDuringConfiguration(path);
      }
    }
    return true;
  }

  @Override
  public boolean isInitialized() {
    // The default user skips the module checks altogether.
    if (Security.isDefaultUser()) {
      return true;
    }
    // not initialized if any module class has a config URI
    User u = Security.currentUser();
    u.fetchModules();
    for (Class<? extends UserModule> c : Security.getUserModuleClasses()) {
      try {
        // Builds a throwaway instance only to read its config URI; a null instance or null URI
        // means the class needs no configuration.
        UserModule m = ReflectionCache.getCache(c).construct(true);
        if (m == null || m.getConfigURI() == null) {
          continue;
        }
        return false;
      } catch (InstantiationException e) {
        // A class that cannot be built is skipped after printing the trace, so it never blocks
        // initialization.
        e.printStackTrace();
      }
    }
    return true;
  }

  @Override
  public String getInitializationURI() {
    User u = Security.currentUser();
    for (Class<? extends UserModule> c : Security.getUserModuleClasses()) {
      UserModule m = u.getModuleByClass(c);
      // Returns null when every module is complete or has no config URI.
      String uri = m.getConfigURI();
      if (!m.isComplete() && uri != null)
        return uri;
    }
    return null;
  }

  @Override
  public boolean continueTesting() {
    return true;
  }
}
