/*
 * Integration tests of the item service in the test context. They drive add, update, delete, save,
 * get, search, export, formatData and request checks through public methods and read the results
 * back from storage. Each test works under its own enterprise id from session(n), so records of
 * different tests do not meet in shared storage and uniqueness checks stay per enterprise. Plugins
 * and lookup flags on shared beans are reset in finally blocks.
 */
package com.calnotor.omd.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.entity.ServiceResponse;
import com.calnotor.omd.common.entity.ServiceSession;
import com.calnotor.omd.common.exception.ServiceException;
import com.calnotor.omd.test.Dept;
import com.calnotor.omd.test.Item;
import com.calnotor.omd.test.ItemService;
import com.calnotor.omd.test.LookupService;
import com.calnotor.omd.test.OmdTestContext;
import com.calnotor.omd.test.UpperPlugin;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@SuppressWarnings("unchecked")
public class BasicComponentServiceTest extends OmdTestContext {
	/**
	 * The test.item bean is shared across tests, which is why plugin and lookup changes are undone
	 * after use.
	 */
	private final ItemService service = (ItemService) context.getBean("test.item");

	/**
	 * Fails with the response payload as its message when the return code is not "0"; otherwise
	 * returns the new record's iid.
	 */
	private long add(ServiceSession session, String json) throws Exception {
		ServiceResponse response = service.add(session, json);
		assertEquals(String.valueOf(response.getData()), "0", response.getReturncode());
		return ((JSONObject) response.getData()).getLongValue("iid");
	}

	private Item item(ServiceSession session, long iid) throws Exception {
		JSONObject query = new JSONObject();
		// Filtering by enterprise as well as iid means a record of another enterprise is not
		// found; doSearchOne gives null when nothing matches.
		query.put("ent_id", session.getEnt_id());
		query.put("iid", iid);
		return service.doSearchOne(query, Item.class);
	}

	private static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	@Test
	public void addChecksUniqueKeysDependenciesParentsPluginsAndRefChecks() throws Exception {
		ServiceSession s = session(1);
		Dept dept = new Dept();
		dept.setEnt_id(1);
		dept.did = 5;
		dept.code = "D5";
		dept.name = "Sales";
		// The department is written straight to storage so that dept_id 5 in the add below has a
		// record to depend on and to copy code and name from.
		storage().insert(dept);

		LookupService lookup = (LookupService) context.getBean("test.lookup");
		lookup.calls.clear();
		UpperPlugin plugin = new UpperPlugin();
		plugin.setBeforeAdd(true);
		plugin.setAfterAdd(true);
		// Attached to the shared service and removed in finally, so a failing add cannot leave the
		// plugin active for later tests.
		service.addPlugins(plugin);
		long iid;
		try {
			iid = add(s, "{\"code\":\"A1\",\"name\":\"apple\",\"dept_id\":5}");
		} finally {
			service.setPlugins(null);
		}
		Item stored = item(s, iid);
		// "APPLE" shows the plugin changed the stored name, and with both hooks enabled
		// plugin.calls holds two entries.
		assertEquals("APPLE", stored.name);
		assertEquals(Arrays.asList("name", "name"), plugin.calls);
		assertEquals("D5", stored.dept_code);
		assertEquals("Sales", stored.dept_name);
		assertEquals("lookup:A1", stored.getLabel());
		// the @RefCheck runs before and after the add
		assertEquals(Arrays.asList("A1", "A1"), lookup.calls);
		// The status and creator values are expected from the insert initialisation and the test
		// session.
		assertEquals("1", stored.getStatus());
		assertEquals("tester", stored.getCreator());
		// an ignored @RefCheck that finds no data leaves the field empty
		lookup.empty = true;
		try {
			assertEquals(null, item(s, add(s, "{\"code\":\"A0\"}")).getLabel());
		} finally {
			lookup.empty = false;
		}

		// The same code in the same enterprise is refused with 10001, while the same code under
		// enterprise 2 is accepted.
		assertEquals("10001", service.add(s, "{\"code\":\"A1\"}").getReturncode());
		add(session(2), "{\"code\":\"A1\"}");
		// 10006 is returned for a dept_id with no department, and 50000 when the required code is
		// missing.
		assertEquals("10006", service.add(s, "{\"code\":\"B1\",\"dept_id\":999}").getReturncode());
		assertEquals("50000", service.add(s, "{\"name\":\"no code\"}").getReturncode());

		// is_parent turns true once children point at the record through parent_id, and
		// getchildren then returns both.
		assertFalse(item(s, iid).is_parent);
		add(s, "{\"code\":\"C1\",\"parent_id\":" + iid + "}");
		add(s, "{\"code\":\"C2\",\"parent_id\":" + iid + "}");
		assertTrue(item(s, iid).is_parent);
		JSONObject children = (JSONObject) service.getchildren(s, json("{\"iid\":" + iid + "}")).getData();
		assertEquals(2, children.getJSONArray("item").size());

		// With no session the service answers 50001 with its message text; an empty body gives
		// 50003.
		assertEquals("50001", service.add(null, "{}").getReturncode());
		assertEquals("SESSION为空", service.add(null, "{}").getData());
		assertEquals("50003", service.add(s, "").getReturncode());
	}

