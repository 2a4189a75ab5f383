package cn.com.telmezo.commons.zk;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.springframework.util.FileSystemUtils;

/**
 * Test helper: a standalone ZooKeeper server inside the test JVM, on 127.0.0.1 and a free port
 * chosen at start, with its data in a temporary folder that stop() deletes. Usable as a Spring
 * bean: {@code @Bean(destroyMethod = "stop")} returning {@code new EmbeddedZooKeeper().start()}.
 */
public class EmbeddedZooKeeper {

	private File dir;

	private NIOServerCnxnFactory factory;

	public EmbeddedZooKeeper start() {
		try {
			dir = Files.createTempDirectory("zk").toFile();
			ZooKeeperServer server = new ZooKeeperServer(dir, dir, 500);
			factory = new NIOServerCnxnFactory();
			factory.configure(new InetSocketAddress("127.0.0.1", 0), 100);
			factory.startup(server);
			return this;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The connect string, e.g. 127.0.0.1:40123
	 */
	public String getAddress() {
		return "127.0.0.1:" + factory.getLocalPort();
	}

	public void stop() {
		factory.shutdown();
		FileSystemUtils.deleteRecursively(dir);
	}
}
