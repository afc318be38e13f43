/*
 * Tests BaseWebRequester's service URI resolution and its HTTP calls. queryServiceURI is checked
 * against a ServletContext proxy whose init parameters come from a map. The map grows step by step
 * from no entry to an exact match, so each assertion shows which key wins. The request proxy
 * supplies scheme, host and port for relative values. Calls to post and get go to a local JDK
 * HttpServer that echoes the method, decoded query and body, so the assertions read the wire form
 * of each request.
 */
package com.calnotor.omd.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnotor.omd.missian.client.ServiceMapClient;
import com.sun.jersey.api.client.Client;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class BaseWebRequesterTest {
	/** The caller's requester: hands in the Jersey client. */
	private final BaseWebRequester requester = new BaseWebRequester() {
		@Override
		public Client getClient() {
			return Client.create();
		}

		@Override
		public void releaseClient(Client client) {
			client.destroy();
		}
	};

	/**
	 * The proxy answers getScheme, getServerName and getServerPort; any other method,
	 * getRequestURL included, returns the full self URL, which is the fallback when no parameter
	 * matches.
	 */
	private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
				switch (m.getName()) {
				case "getScheme":
					return "http";
				case "getServerName":
					return "host";
				case "getServerPort":
					return 81;
				default:
					return new StringBuffer("http://host:81/self");
				}
			});

	/**
	 * Every ServletContext method returns the map value for its first argument, so
	 * getInitParameter(name) reads params, and a missing key gives null.
	 */
	private static ServletContext context(Map<String, String> params) {
		return (ServletContext) Proxy.newProxyInstance(BaseWebRequesterTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, m, args) -> params.get(args[0]));
	}

	@Test
	public void serviceUrisFallBackToTheWildcards() {
		Map<String, String> params = new HashMap<String, String>();
		assertEquals("http://host:81/self", requester.queryServiceURI("a.b.c", request, context(params)));
		params.put("*", "http://all/");
		assertEquals("http://all/", requester.queryServiceURI("a.b.c", request, context(params)));
		params.put("a.*", "/a");
		assertEquals("http://host:81/a", requester.queryServiceURI("a.b.c", request, context(params)));
		params.put("a.b.*", "//ab");
		assertEquals("http://ab", requester.queryServiceURI("a.b.c", request, context(params)));
		params.put("a.b.c", "http://abc");
		assertEquals("http://abc", requester.queryServiceURI("a.b.c", request, context(params)));
		// With no mapping for "a.b.c" under id 1, the service map client returns the supplied
		// default.
		assertEquals("def", ServiceMapClient.getInstance().getMethodService(1, "a.b.c", "def"));
	}

	@Test
	public void postAndGetSendTheMethodTimestampSignAndParams() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/svc", exchange -> {
			// The query is URL-decoded before it is echoed, so the assertions can match the raw
			// JSON and the timestamp text.
			String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (exchange.getRequestMethod() + " " + query + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
			// A null token is sent as token=none, and the sign is the MD5 of the JSON params.
			String answer = requester.post(url, "a.b.add", null, "key", "1.0", "md5", "{\"x\":1}");
			assertTrue(answer, answer.startsWith("POST "));
			assertTrue(answer, answer.endsWith(" {\"x\":1}"));
			assertTrue(answer, answer.contains("method=a.b.add"));
			assertTrue(answer, answer.contains("token=none"));
			assertTrue(answer, answer.contains("sign=" + MD5Utils.MD5("{\"x\":1}")));
			// The timestamp parameter uses the yyyy-MM-dd HH:mm:ss layout.
			assertTrue(answer, answer.matches(".*timestamp=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
			// GET carries the JSON as the param query parameter, which arrives unchanged
			answer = requester.get(url, "omd.item.get", "tk", "k", "1.0", "md5", "{\"id\":7}");
			assertTrue(answer, answer.startsWith("GET ") && answer.matches(".*param=\\{\"id\":7\\}[& ].*"));
			assertTrue(answer, answer.contains("sign=" + MD5Utils.MD5("{\"id\":7}")));
			// without params GET still sends an empty param and no sign
			answer = requester.get(url, "omd.item.version", null, "k", "1.0", "md5", null);
			// Null params still send an empty param value, and no sign parameter at all.
			assertTrue(answer, answer.matches("GET .*param=[& ].*") && !answer.contains("sign="));
		} finally {
			// Stopping with zero delay inside finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
