/*
 * Checks whether a 2 MB array, reachable only through a WeakReference inside a WeakHashMap,
 * survives while another thread keeps requesting garbage collection.
 */
package cn.com.telmezo.commons.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TestWeakReference {
	private static Map<String, Map<String, Reference<byte[]>>> map = new WeakHashMap<>();
	public static void main(String[] args) throws InterruptedException {
		// The thread is not a daemon and never ends, so the JVM keeps running after main returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(true) {
					Runtime.getRuntime().gc();
				}
			}
		}).start();

		Thread.sleep(1000L);
		byte[] b = dosomething();
		System.out.println("===================" + b.length);
	}

	private static byte[] dosomething() {
		Map<String, Reference<byte[]>> cache = new HashMap<>();
		map.put("a", cache);
		byte[] b = new byte[2 * 1024 * 1024];
		cache.put("b", new WeakReference<>(b));
		// The local b still holds the array strongly here, so get() cannot return null at this
		// point.
		System.out.println("===================" + map.get("a").get("b").get().length);
		return b;
	}
}
