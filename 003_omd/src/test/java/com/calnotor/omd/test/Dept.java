/*
 * Entity for the dept collection, with id field did, which Item refers to through dept_id.
 */
package com.calnotor.omd.test;

import com.calnotor.omd.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "dept")
public class Dept extends AbstractEntityBean {
	public static final String ID_KEY = "did";
	public long did;
	public String code;
	public String name;
}