	@Test
	public void updateWritesTheKeysAndLogsTheChange() throws Exception {
		ServiceSession s = session(3);
		long iid = add(s, "{\"code\":\"U1\",\"name\":\"old\",\"remark\":\"r\",\"qty\":1}");
		ServiceResponse response = service.update(s, "{\"iid\":" + iid + ",\"name\":\"new\",\"remark\":\"r2\",\"qty\":2}");
		assertEquals("0", response.getReturncode());
		Item stored = item(s, iid);
		assertEquals("new", stored.name);
		assertEquals(2, stored.qty);
		// Only the keys that were sent are written, so code keeps its value.
		assertEquals("U1", stored.getCode());

		List<Map<String, Object>> logs = storage().select(new Query(Criteria.where("dataid").is(iid)), "operation_log");
		assertEquals(1, logs.size());
		assertEquals("UPDATE", logs.get(0).get("oper"));
		assertEquals("item", logs.get(0).get("table"));
		// remark is ignored and qty is not assigned for the item table; the unique code is always kept
		assertEquals("{name=new}", new TreeMap<String, Object>((Map<String, Object>) logs.get(0).get("new_value")).toString());
		Map<?, ?> original = (Map<?, ?>) logs.get(0).get("original_value");
		assertEquals("old", original.get("name"));
		assertEquals("U1", original.get("code"));
		// The original values hold only name and the unique code, in step with the filtered new
		// values.
		assertEquals(2, original.size());

		// Updating an iid that does not exist gives 10003, and renaming U2's code to the existing
		// U1 gives 10001.
		assertEquals("10003", service.update(s, "{\"iid\":12345,\"name\":\"x\"}").getReturncode());
		assertEquals("10001", service.update(s, "{\"iid\":" + add(s, "{\"code\":\"U2\"}") + ",\"code\":\"U1\"}")
				.getReturncode());

		// by ent_id: the record itself is no duplicate, another enterprise's is
		ServiceSession one = session(13);
		Item bean = item(one, add(one, "{\"code\":\"U3\"}"));
		bean.name = "by ent";
		// doUpdate finds the record by ent_id and code and reports a conflict by throwing
		// ServiceException, not by returning a response code.
		service.doUpdate(bean, null, "ent_id", "code");
		assertEquals("by ent", item(one, bean.iid).name);
		add(session(14), "{\"code\":\"U4\"}");
		bean.setCode("U4");
		try {
			service.doUpdate(bean, null, "ent_id", "code");
			fail();
		} catch (ServiceException e) {
			assertEquals("10001", e.getErrorCode());
		}
	}

	@Test
	public void deleteRefusesPublishedAndParentRecords() throws Exception {
		ServiceSession s = session(4);
		long published = add(s, "{\"code\":\"P1\",\"status\":\"2\"}");
		// A record added with status "2" cannot be deleted and yields 10002.
		assertEquals("10002", service.delete(s, "{\"iid\":" + published + "}").getReturncode());

		long parent = add(s, "{\"code\":\"P2\"}");
		long child = add(s, "{\"code\":\"P3\",\"parent_id\":" + parent + "}");
		// A record with children is refused with 10007; deleting its only child clears is_parent,
		// after which the parent can be deleted and get reports 10003.
		assertEquals("10007", service.delete(s, "{\"iid\":" + parent + "}").getReturncode());
		assertEquals("0", service.delete(s, "{\"iid\":" + child + "}").getReturncode());
		assertFalse(item(s, parent).is_parent);
		assertEquals("0", service.delete(s, "{\"iid\":" + parent + "}").getReturncode());
		assertEquals("10003", service.get(s, json("{\"iid\":" + parent + "}")).getReturncode());
	}

