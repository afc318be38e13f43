/*
 * Tests four utilities: QueryUtils building JSON request strings from an Item bean, its field
 * validation, JSONPaser's coercion of string values to a class's declared field types, and two
 * fastjson property filters. The item helper leaves name empty rather than null, so the two
 * filters can be told apart.
 */
package com.calnotor.omd.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.common.exception.BeanValidateException;
import com.calnotor.omd.test.Item;

import java.util.Date;
import java.util.TreeMap;

import org.junit.Test;

public class QueryAndJsonUtilsTest {
	/**
	 * Wrapper-typed fields are converted, while the primitive long plain stays a string, as the
	 * assertions below expect.
	 */
	public static class Row {
		public Long id;
		public Integer n;
		public Double d;
		public Date at;
		public long plain;
	}

	private static Item item() {
		Item item = new Item();
		item.setCode("c1");
		item.name = "";
		item.qty = 2;
		return item;
	}

	@Test
	public void queryUtilsBuildsTheServiceParameters() throws Exception {
		QueryUtils utils = QueryUtils.getInstance();
		// Arguments are bean, fields, order spec, page number, page size and filter fields.
		// "qty,desc;code" splits into order_field qty,code with direction desc,asc, so the missing
		// direction becomes asc; the TreeMap fixes a key order for the comparison.
		JSONObject query = JSON.parseObject(utils.getQuery(item(), "code,name", "qty,desc;code", 2, 10, "code,qty"));
		assertEquals("{code=c1, fields=code,name, order_direction=desc,asc, order_field=qty,code, page_no=2, page_size=10, qty=2}",
				new TreeMap<String, Object>(query).toString());
		// The two-argument form adds page 1 with a page size of 1.
		assertEquals("{\"code\":\"c1\",\"page_no\":1,\"page_size\":1}", utils.getQuery(item(), "code"));
		assertEquals("{\"code\":\"c1\",\"name\":\"\"}", utils.getInsert(item(), "code", "name"));
		// Field names match regardless of case, so "QTY" picks qty.
		assertEquals("{\"qty\":2}", utils.getUpdate(item(), "QTY"));
		assertEquals("{\"code\":\"c1\"}", utils.getDelete(item(), "code"));

		Item invalid = new Item();
		// A fresh Item passes the check on name but fails on ent_id, reporting that field and code
		// 50000.
		utils.validateBeanForSpecified(invalid, "name");
		try {
			utils.validateBeanForSpecified(invalid, "ent_id");
			fail();
		} catch (BeanValidateException e) {
			assertEquals("ent_id", e.getValidateField());
			assertEquals("50000", e.getErrorCode());
		}
	}

	@Test
	public void jsonPaserConvertsToTheDeclaredWrapperTypes() {
		JSONObject json = JSONPaser.parseObject("{\"id\":\"5\",\"n\":\"7\",\"d\":\"1.5\",\"at\":0,\"plain\":\"3\",\"other\":\"x\"}",
				Row.class);
		assertEquals(5L, json.get("id"));
		assertEquals(7, json.get("n"));
		assertEquals(1.5, json.get("d"));
		// at=0 becomes the epoch Date, and the undeclared key passes through unchanged.
		assertEquals(new Date(0), json.get("at"));
		assertEquals("3", json.get("plain"));
		assertEquals("x", json.get("other"));
	}

	@Test
	public void propertyFiltersChooseTheOutputFields() {
		SimplePropertyFilter filter = new SimplePropertyFilter("code", "name", "qty");
		// SimplePropertyFilter keeps the listed fields minus the ignored ones; EmptyPropertyFilter
		// also drops the empty name.
		filter.addIgnoreFields("qty");
		assertEquals("{\"code\":\"c1\",\"name\":\"\"}", JSON.toJSONString(item(), filter));
		assertEquals("{\"code\":\"c1\",\"qty\":2}", JSON.toJSONString(item(), new EmptyPropertyFilter("code", "name", "qty")));
	}
}
