/*
 * Runs a JDK HttpServer on a free loopback port that records each request to /hook as method and
 * URI, three headers and the body, and checks outgoing HTTP messages against it. With
 * system.message.http.enabled turned on, a message queued through SimpleMessageQueue arrives as a
 * form POST with basic auth, its custom header and a trimmed body; with the setting absent, a
 * direct send makes no request. Each test gets its own server, and the setting is deleted after
 * each one.
 */
package jp.co.fenritia.insuite.system.message.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Outgoing HTTP messages, queued through SimpleMessageQueue, to a server on this machine. */
public class HttpMessageSenderTest {

	private HttpServer server;
	/**
	 * Handler threads add to it while the test thread polls it, hence a blocking queue.
	 */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private Configuration conf;

	@Before
	public void startServer() throws Exception {
		TestServer.start();
		conf = Application.getHibikiApplication().getSystemDefault();
		// Port 0 lets the system pick a free port, which post reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ exchange.getRequestHeaders().getFirst("Authorization") + "\n"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ exchange.getRequestHeaders().getFirst("X-Test") + "\n"
					+ IOUtils.toString(exchange.getRequestBody(), "UTF-8");
			// A length of -1 means the reply has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			// Recorded after the reply is closed, so any request the test polls has already been
			// answered.
			requests.add(request);
		});
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		// Deleted so the next test starts with the setting absent.
		conf.delete("system.message.http.enabled");
		server.stop(0);
	}

	/**
	 * Builds the same POST every time; only the body differs.
	 */
	private HttpMessage post(String body) {
		HttpMessage m = new HttpMessage();
		m.setMethod(HttpMessage.Method.POST);
		m.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/hook?id=1");
		m.setBasicAuth(true);
		m.setUsername("user");
		m.setPassword("pass");
		m.getHeader().put("X-Test", "yes");
		m.setBody(body);
		return m;
	}

	@Test
	public void enabledMessageIsPostedWithAuthHeadersAndTrimmedBody() throws Exception {
		conf.setBoolean("system.message.http.enabled", true);
		SimpleMessageQueue.instance.enqueue(post("  a=1&b=日本  "));
		// Delivery through the queue is asynchronous, so the test waits up to 20 seconds.
		String got = requests.poll(20, TimeUnit.SECONDS);
		assertNotNull("no request arrived", got);
		// The sender sets the form content type, and the body arrives without its leading and
		// trailing spaces.
		assertEquals("POST /hook?id=1\n"
				+ "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes("UTF-8")) + "\n"
				+ "application/x-www-form-urlencoded; charset=UTF-8\n"
				+ "yes\n"
				+ "a=1&b=日本", got);
	}

	@Test
	public void nothingIsSentWhileHttpMessagesAreDisabled() throws Exception {
		// The setting is absent here, because stopServer deletes it after every test.
		HttpMessageSender.instance.send(post("x"));
		assertTrue(requests.isEmpty());
	}
}
