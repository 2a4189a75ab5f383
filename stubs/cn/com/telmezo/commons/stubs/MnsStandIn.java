/*
 * MnsStandIn: a small working stand-in for Aliyun MNS (Message Service) used by the tests. An HTTP
 * server on loopback (a free port) that the real aliyun-sdk-mns client talks to, given
 * endpoint() as its account endpoint. Queues: send; receive (404 MessageNotExist when no message is
 * visible; a received message stays invisible for 30 s unless deleted); delete by receipt handle.
 * Topics: subscribe a queue (endpoint "acs:mns:...:queues/NAME", optional FilterTag), publish: each
 * subscribed queue whose filter tag is empty or equal to the message tag gets the message, the body as
 * it is for the SIMPLIFIED format, an XML notification otherwise. Queues and topics come into being
 * on first use; request signatures are not checked.
 */
package cn.com.telmezo.commons.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.springframework.util.StreamUtils;

public class MnsStandIn {

	private static final String NS = "http://mns.aliyuncs.com/doc/v1";

	/**
	 * Fixed at 30 s for every queue in this stub; real MNS takes the visibility timeout from each
	 * queue's VisibilityTimeout attribute, which defaults to 30 s.
	 */
	private static final long VISIBILITY_TIMEOUT = 30000;

	private static class Msg {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		String body;
		String handle;
		long enqueueTime = System.currentTimeMillis();
		long firstDequeueTime;
		long visibleAt;
		int dequeueCount;
	}

	private final Map<String, List<Msg>> queues = new HashMap<>();

	/** topic name -> subscription name -> { queue name, filter tag, notify content format } */
	private final Map<String, Map<String, String[]>> subscriptions = new HashMap<>();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public MnsStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public String endpoint() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	/** Messages held by the queue, received (invisible) ones included. */
	public synchronized int size(String queueName) {
		return queue(queueName).size();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getRawPath().substring(1).split("/");
		String query = ex.getRequestURI().getRawQuery();
		String method = ex.getRequestMethod();
		byte[] in = StreamUtils.copyToByteArray(ex.getRequestBody());
		try {
			if (path.length == 3 && path[0].equals("queues") && path[2].equals("messages")) {
				if (method.equals("POST")) {
					reply(ex, 201, send(path[1], text(in, "MessageBody")));
				} else if (method.equals("GET")) {
					Msg m = receive(path[1], param(query, "waitseconds"));
					if (m == null) {
						error(ex, 404, "MessageNotExist", "Message not exist.");
					} else {
						// Priority is always reported as 8 here, whatever the message was sent
						// with.
						reply(ex, 200, "<Message xmlns=\"" + NS + "\"><MessageId>" + m.id + "</MessageId><ReceiptHandle>"
								+ m.handle + "</ReceiptHandle><MessageBody>" + escape(m.body) + "</MessageBody><MessageBodyMD5>"
								+ md5(m.body) + "</MessageBodyMD5><EnqueueTime>" + m.enqueueTime + "</EnqueueTime><NextVisibleTime>"
								+ m.visibleAt + "</NextVisibleTime><FirstDequeueTime>" + m.firstDequeueTime
								+ "</FirstDequeueTime><DequeueCount>" + m.dequeueCount + "</DequeueCount><Priority>8</Priority></Message>");
					}
				} else if (!method.equals("DELETE")) {
					error(ex, 400, "InvalidArgument", "Not supported by the stand-in: " + method + " " + ex.getRequestURI());
				} else if (delete(path[1], param(query, "ReceiptHandle"))) {
					reply(ex, 204, null);
				} else {
					error(ex, 404, "MessageNotExist", "No message with this receipt handle.");
				}
			} else if (path.length == 4 && path[0].equals("topics") && path[2].equals("subscriptions") && method.equals("PUT")) {
				String endpoint = text(in, "Endpoint");
				synchronized (this) {
					subscriptions.computeIfAbsent(path[1], k -> new HashMap<>()).put(path[3], new String[] {
							endpoint.substring(endpoint.lastIndexOf("queues/") + 7), text(in, "FilterTag"), text(in, "NotifyContentFormat") });
				}
				ex.getResponseHeaders().add("Location", endpoint() + "/topics/" + path[1] + "/subscriptions/" + path[3]);
				reply(ex, 201, null);
			} else if (path.length == 3 && path[0].equals("topics") && path[2].equals("messages") && method.equals("POST")) {
				reply(ex, 201, publish(path[1], text(in, "MessageBody"), text(in, "MessageTag")));
			} else {
				error(ex, 400, "InvalidArgument", "Not supported by the stand-in: " + method + " " + ex.getRequestURI());
			}
		} catch (Exception e) {
			error(ex, 400, "MalformedXML", String.valueOf(e));
		}
	}

