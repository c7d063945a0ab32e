/*
 * Writes a repository export to export.zip containing all known classes plus the User with id 1,
 * then prints the file's path. The exit code is 1 on any error and 0 otherwise.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.repository.io.Exporter;
import ca.pelvirex.repository.io.RepositoryIO;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;

import java.io.File;

public class TestExport
{
	public static void main(String[] args)
	{ try
	  { Exporter export = RepositoryIO.createExporter("export.zip");
			export.addAllKnownClasses();
			// User 1 is the administrator, made on the security store's first use
			Security.getStore();
			export.addInstance(User.class, 1);
			File exportFile = export.export();
			System.out.println("Exported to: "+ exportFile.getAbsolutePath());
	  }
	  catch (Exception e)
	  { e.printStackTrace();
	  	System.exit(1);
	  }
	  System.exit(0);
	}
}
