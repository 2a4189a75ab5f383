package cn.com.telmezo.commons.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TestWeakReferenceTest {

	/**
	 * main keeps a garbage-collecting thread running by design, so it runs in a JVM of its own that
	 * the test ends once both lines are printed.
	 */
	@Test(timeout = 60000)
	public void mainPrintsBothArrayLengths() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TestWeakReference.class.getName())
				.redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while (lines.size() < 2 && (line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		assertEquals("===================2097152", lines.get(0));
		assertEquals("===================2097152", lines.get(1));
	}
}
