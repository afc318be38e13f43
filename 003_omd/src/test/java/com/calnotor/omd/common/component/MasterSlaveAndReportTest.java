/*
 * Exercises the master-slave component over Order and its OrderLine rows, the report service over
 * Item, and the annotation handler plugin, against the in-memory store that OmdTestContext starts
 * for each class. The order test runs one chain of calls. Add builds a master with two lines. Get
 * and search read it back, both as a bean and as fields-driven maps. Save applies update, delete
 * and insert flags to the lines. Delete then removes the master together with its lines. The
 * report test seeds items under two enterprises, so each read shows that the session's ent_id
 * scopes it.
 */
package com.calnotor.omd.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.test.Item;
import com.calnotor.omd.test.ItemService;
import com.calnotor.omd.test.OmdTestContext;
import com.calnotor.omd.test.Order;
import com.calnotor.omd.test.OrderLine;
import com.calnotor.omd.test.UpperPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

public class MasterSlaveAndReportTest extends OmdTestContext {
	/**
	 * Empty subclasses bind the generic components to the test entities; the tests build them with
	 * new rather than taking them from the Spring context.
	 */
	public static class OrderService extends MasterSlaveComponent<Order> {
	}

	public static class ItemReport extends DefaultReportServiceImpl<Item> {
	}

	/**
	 * Unwraps the bean stored under the collection name "order_m"; it returns null when the
	 * response data is not a JSONObject, which is how the test detects a deleted order.
	 */
	private static Order get(OrderService service, ServiceSession s, long oid) throws Exception {
		ServiceResponse response = service.get(s, JSON.parseObject("{\"oid\":" + oid + "}"));
		return response.getData() instanceof JSONObject ? (Order) ((JSONObject) response.getData()).get("order_m") : null;
	}

	/**
	 * Renders the slave rows as item=qty pairs in list order, e.g. "[a=1, b=2]", so one assertion
	 * checks both contents and ordering.
	 */
	private static String lines(Order order) {
		List<String> list = new ArrayList<String>();
		for (OrderLine line : order.details) {
			list.add(line.item + "=" + line.qty);
		}
		return list.toString();
	}

	@Test
	public void masterSlaveAddGetSaveAndDelete() throws Exception {
		OrderService service = new OrderService();
		ServiceSession s = session(21);
		ServiceResponse added = service.add(s, "{\"code\":\"O1\",\"details\":[{\"item\":\"a\",\"qty\":1},{\"item\":\"b\",\"qty\":2}]}");
		// The new master id comes back in the add response and keys every later call in this test.
		long oid = ((JSONObject) added.getData()).getLongValue("oid");
		Order order = get(service, s, oid);
		assertEquals("O1", order.code);
		assertEquals("[a=1, b=2]", lines(order));
		// Each slave row carries the master's oid, the MASTER_SLAVE_KEY that Order and OrderLine
		// share.
		assertEquals(oid, order.details.get(0).oid);
		// fields that name the slave list bring its rows on the map path, with their total when paged
		JSONObject got = (JSONObject) service.get(s, JSON.parseObject("{\"oid\":" + oid + ",\"fields\":\"oid,code,details(item,qty,page_size=1)\"}")).getData();
		Map<?, ?> map = (Map<?, ?>) got.get("order_m");
		assertEquals("[{\"item\":\"a\",\"qty\":1}]", JSON.toJSONString(map.get("details")));
		// page_size=1 cuts the returned rows to one, while the total still counts both stored
		// lines.
		assertEquals(2L, map.get("details:total_results"));
		JSONObject found = (JSONObject) service.search(s, JSON.parseObject("{\"code\":\"O1\",\"fields\":\"oid,details(item)\"}")).getData();
		map = (Map<?, ?>) ((List<?>) found.get("order_m")).get(0);
		assertEquals("[{\"item\":\"a\"},{\"item\":\"b\"}]", JSON.toJSONString(map.get("details")));

		String save = "[{\"flag\":\"U\",\"oid\":" + oid + ",\"code\":\"O2\",\"details\":[{\"flag\":\"U\",\"lid\":"
				+ order.details.get(0).lid + ",\"qty\":5},{\"flag\":\"D\",\"lid\":" + order.details.get(1).lid
				+ "},{\"flag\":\"I\",\"item\":\"c\",\"qty\":3}]}]";
		assertEquals("0", service.save(s, save).getReturncode());
		order = get(service, s, oid);
		assertEquals("O2", order.code);
		assertEquals("[a=5, c=3]", lines(order));

		assertEquals("0", service.delete(s, "{\"oid\":" + oid + "}").getReturncode());
		assertEquals(null, get(service, s, oid));
		// Counting the whole order_line collection shows that deleting the master also removed its
		// lines.
		assertEquals(0, storage().count(new Query(), OrderLine.class));
	}

	@Test
	public void reportReadsBeansMapsAndTheResponse() throws Exception {
		// Seeding goes through the Spring bean, so the items pass through the configured service.
		ItemService items = (ItemService) context.getBean("test.item");
		items.add(session(22), "{\"code\":\"R1\",\"qty\":1}");
		items.add(session(22), "{\"code\":\"R2\",\"qty\":2}");
		items.add(session(23), "{\"code\":\"R3\",\"qty\":3}");
		ItemReport report = new ItemReport();

		StringBuffer total = new StringBuffer();
		// Sorted by qty with one row per page, the first row is R1 (qty 1), while the total is 2
		// because only R1 and R2 belong to enterprise 22.
		List<Item> beans = report.getBeanList(22L, JSON.parseObject("{\"order_field\":\"qty\",\"page_size\":1}"), total);
		assertEquals("R1", beans.get(0).getCode());
		assertEquals("2", total.toString());
		// A plain field in the param acts as a filter: qty=2 leaves only R2, and fields limits the
		// map to code; the replace calls strip the Document wrapper text from toString.
		List<Map<String, Object>> maps = report.getMapList(22L, JSON.parseObject("{\"fields\":\"code\",\"qty\":2}"), total);
		assertEquals("[{code=R2}]", maps.toString().replace("Document{", "").replace("}}", "}"));

		// Session 23 sees only R3, so total_results is 1 and the item array holds one row.
		JSONObject data = (JSONObject) report.getResponse(session(23), JSON.parseObject("{}")).getData();
		assertEquals(1L, data.get("total_results"));
		assertEquals(1, data.getJSONArray("item").size());
		assertEquals("item", report.getTableName());
		// A null session yields return code 50001 in the response rather than a thrown exception.
		assertEquals("50001", report.getResponse(null, new JSONObject()).getReturncode());
	}

	@Test
	public void annotationHandlerActsOnAnnotatedFields() throws Exception {
		// Only name carries @Upper, so onAction on the whole bean upper-cases name and leaves
		// remark as it is.
		UpperPlugin plugin = new UpperPlugin();
		Item item = new Item();
		item.name = "n";
		item.remark = "r";
		plugin.onAction(item);
		assertEquals("N", item.name);
		assertEquals("r", item.remark);
		item.name = "m";
		// Naming a field runs the handler only when that field has the annotation: "remark" is
		// skipped, so calls holds name twice, once from the bean call and once from here.
		plugin.onAction(item, "name");
		plugin.onAction(item, "remark");
		assertEquals("[name, name]", plugin.calls.toString());
		assertEquals("M", item.name);
		try {
			// An unknown field name throws, and the message names that field.
			plugin.onAction(item, "nope");
			fail();
		} catch (Exception e) {
			assertEquals("not found field name:nope", e.getMessage());
		}
	}
}
