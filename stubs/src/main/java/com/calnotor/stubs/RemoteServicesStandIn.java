package com.calnotor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the remote servers that the clients of 001_calnotor call (master data, tenant, push tasks, tag
 * region, sheet serial numbers). A JDK HTTP server on 127.0.0.1, port 8090 unless the system property
 * remote.port sets another, keeping rows per table in memory, loaded from remote-data.json.
 * <p>
 * POST /rest?method=..&session=.. answers as the project's own services do: {"returncode":"0","data":{"table":[rows]}},
 * rows chosen by the posted conditions (and the session's enterprise) and cut to the posted fields; a failure is
 * {"returncode":"code","data":"message"}. POST /sheetno/&lt;yyMMdd&gt; answers the next number for that prefix.
 */
public class RemoteServicesStandIn {
	/** The plain searches: method → table. */
	private static final Map<String, String> SEARCHES = new HashMap<String, String>();
	static {
		SEARCHES.put("omd.goods.cat.search", "category");
		SEARCHES.put("tenant.enterprise.search", "enterprise");
		SEARCHES.put("omd.goods.item.search", "item");
		SEARCHES.put("omd.goods.item.region.search", "item_region");
		SEARCHES.put("omd.dict.channelrelation.search", "channel_relation");
		SEARCHES.put("omd.dict.search", "dict");
		SEARCHES.put("omd.dict.channel.region.search", "channel_region");
		SEARCHES.put("amp.push.task.search", "push_task");
		SEARCHES.put("amp.push.task.searchDetail", "push_task_detail");
	}

	private static final List<String> CONTROL_KEYS = Arrays.asList("fields", "order_field", "order_direction", "page_no",
			"page_size");

	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private final Map<String, AtomicLong> serials = new HashMap<String, AtomicLong>();
	private final AtomicLong taskIds = new AtomicLong(1000);
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("remote.port", "8090"));
		new RemoteServicesStandIn().start(port);
		System.out.println("Remote-services stand-in listening on http://127.0.0.1:" + port);
	}

	/**
	 * Loads the data file and starts listening; port 0 takes a free port. Returns the port.
	 */
	public int start(int port) throws IOException {
		try (InputStream in = getClass().getResourceAsStream("/remote-data.json")) {
			JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String table : data.keySet()) {
				if (data.get(table) instanceof JSONArray) {
					tables.put(table, data.getJSONArray(table).toJavaList(JSONObject.class));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String answer;
		int status = 200;
		synchronized (this) {
			JSONObject session = query.get("session") == null ? null : JSON.parseObject(query.get("session"));
			if (path.startsWith("/sheetno/")) {
				answer = sheetNo(path.substring("/sheetno/".length()), form(body));
			} else if (!"/rest".equals(path)) {
				status = 404;
				answer = "no such path: " + path;
			} else if (session == null) {
				answer = failure("50001", "SESSION为空");
			} else {
				answer = call(query.get("method"), session.getLongValue("ent_id"), JSON.parseObject(body));
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String call(String method, long entId, JSONObject param) {
		if (param == null) {
			return failure("50003", "输入参数为空");
		}
		if (SEARCHES.containsKey(method)) {
			return search(SEARCHES.get(method), entId, param, null, null);
		}
		switch (String.valueOf(method)) {
		case "omd.dict.getbymultidictgroupcode":
			// the groups are one comma-separated condition
			return search("dict", entId, param, "dict_group_code", "dict_group_code");
		case "omd.dict.getchildren":
			// the children of the given did are the rows whose parent_did it is
			return search("dict", entId, param, "did", "parent_did");
		case "amp.push.task.add":
			param.put("task_id", taskIds.incrementAndGet());
			param.put("ent_id", entId);
			param.put("push_state", "0");
			tables.computeIfAbsent("push_task", k -> new ArrayList<JSONObject>()).add(param);
			return success(new JSONObject().fluentPut("task_id", param.get("task_id")));
		case "amp.push.task.reset":
			List<JSONObject> tasks = rows("push_task", entId, param, null, null);
			for (JSONObject task : tasks) {
				task.put("push_state", "0");
			}
			return success(new JSONObject().fluentPut("count", tasks.size()));
		default:
			return failure("10000", "服务方法【" + method + "】不存在");
		}
	}

	private String search(String table, long entId, JSONObject param, String listKey, String listField) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		String fields = param.getString("fields");
		for (JSONObject row : rows(table, entId, param, listKey, listField)) {
			if (fields == null || fields.isEmpty()) {
				list.add(row);
			} else {
				JSONObject cut = new JSONObject(true);
				for (String field : fields.split(",")) {
					if (row.containsKey(field.trim())) {
						cut.put(field.trim(), row.get(field.trim()));
					}
				}
				list.add(cut);
			}
		}
		return success(new JSONObject().fluentPut(table, list));
	}

	/**
	 * The rows of the session's enterprise (where a row has one) that equal every condition; a JSON array is any of
	 * its values. listKey, when given, is a comma-separated condition on the field listField.
	 */
	private List<JSONObject> rows(String table, long entId, JSONObject param, String listKey, String listField) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : tables.getOrDefault(table, new ArrayList<JSONObject>())) {
			boolean match = entId <= 0 || !row.containsKey("ent_id") || row.getLongValue("ent_id") == entId;
			for (String key : param.keySet()) {
				if (!match || CONTROL_KEYS.contains(key)) {
					continue;
				}
				Object value = param.get(key);
				List<?> values = value instanceof JSONArray ? (JSONArray) value
						: key.equals(listKey) ? Arrays.asList(String.valueOf(value).split(",")) : Arrays.asList(value);
				String field = key.equals(listKey) ? listField : key;
				match = false;
				for (Object v : values) {
					match |= row.containsKey(field) && String.valueOf(row.get(field)).equals(String.valueOf(v));
				}
			}
			if (match) {
				list.add(row);
			}
		}
		return list;
	}

	/**
	 * The next number of the prefix, as many digits as the posted length asks.
	 */
	private String sheetNo(String prefix, Map<String, String> form) {
		long next = serials.computeIfAbsent(prefix, k -> new AtomicLong()).incrementAndGet();
		return prefix + String.format("%0" + Integer.parseInt(form.getOrDefault("length", "1")) + "d", next);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int n = pair.indexOf('=');
			if (n > 0) {
				map.put(pair.substring(0, n), URLDecoder.decode(pair.substring(n + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String success(Object data) {
		return new JSONObject(true).fluentPut("returncode", "0").fluentPut("data", data).toJSONString();
	}

	private static String failure(String code, String message) {
		return new JSONObject(true).fluentPut("returncode", code).fluentPut("data", message).toJSONString();
	}
}
