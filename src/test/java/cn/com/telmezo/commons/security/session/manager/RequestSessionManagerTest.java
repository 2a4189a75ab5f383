/*
 * Tests RequestSessionManager, which binds a request to the calling thread with
 * setHttpServletRequest and serves getSession, getSessionId and isValidSession from that request's
 * HttpSession. logout invalidates the session, and removeHttpServletRequest unbinds the request. A
 * second thread binding its own request must not disturb the first thread's binding.
 */
package cn.com.telmezo.commons.security.session.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class RequestSessionManagerTest {

	@Test
	public void handsOutTheSessionOfTheRequestOnTheThread() throws Exception {
		RequestSessionManager manager = new RequestSessionManager();
		MockHttpServletRequest request = new MockHttpServletRequest();
		manager.setHttpServletRequest(request);
		assertSame(request, manager.getRequest());
		// No session exists yet and getSession(false) does not create one, so the session is not
		// valid.
		assertNull(manager.getSession(false));
		assertFalse(manager.isValidSession());

		// getSession() creates the session on the bound request.
		HttpSession session = manager.getSession();
		assertSame(request.getSession(false), session);
		assertEquals(session.getId(), manager.getSessionId());
		assertTrue(manager.isValidSession());

		AtomicReference<HttpSession> other = new AtomicReference<>();
		// The other thread binds its own request and gets its own session, and this thread's
		// binding is unchanged afterwards.
		Thread thread = new Thread(() -> {
			manager.setHttpServletRequest(new MockHttpServletRequest());
			other.set(manager.getSession());
		});
		thread.start();
		thread.join();
		assertNotSame(session, other.get());
		assertSame(session, manager.getSession());

		manager.logout();
		assertTrue(((MockHttpSession) session).isInvalid());
		assertFalse(manager.isValidSession());
		// Logging out again after invalidation must not throw.
		manager.logout();
		manager.removeHttpServletRequest();
		assertNull(manager.getRequest());
	}
}
