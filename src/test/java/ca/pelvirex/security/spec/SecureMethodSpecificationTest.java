/*
 * Builds ServiceSpecification objects for two small service interfaces and calls their method
 * specs under runAs to see which calls are allowed. Open is annotated for anonymous access as a
 * whole; Closed is annotated only per method. Results are joined into one string per case, a
 * letter for a call that ran and a dash for a refusal. The expected rules are these: anonymous
 * methods are open to any user; a RequiresPermission method needs that permission declared on the
 * interface; an unmarked method of a closed type needs the permission named after the interface
 * and method; the administrator passes every call.
 */
package ca.pelvirex.security.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.pelvirex.Jobs;
import ca.pelvirex.java.spec.ServiceSpecification;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.security.PermissionDeniedException;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.permission.Permission;
import ca.pelvirex.security.user.User;
import ca.pelvirex.service.Service;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The permission rules of calls from outside, checked by SecureMethodSpecification.invoke. */
public class SecureMethodSpecificationTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Permission.AnonymousAccess
	public interface Open extends Service {
		String a();

		/**
		 * b still needs p although Open is anonymous at type level. bob holds p declared on
		 * Closed, not on Open, so he is refused here.
		 */
		@Permission.RequiresPermission("p")
		String b();
	}

	public interface Closed extends Service {
		@Permission.AnonymousAccess
		String c();

		@Permission.RequiresPermission("p")
		String d();

		String e();

		String f() throws IOException;
	}

	public static class OpenImpl implements Open {
		public String a() {
			return "a";
		}

		public String b() {
			return "b";
		}
	}

	public static class ClosedImpl implements Closed {
		public String c() {
			return "c";
		}

		public String d() {
			return "d";
		}

		public String e() {
			return "e";
		}

		/**
		 * The annotation is only on the implementation. The second test shows it still counts,
		 * because dora reaches the exception instead of a denial.
		 */
		@Permission.AnonymousAccess
		public String f() throws IOException {
			throw new FileNotFoundException("no f");
		}
	}

	@BeforeClass
	public static void repositoryInTmp() {
		Jobs.repositoryIn(tmp.getRoot());
	}

	/** The results of the calls, "-" for each refused. */
	private static String calls(User user, Service target, String... sigs) throws Exception {
		// The spec comes from the target's first implemented interface, so each Impl must list its
		// service interface first.
		ServiceSpecification spec = new ServiceSpecification(target.getClass().getInterfaces()[0].asSubclass(Service.class));
		StringBuilder sb = new StringBuilder();
		Security.runAs(user, () -> {
			for (String sig : sigs) {
				try {
					// Each signature is looked up as written and called with an empty
					// ArgumentContext. A denial appends a dash and any other throwable fails the
					// test, so "cd-" means c and d ran and e was refused.
					sb.append(spec.getMethodSpecBySig(sig).invoke(target, new ArgumentContext()));
				} catch (PermissionDeniedException e) {
					sb.append("-");
				} catch (Throwable t) {
					throw new AssertionError(t);
				}
			}
		});
		return sb.toString();
	}

	@Test
	public void anonymousTypesOpenTheirMethodsButThoseNeedingAPermissionAndOthersNeedInterfaceDotMethod() throws Exception {
		// bob is never stored; the permissions added to him in memory are still seen by the calls.
		User bob = Security.createUser("bob", "pass12");
		bob.addPermission(Security.declarePermission(Closed.class, "p"));
		assertEquals("a-", calls(bob, new OpenImpl(), "a()", "b()"));
		assertEquals("cd-", calls(bob, new ClosedImpl(), "c()", "d()", "e()"));
		// carl holds no permissions, so d is refused.
		assertEquals("-", calls(Security.createUser("carl", "pass12"), new ClosedImpl(), "d()"));
		bob.addPermission(Security.declarePermission(Closed.class, "e"));
		assertEquals("e", calls(bob, new ClosedImpl(), "e()"));
		assertEquals("abcde", calls(Security.getAdministratorUser(), new OpenImpl(), "a()", "b()")
				+ calls(Security.getAdministratorUser(), new ClosedImpl(), "c()", "d()", "e()"));
		// The permission needed by an unmarked method is the interface's full name, a dot and the
		// method name.
		assertEquals(Closed.class.getName() + ".e", new ServiceSpecification(Closed.class).getMethodSpecBySig("e()").requiredPermission);
	}

	@Test
	public void theServicesOwnExceptionComesOutAsItselfAndImplementationAnnotationsCount() throws Throwable {
		Security.runAs(Security.createUser("dora", "pass12"), () -> {
			try {
				new ServiceSpecification(Closed.class).getMethodSpecBySig("f()").invoke(new ClosedImpl(), new ArgumentContext());
				fail();
			} catch (FileNotFoundException e) {
				assertTrue(e.getMessage().equals("no f"));
			} catch (Throwable t) {
				throw new AssertionError(t);
			}
		});
	}
}
