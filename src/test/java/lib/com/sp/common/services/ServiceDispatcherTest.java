/*
 * Runs a local HTTP server that echoes the method, query and body, and checks what
 * ServiceDispatcher sends. Queued requests are answered in queue order: GET for a null body, POST
 * with the body otherwise. Each request gets its reply, or null when the server answers 500 or
 * cannot be reached.
 */
package lib.com.sp.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ServiceDispatcherTest {

	/**
	 * A 5000-character reply checks that the whole response body reaches onResponse, not only a
	 * first part of it.
	 */
	private static final String BIG = new String(new char[5000]).replace('\0', 'x');

	private final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Five, one per enqueued request. Each onResponse counts down once, failures included, so the
	 * await ends only when all five have answered.
	 */
	private final CountDownLatch done = new CountDownLatch(5);

	private ServiceRequest request(String url, byte[] body) {
		return new ServiceRequest() {
			public String getUrl() { return url; }
			public byte[] getBody() { return body; }
			public void onResponse(byte[] data) {
				replies.add(data == null ? null : new String(data, StandardCharsets.UTF_8));
				done.countDown();
			}
		};
	}

	@Test
	public void sendsGetAndPostInOrderAndReportsFailuresAsNull() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String q = x.getRequestURI().getQuery();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write((x.getRequestMethod() + ":" + q + ":").getBytes("UTF-8"));
			for (int b; (b = x.getRequestBody().read()) >= 0;) {
				reply.write(b);
			}
			reply.write((q.equals("big") ? BIG : "").getBytes("UTF-8"));
			x.sendResponseHeaders(q.equals("fail") ? 500 : 200, reply.size());
			reply.writeTo(x.getResponseBody());
			x.close();
		});
		server.start();
		int closed;
		// Binding a socket and then closing it gives a port where, most likely, nothing listens,
		// for the unreachable request.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway?";
		ServiceDispatcher dispatcher = new ServiceDispatcher();
		try {
			ServiceDispatcher.enqueue(request(url + "big", null));
			ServiceDispatcher.enqueue(request(url + "p", new byte[] { 0, 'x', (byte) 0xc4, (byte) 0x81 }));
			ServiceDispatcher.enqueue(request(url + "fail", null));
			ServiceDispatcher.enqueue(request("http://127.0.0.1:" + closed + "/gateway?x", null));
			ServiceDispatcher.enqueue(request(url + "last", null));
			assertTrue(done.await(20, TimeUnit.SECONDS));
		} finally {
			dispatcher.stop();
			server.stop(0);
		}
		assertEquals(Arrays.asList("GET:big:" + BIG, "POST:p:\0x\u0101", null, null, "GET:last:"), replies);
	}
}
