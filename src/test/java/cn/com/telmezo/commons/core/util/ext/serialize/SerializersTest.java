/*
 * Checks that the Java, Protostuff and Kryo serializers each rebuild an A whose Gson JSON equals
 * that of the original. This holds for a single round trip and for many round trips running on
 * several threads at once. The benchmark main must print one line of timing and size for each of
 * the three.
 */
package cn.com.telmezo.commons.core.util.ext.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.core.util.Functions;
import cn.com.telmezo.commons.core.util.ext.serialize.test.A;
import cn.com.telmezo.commons.core.util.ext.serialize.test.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class SerializersTest {

	/**
	 * Comparing Gson output checks every field without relying on equals in A.
	 */
	private final Gson gson = new Gson();

	@org.junit.Test
	public void roundTripsKeepEveryField() throws Exception {
		A a = new A().init();
		String expected = gson.toJson(a);
		assertEquals(expected, gson.toJson(Functions.deserialize(A.class, Functions.serialize(a))));
		assertEquals(expected, gson.toJson(ProtostuffSerializer.deserialize(A.class, ProtostuffSerializer.serialize(a))));
		assertEquals(expected, gson.toJson(KryoSerializer.deserialize(A.class, KryoSerializer.serialize(a))));

		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<>();
		// Eight tasks on a pool of four threads make 200 round trips each, so Kryo and Protostuff
		// are used concurrently; any mismatch makes that task return false.
		for (int i = 0; i < 8; i++) {
			results.add(pool.submit(() -> {
				for (int j = 0; j < 200; j++) {
					A x = new A().init();
					String json = gson.toJson(x);
					if (!json.equals(gson.toJson(KryoSerializer.deserialize(A.class, KryoSerializer.serialize(x))))
							|| !json.equals(gson.toJson(ProtostuffSerializer.deserialize(A.class, ProtostuffSerializer.serialize(x))))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			// get() waits for each task and rethrows its exception, so a failure in a worker
			// thread fails the test too.
			assertTrue(result.get());
		}
		pool.shutdown();
	}

	@org.junit.Test
	public void benchmarkMainPrintsThreeTimingsAndSizes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// \R matches any line break, so the check holds with \r\n or \n endings.
		String[] lines = out.toString().trim().split("\\R");
		assertEquals(3, lines.length);
		assertTrue(lines[0].matches("Java: \\d+, size: \\d+"));
		assertTrue(lines[1].matches("Protostuff: \\d+, size: \\d+"));
		assertTrue(lines[2].matches("Kryo: \\d+, size: \\d+"));
	}
}
