package cn.com.telmezo.commons.dubbo;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Test helper: Dubbo's config API as an application uses it, provider and consumer in one JVM: no
 * registry ("N/A"), dubbo protocols on 127.0.0.1 and free ports, references by direct URLs, every
 * connection over loopback.
 * stop() closes every server and client.
 */
public final class InJvmDubbo {

	private static final ApplicationConfig APPLICATION = new ApplicationConfig("i6-test");

	static {
		// Dubbo takes 127.x for no address and puts the machine's network address in its place;
		// its cached local address is pinned to loopback so that every connection stays there.
		try {
			Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
			localAddress.setAccessible(true);
			localAddress.set(null, InetAddress.getLoopbackAddress());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		APPLICATION.setQosEnable(false);
		// servers close without waiting the default 10 s for calls in flight
		System.setProperty("dubbo.service.shutdown.wait", "200");
	}

	private InJvmDubbo() {
	}

	public static ProtocolConfig protocol(String dispatcher) {
		try (ServerSocket socket = new ServerSocket(0)) {
			ProtocolConfig protocol = new ProtocolConfig("dubbo", socket.getLocalPort());
			protocol.setHost("127.0.0.1");
			protocol.setDispatcher(dispatcher);
			return protocol;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static <T> void export(Class<T> type, T ref, String group, String filter, ProtocolConfig... protocols) {
		ServiceConfig<T> service = new ServiceConfig<T>();
		service.setApplication(APPLICATION);
		service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
		service.setProtocols(Arrays.asList(protocols));
		service.setInterface(type);
		service.setRef(ref);
		service.setGroup(group);
		service.setFilter(filter);
		service.export();
	}

	/**
	 * A reference to every given protocol's port; with two or more the load balance picks. It
	 * connects on its first call, so it may be made before the services are exported.
	 */
	public static <T> T refer(Class<T> type, String group, String filter, String loadbalance, ProtocolConfig... protocols) {
		ReferenceConfig<T> reference = new ReferenceConfig<T>();
		reference.setApplication(APPLICATION);
		reference.setInterface(type);
		reference.setGroup(group);
		reference.setFilter(filter);
		reference.setLoadbalance(loadbalance);
		reference.setTimeout(10000);
		reference.setRetries(0);
		reference.setLazy(true);
		reference.setCheck(false);
		reference.setUrl(Arrays.stream(protocols).map(p -> "dubbo://127.0.0.1:" + p.getPort()).collect(Collectors.joining(";")));
		return reference.get();
	}

	public static void stop() {
		DubboShutdownHook.getDubboShutdownHook().destroyAll();
	}
}