	@Test
	public void saveInsertsUpdatesAndDeletesInOneArray() throws Exception {
		ServiceSession s = session(5);
		// Each element's flag picks insert (I), update (U) or delete (D); the element with no flag
		// yields a null at its position in the returned list.
		JSONArray ids = (JSONArray) service.save(s, "[{\"flag\":\"I\",\"code\":\"S1\",\"name\":\"a\"},"
				+ "{\"flag\":\"I\",\"code\":\"S2\"},{\"code\":\"S3\"}]").getData();
		assertEquals(3, ids.size());
		assertEquals(null, ids.get(2));
		ServiceResponse response = service.save(s, "[{\"flag\":\"U\",\"iid\":" + ids.get(0) + ",\"name\":\"b\"},"
				+ "{\"flag\":\"D\",\"iid\":" + ids.get(1) + "}]");
		// The second call returns the iids of the updated and the deleted record in array order,
		// and the deleted one no longer reads back.
		assertEquals(Arrays.asList(ids.get(0), ids.get(1)), response.getData());
		assertEquals("b", item(s, ids.getLongValue(0)).name);
		assertEquals(null, item(s, ids.getLongValue(1)));
	}

	@Test
	public void getAndSearchReadWithConditionsFieldsOrderAndPaging() throws Exception {
		ServiceSession s = session(6);
		long k1 = add(s, "{\"code\":\"K1\",\"qty\":1}");
		add(s, "{\"code\":\"K2\",\"qty\":2}");
		add(s, "{\"code\":\"K3\",\"qty\":3}");
		add(s, "{\"code\":\"X1\",\"qty\":5}");

		// get needs an iid (50004) and reports an unknown one as 10003; when fields is set, the
		// item comes back as a map of just those fields instead of an Item.
		assertEquals("50004", service.get(s, json("{}")).getReturncode());
		assertEquals("10003", service.get(s, json("{\"iid\":1}")).getReturncode());
		JSONObject got = (JSONObject) service.get(s, json("{\"iid\":" + k1 + "}")).getData();
		assertEquals("K1", ((Item) got.get("item")).getCode());
		got = (JSONObject) service.get(s, json("{\"iid\":" + k1 + ",\"fields\":\"code\"}")).getData();
		assertEquals("{code=K1}", new TreeMap<String, Object>((Map<String, Object>) got.get("item")).toString());

		// like K% with 2 ≤ qty < 9 matches K2 and K3, so total_results is 2 before paging, while
		// the one-row page sorted by qty descending holds K3.
		JSONObject data = (JSONObject) service.search(s, json("{\"code\":{\"like\":\"K%\"},\"qty\":{\">=\":2,\"<\":9},"
				+ "\"fields\":\"code,qty\",\"order_field\":\"qty\",\"order_direction\":\"desc\",\"page_no\":1,\"page_size\":1}"))
				.getData();
		assertEquals(2L, data.get("total_results"));
		assertEquals("[{\"code\":\"K3\",\"qty\":3}]", JSON.toJSONString(data.get("item")));

		// An array value becomes an in condition; sorted by code, X1 comes second.
		data = (JSONObject) service.search(s, json("{\"code\":[\"K1\",\"X1\"],\"order_field\":\"code\"}")).getData();
		assertEquals(2L, data.get("total_results"));
		assertEquals("X1", ((Item) ((List<?>) data.get("item")).get(1)).getCode());
		// The string "4" is compared as a number after conversion, so the $or matches K1 and X1,
		// and notin "K2,K3" removes neither of them.
		data = (JSONObject) service.search(s, json("{\"$or\":[{\"code\":\"K1\"},{\"qty\":{\"$gt\":\"4\"}}],"
				+ "\"code\":{\"notin\":\"K2,K3\"}}")).getData();
		assertEquals(2L, data.get("total_results"));
	}

