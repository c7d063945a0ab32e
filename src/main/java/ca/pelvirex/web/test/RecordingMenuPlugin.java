/*
 * Menu plugin that offers one recording toggle and, on some installs, a bug-report item. The
 * toggle's label and service call depend on whether the current session holds the recording
 * attribute, and both variants share the alt-shift-R hotkey.
 */
package ca.pelvirex.web.test;

import ca.pelvirex.security.Security;
import ca.pelvirex.web.menu.MenuItem;
import ca.pelvirex.web.menu.MenuItemImpl;
import ca.pelvirex.web.menu.MenuPlugin;
import ca.pelvirex.web.servlet.RequestHandlerThread;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class RecordingMenuPlugin implements MenuPlugin {
	@Override
	public List<MenuItem> generate(MenuItem willReplace, String requestedURI) {
		HttpSession sess = RequestHandlerThread.getSession();
		final boolean recording = (sess.getAttribute(TesterServiceImpl.SESSION_RECORDING) != null);
		
		// build the results
		List<MenuItem> results = new ArrayList<MenuItem>();
		if(recording) {
			results.add(new MenuItemImpl("stop recording", null, "/svc/ca.pelvirex.web.test.TesterService?exec=stopRecording()").setHotkey("alt-shift-R"));
		}
		else {
			results.add(new MenuItemImpl("start recording", null, "/svc/ca.pelvirex.web.test.TesterService?exec=startRecording()").setHotkey("alt-shift-R"));
		}
		
		// Are we in project dev?  Show a 'Report Bug' menu item
		try {
			// Class.forName only checks whether the project service class is on the classpath. If
			// it is absent, the catch skips the bug item; if it is present, the item is still
			// added only for users with the invoke permission.
			Class.forName("ca.pelvirex.project.ProjectService");
			if(Security.currentUser().hasPermission("ca.pelvirex.web.dev.WebDevelopmentService.invoke")) {
				MenuItemImpl bmi = new MenuItemImpl("report bug", null, "#");
				bmi.setOnClick("bug()");
				bmi.setHotkey("alt-shift-B");
				results.add(bmi);
			}
		} catch (ClassNotFoundException e) {
			// No big deal
		}
		
		return results;
	}
}
