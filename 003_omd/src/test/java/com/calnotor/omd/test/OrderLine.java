package com.calnotor.omd.test;

import com.calnotor.omd.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

/** The slave rows of Order, tied to it by oid. */
@Document(collection = "order_line")
public class OrderLine extends AbstractEntityBean {
	public static final String ID_KEY = "lid";
	public static final String MASTER_SLAVE_KEY = "oid";
	public long lid;
	public long oid;
	public String item;
	public int qty;
}
