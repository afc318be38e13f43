/*
 * Tests DBUtils reads and writes on a named collection scoped by ent_id, and DBTableJoin's
 * nested-loop join of two collections, against the in-memory store from OmdTestContext. A row for
 * ent_id 2 is seeded so that every count and distinct shows the enterprise filter at work.
 */
package com.calnotor.omd.common.util.db;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omd.test.OmdTestContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class DBUtilsTest extends OmdTestContext {
	/**
	 * Cond holds the per-row condition for the second table; Joined receives fields from both
	 * tables.
	 */
	public static class Cond {
		public String shop;
		public String code;
	}

	public static class Joined {
		public String shop;
		public String code;
		public String name;
		public int qty;
	}

	private final DBUtils db = DBUtils.getInstance();

	private static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	/**
	 * Removes the varying timestamp field and sorts each row's keys, so the resulting string is
	 * stable.
	 */
	private static String rows(List<Map<String, Object>> list) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> row : list) {
			row.remove("timestamp");
			sb.append(new TreeMap<String, Object>(row));
		}
		return sb.toString();
	}

	@Test
	public void readsWritesAndSavesRowsOfATable() throws Exception {
		db.insertData(json("{\"ent_id\":1,\"shop\":\"s1\",\"code\":\"a\",\"qty\":1}"), "stock");
		db.insertData(json("{\"ent_id\":1,\"shop\":\"s1\",\"code\":\"b\",\"qty\":2}"), "stock");
		db.insertData(json("{\"ent_id\":1,\"shop\":\"s2\",\"code\":\"c\",\"qty\":3}"), "stock");
		db.insertData(json("{\"ent_id\":2,\"shop\":\"s9\",\"code\":\"a\",\"qty\":4}"), "stock");

		assertEquals(3, db.getRowCount(1, "stock"));
		// Conditions take operator maps: {">":1} keeps the rows with qty 2 and 3 in enterprise 1.
		assertEquals(2, db.getRowCount(1, "stock", json("{\"qty\":{\">\":1}}")));
		assertEquals(Arrays.asList("s1", "s2"), db.getDistinct(1, "stock", "shop"));
		assertEquals(Arrays.asList("s1"), db.getDistinct(1, "stock", "shop", json("{\"qty\":{\"<\":3}}")));
		// Arguments are fields, order spec, an in-field with its values, and extra conditions;
		// shop s1 with codes a and b, ordered by qty descending, gives b then a.
		assertEquals("{code=b, qty=2}{code=a, qty=1}", rows(db.getResult(1, "stock", "code,qty", "qty,desc;code", "code",
				Arrays.asList("a", "b"), json("{\"shop\":\"s1\"}"))));

		// updateData returns the number of rows changed, here one.
		assertEquals(1, db.updateData(json("{\"ent_id\":1,\"code\":\"a\"}"), json("{\"qty\":9}"), "stock"));
		db.deleteData(json("{\"code\":\"c\"}"), "stock");
		// After c is removed, enterprise 1 holds a with qty 9 and b, ordered by code.
		assertEquals("{code=a, qty=9}{code=b, qty=2}", rows(db.getResult(1, "stock", "code,qty", "code", null, null, null)));

		// saveData matches on the listed key fields, so a and b are updated in place and the count
		// stays at 2. Per the expected output, the single-map form adds processed=false and the
		// list form does not.
		db.saveData(json("{\"ent_id\":1,\"code\":\"a\",\"qty\":7}"), "ent_id,code", "stock");
		db.saveData(Arrays.asList((Map<String, Object>) json("{\"ent_id\":1,\"code\":\"b\",\"qty\":8}")), "ent_id,code", "stock");
		assertEquals("{code=a, ent_id=1, processed=false, qty=7}{code=b, ent_id=1, qty=8}",
				rows(db.getResult(1, "stock", null, "code", null, null, null)));
		assertEquals(2, db.getRowCount(1, "stock"));
	}

	@Test
	public void tableJoinQueriesTheSecondTablePerFirstRow() {
		db.insertData(json("{\"ent_id\":1,\"shop\":\"j1\",\"code\":\"x\",\"qty\":5}"), "jstock");
		db.insertData(json("{\"ent_id\":1,\"shop\":\"j1\",\"code\":\"y\",\"qty\":6}"), "jstock");
		db.insertData(json("{\"ent_id\":1,\"shop\":\"j2\",\"code\":\"x\",\"qty\":7}"), "jstock");
		db.insertData(json("{\"ent_id\":1,\"code\":\"x\",\"name\":\"X\"}"), "jitem");
		db.insertData(json("{\"ent_id\":1,\"code\":\"y\",\"name\":\"Y\"}"), "jitem");
		// The constructor names the first table and its filter field, then the second table and
		// its join field; onSetNLCondition copies each first-table row's code into the condition
		// for the second-table lookup.
		DBTableJoin<Cond, Joined> join = new DBTableJoin<Cond, Joined>(Cond.class, Joined.class, "jstock", "shop", "jitem", "code") {
			@Override
			protected void onSetNLCondition(Map<String, Object> row, Cond inParams) {
				inParams.code = (String) row.get("code");
			}
		};
		StringBuffer total = new StringBuffer();
		// Page 1 of size 1 over shop j1 gives a total of 2 (x and y) and one joined row, with name
		// X from jitem and qty 5 from jstock.
		List<Joined> list = join.getResult(1L, "{\"shop\":\"j1\"}", null, 1, 1, total);
		assertEquals("2", total.toString());
		assertEquals(1, list.size());
		assertEquals("j1 x X 5", list.get(0).shop + " " + list.get(0).code + " " + list.get(0).name + " " + list.get(0).qty);
	}
}
