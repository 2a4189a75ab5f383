/*
 * Checks per-entry expiry in TimeStampConcurrentHashMap. An entry put with a timeout is gone once
 * that many seconds have passed. When a default timeout handler is set, a read of the expired key
 * calls the handler instead and keeps its result under a fresh timeout.
 */
package cn.com.telmezo.commons.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.exception.SystemException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeStampConcurrentHashMapTest {

	@Test
	public void expiredEntriesAreDroppedWithoutHandler() throws Exception {
		TimeStampConcurrentHashMap<String, String> map = new TimeStampConcurrentHashMap<>();
		// A timeout of 1 and the 1100 ms sleep place the read just past expiry; "long" uses the
		// default timeout and is still there.
		map.put("short", "v1", 1);
		map.put("long", "v2");
		assertEquals("v1", map.get("short"));
		Thread.sleep(1100);
		assertNull(map.get("short"));
		assertFalse(map.containsKey("short"));
		assertEquals("v2", map.get("long"));
	}

	@Test
	public void expiredEntriesAreRestoredByDefaultHandlerAndKeptAgain() throws Exception {
		AtomicInteger restores = new AtomicInteger();
		TimeStampConcurrentHashMap<String, String> map = new TimeStampConcurrentHashMap<String, String>()
				.setDefaultTimeOut(1)
				.setDefaultTimeOutHandler(key -> key + "#" + restores.incrementAndGet());
		map.put("k", "v");
		Thread.sleep(1100);
		// The handler runs once per expiry: two reads give k#1 after a single call, and one more
		// second later the next call yields k#2.
		assertEquals("k#1", map.get("k"));
		assertEquals("k#1", map.get("k"));
		assertEquals(1, restores.get());
		Thread.sleep(1100);
		assertEquals("k#2", map.get("k"));
		assertTrue(map.containsValue("k#2"));
	}

	@Test(expected = SystemException.class)
	public void nonPositiveTimeoutIsRefused() {
		// A timeout of zero is refused with SystemException.
		new TimeStampConcurrentHashMap<String, String>().put("k", "v", 0);
	}
}
