/*
 * Starts the auth web application from its real web.xml in an embedded Jetty, backed by an
 * in-memory MongoDB, and drives it over HTTP. start brings Mongo up first and publishes its
 * address in mongo.uri, copies src/main/webapp plus the built version.dat into a temporary
 * directory, and binds Jetty to a free port. rest posts a method call with an encoded session, and
 * ok asserts returncode "0" and reads a number from data. Each test uses its own enterprise ids
 * because all tests share one database.
 */
package com.calnotor.amp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Runs the real web.xml and applicationContext.xml in an embedded Jetty, against mongo-java-server.
 */
public class AuthWebAppTest {
	private static MongoServer mongo;
	private static Server jetty;
	private static String base;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		// bind() picks a free port. The property must be set before jetty.start() creates the
		// application, which connects with it.
		System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + mongo.bind().getPort() + "/amp");
		// the started webapp: src/main/webapp with WEB-INF/classes/version.dat, as the war holds it
		Path webapp = Files.createTempDirectory("webapp");
		Path source = Paths.get("src/main/webapp");
		// Files.walk returns a stream, and the method reference adapts it to Iterable so it can
		// drive a for-each loop. Parent directories are created for each file because Files.copy
		// does not create them.
		for (Path p : (Iterable<Path>) Files.walk(source)::iterator) {
			if (Files.isRegularFile(p)) {
				Files.createDirectories(webapp.resolve(source.relativize(p)).getParent());
				Files.copy(p, webapp.resolve(source.relativize(p)));
			}
		}
		Files.createDirectories(webapp.resolve("WEB-INF/classes"));
		// version.dat is taken from target/classes, so the build's resource step must have run
		// before this test; pagesAnswer expects the file to read 1.0.0.
		Files.copy(Paths.get("target/classes/version.dat"), webapp.resolve("WEB-INF/classes/version.dat"));
		// Port 0 lets the system choose, and the real port is read back from the first connector
		// once Jetty has started.
		jetty = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(new WebAppContext(webapp.toString(), "/"));
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		mongo.shutdownNow();
	}

	private static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String session(long entId) {
		// The session is JSON for enterprise entId and user 7, URL-encoded because it travels as a
		// query value.
		return enc("{\"ent_id\":" + entId + ",\"user_id\":7,\"user_name\":\"admin\",\"locale\":\"zh_CN\"}");
	}

	private static HttpResponse<String> send(String verb, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.method(verb, HttpRequest.BodyPublishers.ofString(body == null ? "" : body)).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static JSONObject rest(long entId, String method, String body) throws Exception {
		// An entId of 0 or less sends no session parameter at all, which the service answers with
		// 50001.
		String session = entId > 0 ? "&session=" + session(entId) : "";
		return JSON.parseObject(send("POST", "/rest?method=" + method + session, body).body());
	}

	private static long ok(JSONObject answer, String key) {
		// The whole reply is the assertion message, so a failing code shows the server's own text.
		assertEquals(answer.toJSONString(), "0", answer.getString("returncode"));
		return answer.getJSONObject("data").getLongValue(key);
	}

	@Test
	public void pagesAnswer() throws Exception {
		assertEquals("/ success", send("GET", "/", null).body());
		assertTrue(send("GET", "/hostUniqueID", null).body().matches("\\d+"));
		assertEquals("1.0.0", send("GET", "/version.dat", null).body());
	}

	@Test
	public void accountAddAnswersItsCodes() throws Exception {
		String account = "{\"code\":\"a1\",\"name\":\"A\",\"password\":\"p\"}";
		assertTrue(ok(rest(1, "amp.account.add", account), "aid") > 0);
		// Repeating a code in enterprise 1 gives 10001, while the same code in enterprise 2 is
		// accepted. A body without a password fails validation with 50000, an empty body gives
		// 50003 and a missing session gives 50001.
		assertEquals("10001", rest(1, "amp.account.add", account).getString("returncode"));
		ok(rest(2, "amp.account.add", account), "aid");
		assertEquals("50000", rest(1, "amp.account.add", "{\"code\":\"a2\",\"name\":\"A\"}").getString("returncode"));
		assertEquals("50003", rest(1, "amp.account.add", "").getString("returncode"));
		assertEquals("50001", rest(0, "amp.account.add", account).getString("returncode"));
		// The session can also arrive as separate ent_id, user_id, user_name and locale query
		// parameters instead of one JSON value.
		String params = "/rest?method=amp.account.add&ent_id=3&user_id=1&user_name=u&locale=zh_CN";
		ok(JSON.parseObject(send("POST", params, account).body()), "aid");
	}

	@Test
	public void accountUpdateDeleteGetSearchCountAndPassword() throws Exception {
		long a1 = ok(rest(11, "amp.account.add", "{\"code\":\"c1\",\"name\":\"A\",\"password\":\"p\"}"), "aid");
		long a2 = ok(rest(11, "amp.account.add", "{\"code\":\"c2\",\"name\":\"B\",\"password\":\"p\"}"), "aid");
		// Update finds the account by aid, or by code alone as for a2. Changing a1's code to c2,
		// which a2 already holds, is refused with 10001.
		assertEquals(a1, ok(rest(11, "amp.account.update", "{\"aid\":" + a1 + ",\"name\":\"N1\"}"), "aid"));
		assertEquals(a2, ok(rest(11, "amp.account.update", "{\"code\":\"c2\",\"name\":\"N2\"}"), "aid"));
		assertEquals("10001", rest(11, "amp.account.update", "{\"aid\":" + a1 + ",\"code\":\"c2\"}").getString("returncode"));

		JSONObject got = rest(11, "amp.account.get", "{\"aid\":" + a1 + "}").getJSONObject("data").getJSONObject("account");
		assertEquals("N1", got.getString("name"));
		assertEquals("c1", got.getString("code"));
		// With fields "name", the account comes back holding only that field.
		got = rest(11, "amp.account.get", "{\"aid\":" + a2 + ",\"fields\":\"name\"}").getJSONObject("data");
		assertEquals("{\"account\":{\"name\":\"N2\"}}", got.toJSONString());

		// Sorted by code descending with a page size of 1, the first page holds c2 while
		// total_results still counts both accounts.
		JSONObject found = rest(11, "amp.account.search", "{\"ent_id\":11,\"order_field\":\"code\",\"order_direction\":\"desc\","
				+ "\"page_size\":1,\"fields\":\"code\"}").getJSONObject("data");
		assertEquals("{\"account\":[{\"code\":\"c2\"}],\"total_results\":2}", found.toJSONString());
		// count answers with a bare number as the whole body, not with the returncode envelope.
		assertEquals("2", send("POST", "/rest?method=amp.account.count&session=" + session(11), "{\"ent_id\":11}").body());

		assertEquals(a1, ok(rest(11, "amp.account.changePassword", "{\"code\":\"c1\",\"password\":\"q\"}"), "aid"));
		assertEquals(a2, ok(rest(11, "amp.account.delete", "{\"aid\":" + a2 + "}"), "aid"));
		// After the delete, get answers 10000 for the missing account.
		assertEquals("10000", rest(11, "amp.account.get", "{\"aid\":" + a2 + "}").getString("returncode"));
		assertEquals(a1, ok(rest(11, "amp.account.delete", "{\"code\":\"c1\"}"), "aid"));
		assertEquals("0", send("POST", "/rest?method=amp.account.count&session=" + session(11), "{\"ent_id\":11}").body());

		FStorageOperations storage = (FStorageOperations) SpringBeanFactory.getBean("StorageOperation");
		List<Map<String, Object>> logs = storage.select(new Query(Criteria.where("table").is("account").and("dataid").is(a1)),
				"operation_log");
		// For a1 the log holds three entries in order: the name update with new_value {name=N1},
		// the password change logged as UPDATE with no new value, and the delete. The creation is
		// not among them.
		assertEquals(3, logs.size());
		// The stored value is a BSON Document whose toString reads Document{{name=N1}}, so the
		// wrapper is stripped before comparing.
		assertEquals("{name=N1}", String.valueOf(logs.get(0).get("new_value")).replace("Document{", "").replace("}}", "}"));
		// the password is not logged
		assertEquals("UPDATE null DELETE", logs.get(1).get("oper") + " " + logs.get(1).get("new_value") + " " + logs.get(2).get("oper"));
	}

	@Test
	public void signInCheckStateSignOutAndChangePassword() throws Exception {
		long aid = ok(rest(21, "amp.account.add", "{\"code\":\"s1\",\"name\":\"Sam\",\"password\":\"pw\"}"), "aid");
		JSONObject signedIn = rest(21, "amp.authentication.signIn", "{\"code\":\"s1\",\"password\":\"pw\"}");
		String token = signedIn.getJSONObject("data").getString("token");
		assertEquals("50000", rest(21, "amp.authentication.signIn", "{\"code\":\"s1\",\"password\":\"no\"}").getString("returncode"));
		// the password is kept hashed, in the account and in the login record
		FStorageOperations storage = (FStorageOperations) SpringBeanFactory.getBean("StorageOperation");
		for (String table : new String[] { "account", "authentication" }) {
			// Each table is read directly through the storage bean, so the check sees the stored
			// form rather than anything the service returns.
			Object stored = storage.select(new Query(Criteria.where("code").is("s1")), table).get(0).get("password");
			assertTrue(String.valueOf(stored), String.valueOf(stored).startsWith("pbkdf2$"));
		}
		// one saved before, in plain text, still signs in
		storage.insert(JSON.parseObject("{\"aid\":5,\"ent_id\":21,\"code\":\"s0\",\"name\":\"Old\",\"password\":\"old\"}"), "account");
		assertEquals("0", rest(21, "amp.authentication.signIn", "{\"code\":\"s0\",\"password\":\"old\"}").getString("returncode"));

		JSONObject state = rest(21, "amp.authentication.checkState", "{\"token\":\"" + token + "\"}").getJSONObject("data");
		assertEquals(token, state.getString("token"));
		assertEquals(aid, state.getLongValue("authid"));
		assertEquals("s1 Sam 21", state.getString("code") + " " + state.getString("name") + " " + state.getLong("ent_id"));
		// An unknown token fails checkState with 50000.
		assertEquals("50000", rest(21, "amp.authentication.checkState", "{\"token\":\"1\"}").getString("returncode"));

		ok(rest(21, "amp.authentication.changePassword", "{\"code\":\"s1\",\"password\":\"pw2\"}"), "aid");
		assertEquals("50000", rest(21, "amp.authentication.signIn", "{\"code\":\"s1\",\"password\":\"pw\"}").getString("returncode"));
		assertEquals("0", rest(21, "amp.authentication.signIn", "{\"code\":\"s1\",\"password\":\"pw2\"}").getString("returncode"));

		// After signOut, the same token no longer passes checkState.
		assertEquals("0", rest(21, "amp.authentication.signOut", "{\"token\":\"" + token + "\"}").getString("returncode"));
		assertEquals("50000", rest(21, "amp.authentication.checkState", "{\"token\":\"" + token + "\"}").getString("returncode"));
	}

	@Test
	public void getJsAndExportRoutesReachTheSameMethods() throws Exception {
		ok(rest(31, "amp.account.add", "{\"code\":\"g1\",\"name\":\"G\",\"password\":\"p\"}"), "aid");
		// GET carries the body as the param query value instead. A POST to /rest/js with the same
		// query reaches the same method.
		String query = "?method=amp.account.count&session=" + session(31) + "&param=" + enc("{\"ent_id\":31}");
		assertEquals("1", send("GET", "/rest" + query, null).body());
		assertEquals("1", send("POST", "/rest/js" + query, null).body());
		// An unknown method answers 10000 with the method name in data.
		JSONObject unknown = JSON.parseObject(send("GET", "/rest?method=amp.account.nothing&param=x", null).body());
		assertEquals("10000", unknown.getString("returncode"));
		assertTrue(unknown.getString("data"), unknown.getString("data").contains("amp.account.nothing"));

		HttpResponse<String> export = send("POST", "/export?method=amp.account.search&session=" + session(31),
				"{\"ent_id\":31,\"fields\":\"code\"}");
		// The export serves the search result as a download named export.xls, unless a filename
		// parameter names it, as list.xls does below.
		assertTrue(export.headers().firstValue("Content-Disposition").get().contains("export.xls"));
		assertTrue(export.body(), export.body().contains("\"code\":\"g1\""));
		export = send("POST", "/export?method=amp.account.search&filename=list.xls&session=" + session(31), "{}");
		assertTrue(export.headers().firstValue("Content-Disposition").get().contains("list.xls"));
	}
}
