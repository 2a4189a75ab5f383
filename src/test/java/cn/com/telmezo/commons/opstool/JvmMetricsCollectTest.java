/*
 * Builds one Spring context for the whole class, holding JvmMetricsCollect, and one SlsStandIn
 * server that receives its reports. The context, the collector and a change counter are static,
 * shared by both tests, created in start and released in stop. Tests push "application" namespace
 * changes through change, then poll isRunning with awaitRunning and the logstores with awaitLogs,
 * because the collector acts on other threads.
 */
package cn.com.telmezo.commons.opstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.stubs.SlsStandIn;

import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.internals.DefaultConfig;
import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * JvmMetricsCollect as a Spring bean with Apollo's Spring support, Apollo in Local mode from a cache
 * file made here, reporting to the SLS stand-in (its endpoint host resolves through stubs/hosts).
 * The collector samples every 10 s, so the test that waits for reports takes about 25 s.
 */
public class JvmMetricsCollectTest {

	private static final String SWITCH = "customized.ops.statistics.mem.on";
	private static final String PROJECT = "tour-business-system";
	private static final String APP_ID = "issue11-jvm-metrics";

	private static SlsStandIn sls;
	private static AnnotationConfigApplicationContext context;
	private static JvmMetricsCollect collect;
	/**
	 * Gives each change call a distinct "change" value.
	 */
	private static int changes;

	@Configuration
	@EnableApolloConfig
	static class Wiring {
		@Bean
		public JvmMetricsCollect jvmMetricsCollect() {
			return new JvmMetricsCollect();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Follows Apollo's local cache layout:
		// appId/config-cache/appId+cluster+namespace.properties, with the default cluster and the
		// application namespace.
		File cacheRoot = Files.createTempDirectory("issue11-apollo").toFile();
		File cacheDir = new File(cacheRoot, APP_ID + "/config-cache");
		cacheDir.mkdirs();
		Properties props = new Properties();
		// The switch starts on, so the collector can be running before any test fires a change.
		props.setProperty(SWITCH, "true");
		try (OutputStream out = new FileOutputStream(new File(cacheDir, APP_ID + "+default+application.properties"))) {
			props.store(out, null);
		}
		// Set before the context is created, so the Apollo client starts in Local mode from this
		// cache directory.
		System.setProperty("env", "Local");
		System.setProperty("app.id", APP_ID);
		System.setProperty("apollo.cache-dir", cacheRoot.getPath());

		// Started before the context so reports have somewhere to go from the first period. The
		// host is derived from PROJECT.
		sls = new SlsStandIn(PROJECT + ".cn-shenzhen.log.aliyuncs.com");
		context = new AnnotationConfigApplicationContext(Wiring.class);
		collect = context.getBean(JvmMetricsCollect.class);
	}

	@AfterClass
	public static void stop() {
		// Switched off before close so the collector stops sampling.
		change(SWITCH, "false");
		context.close();
		sls.stop();
	}

	/** A change of the "application" namespace, fired through the Apollo client to its listeners. */
	private static void change(String... keysAndValues) {
		Properties props = new Properties();
		// The rising counter keeps each call's properties different from the last. The Apollo
		// client ignores a change that equals its current properties. For example, the third call
		// carries change=3.
		props.setProperty("change", String.valueOf(++changes));
		// Arguments come in key and value pairs. An odd count would index past the end of the
		// array.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		((DefaultConfig) ConfigService.getAppConfig()).onRepositoryChange("application", props);
	}

	private static void awaitRunning(boolean running) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about 5 s, before asserting the state.
		for (int i = 0; i < 50 && collect.isRunning() != running; i++) {
			Thread.sleep(100);
		}
		assertEquals(running, collect.isRunning());
	}

	private static List<Map<String, String>> awaitLogs(String logstore, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// Returns as soon as the logstore has rows, or at the deadline, when the list may still be
		// empty.
		while (sls.logs(PROJECT, logstore).isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		return sls.logs(PROJECT, logstore);
	}

	@Test
	public void reportsMemoryAndGcOncePerPeriodWhileOnAndStopsWhenOff() throws Exception {
		// Clears reports left over from earlier runs.
		sls.clear();
		change(SWITCH, "true");
		awaitRunning(true);
		// The switch stays true while another key changes. One report per period below shows this
		// change did not start a second collector.
		change(SWITCH, "true", "elsewhere", "changed");

		// Allows up to 20 s for the first memory report with 10 s sampling. GC rows come in the
		// same round, so a shorter wait follows.
		List<Map<String, String>> memory = awaitLogs("memory-monitor", 20000);
		List<Map<String, String>> gc = awaitLogs("gc-monitor", 3000);
		// The extra second would catch a duplicate report from a second collector.
		Thread.sleep(1000);
		assertEquals("one memory report per period", 1, sls.logs(PROJECT, "memory-monitor").size());
		Map<String, String> sample = memory.get(0);
		assertTrue(Long.parseLong(sample.get("heapUsed")) > 0);
		assertTrue(Long.parseLong(sample.get("nonHeapCommitted")) > 0);
		assertEquals(APP_ID, sample.get("application"));
		assertFalse(gc.isEmpty());
		for (Map<String, String> collector : gc) {
			assertTrue(collector.get("gcName").length() > 0);
			assertTrue(Long.parseLong(collector.get("collectCount")) >= 0);
			// GC rows share the memory sample's timeStamp because they come from the same sampling
			// round.
			assertEquals(sample.get("timeStamp"), collector.get("timeStamp"));
		}

		change(SWITCH, "false");
		awaitRunning(false);
		int reports = sls.logs(PROJECT, "memory-monitor").size();
		// Waits longer than one 10 s period, so a report after the switch-off would show up.
		Thread.sleep(11000);
		assertEquals(reports, sls.logs(PROJECT, "memory-monitor").size());
	}

	@Test
	public void switchRules() throws Exception {
		change(SWITCH, "true");
		awaitRunning(true);

		// values other than "true" and "false" leave the state as it is
		change(SWITCH, "yes");
		// A state that must stay the same cannot be polled for, so a short pause gives the
		// listener time to act.
		Thread.sleep(300);
		assertTrue(collect.isRunning());

		// a name that only contains the switch keeps it present, its missing value changes nothing
		change("old." + SWITCH, "false");
		Thread.sleep(300);
		assertTrue(collect.isRunning());

		// no such name at all stops a running collector
		change("elsewhere", "changed");
		awaitRunning(false);
	}
}
