/*
 * Tests EventDispatcher and LocalEventDispatcher with two event classes, where OrderPaid extends
 * OrderEvent. Listeners append name:orderId to the shared list seen, whose contents show which
 * listeners ran and in what order. The context holds a dispatcher with a cluster name and a
 * receiver that does nothing. It is rebuilt after each test, so listeners added in one test are
 * gone in the next.
 */
package cn.com.telmezo.commons.domain.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.telmezo.commons.domain.event.receive.IEventReceiver;
import cn.com.telmezo.commons.exception.PromptException;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.annotation.DirtiesContext.ClassMode;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = EventDispatcherTest.Config.class)
@DirtiesContext(classMode = ClassMode.AFTER_EACH_TEST_METHOD)
public class EventDispatcherTest {

	/** The caller's events: an order event and its subclass. */
	public static class OrderEvent extends Event {
		private static final long serialVersionUID = 1L;

		private String orderId;

		public OrderEvent() {
		}

		public OrderEvent(String orderId) {
			this.orderId = orderId;
		}

		public String getOrderId() {
			return orderId;
		}
	}

	public static class OrderPaid extends OrderEvent {
		private static final long serialVersionUID = 1L;

		public OrderPaid() {
		}

		public OrderPaid(String orderId) {
			super(orderId);
		}
	}

	/** A dispatcher of local events only: its receiver takes nothing in. */
	@Configuration
	static class Config {
		@Bean
		EventDispatcher eventDispatcher() {
			EventDispatcher d = new EventDispatcher();
			d.setClusterName("i10local");
			d.setEventReceiver(new IEventReceiver() {
				public void start() {
				}

				public void stop() {
				}
			});
			return d;
		}
	}

	@Autowired
	private EventDispatcher dispatcher;

	/**
	 * JUnit creates a new test instance for each method, so the list starts empty every time; the
	 * init test also stores error messages here.
	 */
	private final List<String> seen = new ArrayList<>();

	private EventListener listener(String name) {
		return e -> seen.add(name + ":" + ((OrderEvent) e).getOrderId());
	}

	@Test
	public void listenersOfTheEventClassAndItsAncestorsRun() {
		// EventDispatcher.get() returns the bean this context created.
		assertSame(dispatcher, EventDispatcher.get());
		EventListener paid = listener("paid");
		dispatcher.addEventListener(OrderEvent.class, listener("order"));
		// A listener that throws PromptException does not stop dispatch. Listeners of the event's
		// own class run first, in the order they were added, then those of its superclass, which
		// gives prompt, paid:o1 and order:o1.
		dispatcher.addEventListener(OrderPaid.class, e -> {
			seen.add("prompt");
			throw new PromptException("already paid");
		}).addEventListener(OrderPaid.class, paid);

		dispatcher.dispatch(new OrderPaid("o1"));
		// An OrderEvent reaches only OrderEvent listeners, not those of its subclass.
		dispatcher.dispatch(new OrderEvent("o2"));
		// After removal, o3 reaches only the prompt listener and the superclass listener.
		dispatcher.removeEventListener(OrderPaid.class, paid);
		dispatcher.dispatch(new OrderPaid("o3"));

		assertEquals(Arrays.asList("prompt", "paid:o1", "order:o1", "order:o2", "prompt", "order:o3"), seen);
	}

	@Test
	public void aSubclassWithoutListenersOfItsOwnReachesItsAncestorsListeners() {
		dispatcher.addEventListener(OrderEvent.class, listener("order"));

		// OrderPaid has no listener of its own here, yet both dispatch and dispatchFromOther reach
		// the OrderEvent listener.
		dispatcher.dispatch(new OrderPaid("o1"));
		dispatcher.dispatchFromOther(new OrderPaid("o2"));

		assertEquals(Arrays.asList("order:o1", "order:o2"), seen);
	}

	@Test
	public void eventsWithoutTheLocalBitSkipTheLocalListeners() {
		dispatcher.addEventListener(OrderEvent.class, listener("order"));
		OrderEvent event = new OrderEvent("o1");
		// noLocal makes this cluster event skip every local listener, and dispatch still ends in
		// SystemException.
		event.cluster().noLocal();
		try {
			dispatcher.dispatch(event);
			fail();
		} catch (SystemException e) {
			assertEquals(Arrays.asList(), seen);
		}
	}

	@Test
	public void clusterEventsNeedTheNoLocalHandlerAfterTheLocalListeners() {
		dispatcher.addEventListener(OrderEvent.class, listener("order"));
		OrderEvent event = new OrderEvent("o1");
		event.cluster();
		try {
			// A cluster event that keeps the local bit runs the local listener first, since
			// order:o1 is recorded before the SystemException arrives.
			dispatcher.dispatch(event);
			fail();
		} catch (SystemException e) {
			assertEquals(Arrays.asList("order:o1"), seen);
		}
	}

	@Test
	public void initNeedsClusterNameAndReceiver() {
		EventDispatcher noReceiver = new EventDispatcher();
		noReceiver.setClusterName("i10local");
		// The dispatcher lacking both settings must report clusterName, and the one lacking only a
		// receiver must report eventReceiver.
		for (EventDispatcher d : Arrays.asList(new EventDispatcher(), noReceiver)) {
			try {
				d.init();
				fail();
			} catch (SystemException e) {
				seen.add(e.getMessage());
			}
		}
		assertTrue(seen.get(0), seen.get(0).contains("clusterName"));
		assertTrue(seen.get(1), seen.get(1).contains("eventReceiver"));
	}

	@Test
	public void localDispatcherRunsTheExactClassListenersOfLocalEvents() {
		LocalEventDispatcher local = new LocalEventDispatcher();
		EventListener paid = listener("paid");
		// LocalEventDispatcher runs listeners of the exact class only. o1 reaches the paid
		// listener but not the OrderEvent one, the non-local o2 and o3 after removal reach none,
		// and o4 reaches the OrderEvent listener.
		local.addEventListener(OrderEvent.class, listener("order")).addEventListener(OrderPaid.class, paid);

		local.dispatch(new OrderPaid("o1"));
		OrderPaid remote = new OrderPaid("o2");
		remote.cluster().noLocal();
		local.dispatch(remote);
		local.removeEventListener(OrderPaid.class, paid).dispatch(new OrderPaid("o3"));
		local.dispatch(new OrderEvent("o4"));

		assertEquals(Arrays.asList("paid:o1", "order:o4"), seen);
	}
}
