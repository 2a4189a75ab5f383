/*
 * Tests NonRequestSessionManager, which finds a NonRequestSession through two thread locals: the
 * current call level and a map from level to session. ThreadSessionManager plays the caller's
 * part, with enter raising the level and registering a session and leave removing it and lowering
 * the level, so calls must be paired. Tests check nested levels and that each thread has its own
 * state. They also check that creating sessions, session ids and validity checks are refused, and
 * the attribute and invalidation rules of NonRequestSession itself.
 */
package cn.com.telmezo.commons.security.session.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.security.session.NonRequestSession;

public class NonRequestSessionManagerTest {

	/** Registers a session for the next call level of the thread, as a caller's subclass does. */
	static class ThreadSessionManager extends NonRequestSessionManager {
		void enter(NonRequestSession session) {
			// get() is unboxed here, so the level thread local must start with a value rather than
			// null.
			int level = nonRequestInvokeLevelThreadLocal.get() + 1;
			nonRequestInvokeLevelThreadLocal.set(level);
			nonRequestSessionThreadLocal.get().put(level, session);
		}

		void leave() {
			int level = nonRequestInvokeLevelThreadLocal.get();
			// The session is removed before the level is lowered, so the entry removed is the one
			// enter put at this level.
			nonRequestSessionThreadLocal.get().remove(level);
			nonRequestInvokeLevelThreadLocal.set(level - 1);
		}
	}

	@Test
	public void givesTheSessionRegisteredForTheThreadsLevel() {
		ThreadSessionManager manager = new ThreadSessionManager();
		NonRequestSession session = new NonRequestSession();
		manager.enter(session);
		assertTrue(manager.isNonRequestUser());
		assertSame(session, manager.getSession());
		manager.getSession().setAttribute("user", "u1");
		assertEquals("u1", session.getAttribute("user"));
		assertEquals(Collections.singletonList("user"), Collections.list(session.getAttributeNames()));

		NonRequestSession inner = new NonRequestSession();
		manager.enter(inner);
		assertSame(inner, manager.getSession(false));
		// The inner level has its own session, so the attribute set at the outer level is not
		// seen.
		assertNull(manager.getSession().getAttribute("user"));
		manager.leave();
		// Leaving the inner level makes the outer session current again.
		assertSame(session, manager.getSession());
		manager.leave();
		// After both leaves the level is back where it started and no session is registered.
		assertFalse(manager.isNonRequestUser());
	}

	@Test
	public void createOrAMissingSessionIsRefused() throws Exception {
		ThreadSessionManager manager = new ThreadSessionManager();
		assertThrows(SystemException.class, manager::getSession);
		manager.enter(new NonRequestSession());
		assertThrows(SystemException.class, () -> manager.getSession(true));
		assertThrows(SystemException.class, manager::getSessionId);
		assertThrows(SystemException.class, manager::isValidSession);
		AtomicReference<Throwable> other = new AtomicReference<>();
		// The new thread has fresh thread-local state, so the session entered on this thread is
		// not found there.
		Thread thread = new Thread(() -> other.set(assertThrows(SystemException.class, manager::getSession)));
		thread.start();
		thread.join();
		assertTrue(other.get() instanceof SystemException);
	}

	@Test
	public void sessionAttributesAndInvalidation() {
		NonRequestSession session = new NonRequestSession();
		session.setAttribute("a", 1);
		// Setting null leaves the attribute reading as null.
		session.setAttribute("a", null);
		assertNull(session.getAttribute("a"));
		// Reading a null name gives null, while writing one throws.
		assertNull(session.getAttribute(null));
		assertThrows(SystemException.class, () -> session.setAttribute(null, 1));
		session.invalidate();
		assertThrows(SystemException.class, () -> session.getAttribute("a"));
		assertThrows(SystemException.class, () -> session.setAttribute("a", 1));
		assertThrows(SystemException.class, session::invalidate);
		// A NonRequestSession has no id, even after invalidation.
		assertNull(session.getId());
	}
}
