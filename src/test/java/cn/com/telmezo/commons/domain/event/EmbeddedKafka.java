package cn.com.telmezo.commons.domain.event;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.springframework.util.FileSystemUtils;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

/**
 * Test helper: a single-node KRaft Kafka broker (broker and controller in one) inside the test JVM,
 * on 127.0.0.1 and free ports chosen at start, with its log in a temporary folder that stop()
 * deletes. Usable as a Spring bean: {@code @Bean(destroyMethod = "stop")} returning
 * {@code new EmbeddedKafka().start()}.
 */
public class EmbeddedKafka {

	private File dir;

	private int port;

	private KafkaRaftServer server;

	public EmbeddedKafka start() {
		try {
			dir = Files.createTempDirectory("kafka").toFile();
			port = freePort();
			int controllerPort = freePort();
			Properties p = new Properties();
			p.put("process.roles", "broker,controller");
			p.put("node.id", "1");
			p.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
			p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
			p.put("controller.listener.names", "CONTROLLER");
			p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
			p.put("log.dirs", dir.getAbsolutePath());
			p.put("num.partitions", "1");
			p.put("offsets.topic.replication.factor", "1");
			p.put("offsets.topic.num.partitions", "1");
			p.put("transaction.state.log.replication.factor", "1");
			p.put("transaction.state.log.min.isr", "1");
			p.put("group.initial.rebalance.delay.ms", "0");
			KafkaConfig config = KafkaConfig.fromProps(p);
			new Formatter().setNodeId(1).setClusterId(Uuid.randomUuid().toString())
					.setControllerListenerName("CONTROLLER").setMetadataLogDirectory(dir.getAbsolutePath())
					.addDirectory(dir.getAbsolutePath()).run();
			server = new KafkaRaftServer(config, Time.SYSTEM);
			server.startup();
			return this;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * The bootstrap servers, e.g. 127.0.0.1:40123
	 */
	public String getBootstrapServers() {
		return "127.0.0.1:" + port;
	}

	public void stop() {
		server.shutdown();
		server.awaitShutdown();
		FileSystemUtils.deleteRecursively(dir);
	}
}
