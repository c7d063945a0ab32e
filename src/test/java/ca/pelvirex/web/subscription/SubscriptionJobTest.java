/*
 * Checks that subscribing the current user to one of two stored subscribables marks only that one
 * as subscribed. The repository is pointed at a class-wide temporary folder once before the test,
 * and the user is stored before anything runs as them.
 */
package ca.pelvirex.web.subscription;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.Jobs;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.security.Security;
import ca.pelvirex.security.store.UserImpl;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Subscriptions of the current user, in a Derby repository in a temporary folder. */
public class SubscriptionJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void repositoryInTmp() {
		Jobs.repositoryIn(tmp.getRoot());
	}

	@Test
	public void aUserIsSubscribedOnlyToWhatTheySubscribedTo() {
		((UserImpl) Security.createUser("reader", "secret1", "reader@example.com")).store();
		DatedSubscribable news = new DatedSubscribable(), sport = new DatedSubscribable();
		Repo.update(news);
		Repo.update(sport);
		// The subscribe call and both checks run inside runAs, so they apply to the stored reader
		// rather than to whoever runs the test.
		Security.runAs(Security.getUser("reader"), () -> {
			new SubscriptionServiceImpl().subscribe(news);
			assertTrue(news.isSubscribed());
			assertFalse(sport.isSubscribed());
		});
	}
}
