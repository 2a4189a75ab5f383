/*
 * Starts real redis-server processes for tests, and for cluster mode joins them with redis-cli.
 * start(count, cluster) reserves 2*count free ports, even slots for client ports and odd slots for
 * cluster bus ports, and launches each server and waits until it answers PING. cluster() then runs
 * the create command and polls every node until it reports cluster_state:ok. The ports and
 * processes lists grow together in start order, so index i in both is one server; stop(i) and
 * close() depend on that pairing.
 */
package cn.com.telmezo.commons.redis;

import java.io.Closeable;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

/**
 * Test helper: redis-server processes on free loopback ports, with their files under
 * target/redis-test/&lt;port&gt;; cluster(n) makes them one Redis Cluster with redis-cli.
 * close() stops them all.
 */
public class RedisTestServers implements Closeable {
	private final List<Integer> ports = new ArrayList<>();
	private final List<Process> processes = new ArrayList<>();

	public static RedisTestServers plain(int count) throws Exception {
		return start(count, false);
	}

	public static RedisTestServers cluster(int count) throws Exception {
		RedisTestServers servers = start(count, true);
		List<String> cmd = new ArrayList<>(Arrays.asList("redis-cli", "--cluster", "create"));
		cmd.addAll(servers.getAddresses());
		// No replicas makes every node a master, and --cluster-yes answers the confirmation prompt
		// so the command runs unattended.
		cmd.addAll(Arrays.asList("--cluster-replicas", "0", "--cluster-yes"));
		Process cli = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/redis-test/cluster-create.log")).start();
		// exitValue() is only reached when waitFor returned true, because it throws for a process
		// that is still running.
		if (!cli.waitFor(30, TimeUnit.SECONDS) || cli.exitValue() != 0) {
			cli.destroyForcibly();
			servers.close();
			throw new IllegalStateException("redis-cli --cluster create failed, see target/redis-test/cluster-create.log");
		}
		for (int port : servers.ports) {
			try (Jedis jedis = new Jedis("127.0.0.1", port)) {
				// Up to 201 polls 50 ms apart, about ten seconds per node, before giving up.
				for (int i = 0; !jedis.clusterInfo().contains("cluster_state:ok"); i++) {
					if (i == 200)
						throw new IllegalStateException("cluster not ready on port " + port);
					Thread.sleep(50);
				}
			}
		}
		return servers;
	}

	private static RedisTestServers start(int count, boolean cluster) throws Exception {
		RedisTestServers servers = new RedisTestServers();
		// The shutdown hook stops the servers if the JVM exits without close(). close() may then
		// run twice, and stopping an already ended process just waits on it again.
		Runtime.getRuntime().addShutdownHook(new Thread(servers::close));
		try {
			// All ports are chosen before any server starts, so none repeats within one run.
			int[] free = freePorts(2 * count);
			for (int i = 0; i < count; i++) {
				// Plain servers get bus port 0, which start(port, busPort) treats as no cluster
				// mode.
				servers.start(free[2 * i], cluster ? free[2 * i + 1] : 0);
			}
		} catch (Exception e) {
			// Stops whatever servers were already started before the exception is passed on.
			servers.close();
			throw e;
		}
		return servers;
	}

	private void start(int port, int busPort) throws Exception {
		File dir = new File("target/redis-test/" + port).getAbsoluteFile();
		dir.mkdirs();
		// Removes the cluster state of an earlier run so the node starts as a new, unjoined node.
		new File(dir, "nodes.conf").delete();
		// An empty --save and appendonly off keep the servers from writing data files.
		List<String> cmd = new ArrayList<>(Arrays.asList("redis-server", "--port", "" + port,
				"--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.getPath()));
		if (busPort > 0)
			cmd.addAll(Arrays.asList("--cluster-enabled", "yes", "--cluster-port", "" + busPort,
					"--cluster-config-file", "nodes.conf", "--cluster-node-timeout", "5000"));
		processes.add(new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(dir, "redis.log")).start());
		// The port is recorded only after the process started, keeping both lists the same length.
		ports.add(port);
		// Up to 201 attempts 25 ms apart, about five seconds, while the server opens its port.
		for (int i = 0;; i++) {
			try (Jedis jedis = new Jedis("127.0.0.1", port)) {
				jedis.ping();
				return;
			} catch (Exception e) {
				if (i == 200)
					throw new IllegalStateException("redis-server did not start on port " + port, e);
				Thread.sleep(25);
			}
		}
	}

	/** Ports that were free a moment ago, all different. */
	public static int[] freePorts(int count) throws Exception {
		ServerSocket[] sockets = new ServerSocket[count];
		int[] ports = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				// Port 0 lets the OS pick the port. All sockets stay open until every port is
				// chosen, so no two are the same, and the finally closes them even when one bind
				// fails.
				sockets[i] = new ServerSocket(0);
				ports[i] = sockets[i].getLocalPort();
			}
		} finally {
			for (ServerSocket socket : sockets)
				if (socket != null)
					socket.close();
		}
		return ports;
	}

	public List<Integer> getPorts() {
		return ports;
	}

	/** "127.0.0.1:port" of each server, in start order. */
	public Set<String> getAddresses() {
		Set<String> addresses = new LinkedHashSet<>();
		for (int port : ports)
			addresses.add("127.0.0.1:" + port);
		return addresses;
	}

	/** Stops the server started index-th and waits for it to end. */
	public void stop(int index) throws InterruptedException {
		Process process = processes.get(index);
		// A normal stop first, then a forced kill if the process has not ended within ten seconds.
		process.destroy();
		if (!process.waitFor(10, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}

	@Override
	public synchronized void close() {
		for (int i = 0; i < processes.size(); i++) {
			try {
				stop(i);
			} catch (InterruptedException e) {
				processes.get(i).destroyForcibly();
			}
		}
	}
}
