package ca.pelvirex.web.security;

import ca.pelvirex.java.annotations.Position;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.security.user.UserManagementModule;
import ca.pelvirex.web.InitializationCheckerImpl;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Tests if security is initialized, and allows any logged IN user to use the
 * application during that time.
 */
@Position(0)
public class SecurityInitializer extends InitializationCheckerImpl {
  private static final Logger log = LogManager.declareLogger();

  public SecurityInitializer() {
    // This is the setup page. The script and the setupAP call are allowed so that page can work
    // before security is initialized.
    super("/admin/setup/security.page");
    allowServiceMethodJS(SecurityWebService.class, "setupAP(String,String)");
    allowedStarts.add("/admin/setup/security.js");
    showForAnyUser();
  }

  public boolean isInitialized() {
    // Security counts as initialized once the administrator's management module is confirmed.
    User admin = Security.getAdministratorUser();
    UserManagementModule umm = admin.getManagementModule();
    boolean confirmed = umm.isConfirmed();
    if (!confirmed) {
      // an existing is.initialized file means setup was already done; log
      // the warning and treat security as initialized.
      File initFile = new File("is.initialized");
      if (initFile.exists()) {
        AlreadyInitializedException e = new AlreadyInitializedException();
        // The exception is built only for its message; it is logged, not thrown.
        Security.log("\n\n*******\n" + e.getMessage() + "\n*******\n");
        confirmed = true;
      }
    } else {
      log.debug("Security confirmed.");
    }
    return confirmed;
  }
}
