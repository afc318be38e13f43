/*
 * Test entity on the item collection, carrying the static keys that the generic services read: id
 * field iid, unique code, and dependencies on Dept and on itself as parent. Its annotations feed
 * the tests: @Upper marks name for UpperPlugin, @NotEmpty guards code, and @RefCheck on label
 * points at the test.lookup bean.
 */
package com.calnotor.omd.test;

import com.calnotor.omd.annotation.RefCheck;
import com.calnotor.omd.common.entity.AbstractEntityBean;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An entity as a service author writes one: id, unique code, a dependency on Dept and a parent.
 */
@Document(collection = "item")
public class Item extends AbstractEntityBean {
	public static final String ID_KEY = "iid";
	public static final String[] UNIQUE_KEYS = { "code" };
	public static final Map<String, Object> DEPENDENCY = new HashMap<String, Object>();
	static {
		DEPENDENCY.put("dept_id", Dept.class);
		// A string value names a collection and its field, here item:iid, in place of an entity
		// class.
		DEPENDENCY.put("parent_id", "item:iid");
	}

	public long iid;
	@NotEmpty
	private String code;
	@Upper
	public String name;
	public String remark;
	public int qty;
	public long dept_id;
	public String dept_code;
	public String dept_name;
	public long parent_id;
	public boolean is_parent;
	/**
	 * executionTime lists the two phases, before and after add, and beanId names the lookup bean
	 * that answers the query.
	 */
	@RefCheck(ignore = true, beanId = "test.lookup", serviceName = "lookup", query = "{\"code\":\"$code\"}",
			set = "{\"label\":\"label\"}", executionTime = "beforeAdd,afterAdd")
	private String label;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