	/**
	 * Any DelaySeconds or Priority in the send request is ignored in this stub, so each message is
	 * visible at once and received in arrival order; real MNS applies both.
	 */
	private synchronized String send(String queueName, String body) {
		Msg m = new Msg();
		m.body = body;
		queue(queueName).add(m);
		notifyAll();
		return "<Message xmlns=\"" + NS + "\"><MessageId>" + m.id + "</MessageId><MessageBodyMD5>" + md5(body)
				+ "</MessageBodyMD5></Message>";
	}

	private synchronized Msg receive(String queueName, String waitSeconds) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 1000L * (waitSeconds == null ? 0 : Integer.parseInt(waitSeconds));
		while (true) {
			long now = System.currentTimeMillis();
			for (Msg m : queue(queueName)) {
				if (m.visibleAt <= now) {
					m.handle = UUID.randomUUID().toString();
					m.visibleAt = now + VISIBILITY_TIMEOUT;
					m.firstDequeueTime = m.dequeueCount++ == 0 ? now : m.firstDequeueTime;
					return m;
				}
			}
			if (now >= deadline) {
				return null;
			}
			wait(Math.min(deadline - now, 200));
		}
	}

	private synchronized boolean delete(String queueName, String handle) {
		return queue(queueName).removeIf(m -> m.handle != null && m.handle.equals(handle));
	}

	private synchronized String publish(String topicName, String body, String tag) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		for (Map.Entry<String, String[]> sub : subscriptions.getOrDefault(topicName, new HashMap<>()).entrySet()) {
			String[] s = sub.getValue();
			if (s[1] == null || s[1].isEmpty() || s[1].equals(tag)) {
				// Delivery to the subscribed queues happens within the publish call here, so the
				// messages are queued when it returns; real MNS pushes to subscriptions
				// asynchronously.
				send(s[0], "SIMPLIFIED".equals(s[2]) ? body : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Notification xmlns=\""
						+ NS + "\"><TopicName>" + topicName + "</TopicName><SubscriptionName>" + sub.getKey()
						+ "</SubscriptionName><MessageId>" + id + "</MessageId><MessageMD5>" + md5(body) + "</MessageMD5>"
						+ (tag == null ? "" : "<MessageTag>" + escape(tag) + "</MessageTag>") + "<Message>" + escape(body)
						+ "</Message><PublishTime>" + System.currentTimeMillis() + "</PublishTime></Notification>");
			}
		}
		return "<Message xmlns=\"" + NS + "\"><MessageId>" + id + "</MessageId><MessageBodyMD5>" + md5(body)
				+ "</MessageBodyMD5></Message>";
	}

	private List<Msg> queue(String name) {
		return queues.computeIfAbsent(name, k -> new ArrayList<>());
	}

	private static String text(byte[] xml, String element) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		NodeList nodes = doc.getElementsByTagName(element);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String param(String query, String name) throws IOException {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		reply(ex, status, "<Error xmlns=\"" + NS + "\"><Code>" + code + "</Code><Message>" + escape(message)
				+ "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>stand-in</HostId></Error>");
	}

	private static void reply(HttpExchange ex, int status, String xml) throws IOException {
		ex.getResponseHeaders().add("x-mns-request-id", UUID.randomUUID().toString());
		if (xml == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml;charset=utf-8");
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
