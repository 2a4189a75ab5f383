/*
 * SlsStandIn: a small working stand-in for Aliyun Log Service (SLS) used by the tests. An HTTP server
 * on port 80 of the loopback address that the given endpoint host name resolves to (the test run's
 * hosts file, stubs/hosts, points the name at this machine), spoken to by the real aliyun-log client
 * that aliyun-log-producer uses. It answers PutLogs (POST /logstores/NAME/shards/lb or /shards/route):
 * it takes the project from the Host name, inflates the body as x-log-compresstype says (lz4, or none)
 * to x-log-bodyrawsize bytes with the aliyun-log classes, parses the protobuf LogGroup and keeps each
 * log's contents, for the test to read through logs(project, logstore). Signatures are not checked.
 */
package cn.com.telmezo.commons.stubs;

import com.aliyun.openservices.log.common.LZ4Encoder;
import com.aliyun.openservices.log.common.Logs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.springframework.util.StreamUtils;

public class SlsStandIn {

	/** "project/logstore" -> contents of each log received, in order */
	private final Map<String, List<Map<String, String>>> stores = new HashMap<>();

	private final HttpServer server;

	public SlsStandIn(String endpointHost) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(endpointHost), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized List<Map<String, String>> logs(String project, String logstore) {
		return new ArrayList<>(stores.getOrDefault(project + "/" + logstore, new ArrayList<>()));
	}

	public synchronized void clear() {
		stores.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = StreamUtils.copyToByteArray(ex.getRequestBody());
		String[] path = ex.getRequestURI().getPath().substring(1).split("/");
		if (!ex.getRequestMethod().equals("POST") || path.length < 2 || !path[0].equals("logstores")) {
			reply(ex, 400, "{\"errorCode\":\"InvalidArgument\",\"errorMessage\":\"not supported by the stand-in: "
					+ ex.getRequestMethod() + " " + ex.getRequestURI() + "\"}");
			return;
		}
		String project = ex.getRequestHeaders().getFirst("Host").split("\\.")[0];
		String compress = ex.getRequestHeaders().getFirst("x-log-compresstype");
		Logs.LogGroup group;
		try {
			if ("lz4".equals(compress)) {
				body = LZ4Encoder.decompressFromLhLz4Chunk(body, Integer.parseInt(ex.getRequestHeaders().getFirst("x-log-bodyrawsize")));
			} else if (compress != null) {
				throw new IllegalArgumentException("compress type " + compress + " not supported by the stand-in");
			}
			group = Logs.LogGroup.parseFrom(body);
		} catch (Exception e) {
			reply(ex, 400, "{\"errorCode\":\"PostBodyInvalid\",\"errorMessage\":\"" + e.getMessage().replace("\"", "'") + "\"}");
			return;
		}
		synchronized (this) {
			List<Map<String, String>> store = stores.computeIfAbsent(project + "/" + path[1], k -> new ArrayList<>());
			for (Logs.Log log : group.getLogsList()) {
				Map<String, String> contents = new LinkedHashMap<>();
				for (Logs.Log.Content c : log.getContentsList()) {
					contents.put(c.getKey(), c.getValue());
				}
				store.add(contents);
			}
		}
		reply(ex, 200, null);
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException {
		ex.getResponseHeaders().add("x-log-requestid", UUID.randomUUID().toString());
		if (json == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] out = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}
}