	@Test
	public void exportWritesTheXmlTableAndGbkCsv() throws Exception {
		ServiceSession s = session(7);
		add(s, "{\"code\":\"E1\",\"name\":\"n1\",\"qty\":3}");
		add(s, "{\"code\":\"E2\",\"name\":\"名\"}");
		// An entry of the form name:label gives the column header, and an entry without a label
		// uses the field name.
		String fields = "{\"fields\":\"code:编号,name:名称,qty\",\"order_field\":\"code\",\"ent_id\":7}";

		String xml = service.export(s, json(fields));
		assertTrue(xml, xml.contains("<td>编号</td>\r\n<td>名称</td>\r\n<td>qty</td>"));
		// Text cells get the @ number format and numeric cells the 0 format.
		assertTrue(xml, xml.contains("<td style=\"vnd.ms-excel.numberformat:@\">E1</td>"));
		assertTrue(xml, xml.contains("<td style=\"vnd.ms-excel.numberformat:0\">3</td>"));
		// a date is the day serial of its local day
		TimeZone zone = TimeZone.getDefault();
		// Fixing the default zone makes the day serial deterministic, and the original zone is
		// restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			ServiceSession other = session(15);
			Item bean = item(other, add(other, "{\"code\":\"E0\"}"));
			bean.setCreate_date(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-17"));
			service.doUpdate(bean, null, "iid");
			xml = service.export(other, json("{\"fields\":\"create_date\",\"ent_id\":15}"));
			assertTrue(xml, xml.contains(">46373</td>"));
		} finally {
			TimeZone.setDefault(zone);
		}

		ByteArrayOutputStream csv = (ByteArrayOutputStream) service.exportcsv(s, json(fields));
		String n = System.lineSeparator();
		// The CSV is encoded in GBK with the platform line separator, and E2's missing qty prints
		// as 0.
		assertEquals("编号,名称,qty" + n + "E1,n1,3" + n + "E2,名,0", csv.toString("GBK"));
		// a ddw_ key is a lookup table for a column, not a condition
		csv = (ByteArrayOutputStream) service.exportcsv(s, json("{\"fields\":\"code,status\",\"order_field\":\"code\",\"ent_id\":7,"
				+ "\"ddw_status\":{\"columnfield\":\"status\",\"ddwcol\":[\"code\",\"name\"],\"ddwtab\":[{\"code\":\"1\",\"name\":\"active\"}]}}"));
		assertEquals("code,status" + n + "E1,active" + n + "E2,active", csv.toString("GBK"));
		// A failed export returns text containing the error code instead of throwing.
		assertTrue(service.export(s, json("{}")).contains("50004"));
	}

	@Test
	public void formatDataHandsTheRequestRowsOn() throws Exception {
		ServiceSession s = session(16);
		// An item array is returned as the rows, a single object becomes one row, and a body that
		// is not an object gives 50003.
		assertEquals("[{\"code\":\"F1\"}]", JSON.toJSONString(service.formatData(s, "{\"item\":[{\"code\":\"F1\"}]}").getData()));
		assertEquals("[{\"code\":\"F2\"}]", JSON.toJSONString(service.formatData(s, "{\"code\":\"F2\"}").getData()));
		assertEquals("50003", service.formatData(s, "1").getReturncode());
	}

	@Test
	public void validateRequestParamNeedsEachKey() throws Exception {
		ServiceSession s = session(8);
		// check returns the parsed request when code and each details.item are present.
		assertEquals("a", service.check(s, "{\"code\":\"a\",\"details\":[{\"item\":1}]}").getString("code"));
		String[][] cases = { { "{\"details\":[{\"item\":1}]}", "50000", "code不能为空" },
				{ "{\"code\":\"a\",\"details\":[{\"qty\":1}]}", "50000", "details.item不能为空" },
				{ "{\"code\":\" \",\"details\":[]}", "50000", "code不能为空" } };
		for (String[] c : cases) {
			try {
				service.check(s, c[0]);
				fail(c[0]);
			} catch (ServiceException e) {
				assertEquals(c[1], e.getErrorCode());
				assertEquals(c[2], e.getMessage());
			}
		}
		// an empty session is 50001, an empty param 50003
		for (ServiceSession session : new ServiceSession[] { null, s }) {
			try {
				service.check(session, "");
				fail();
			} catch (ServiceException e) {
				assertEquals(session == null ? "50001" : "50003", e.getErrorCode());
			}
		}
	}
}
