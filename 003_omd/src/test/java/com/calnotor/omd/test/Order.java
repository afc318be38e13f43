/*
 * Master entity of the order_m collection. ID_KEY and MASTER_SLAVE_KEY are both oid, the field its
 * OrderLine slave rows also carry, and details holds those rows.
 */
package com.calnotor.omd.test;

import com.calnotor.omd.common.entity.AbstractEntityBean;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

/** A master with a slave list. */
@Document(collection = "order_m")
public class Order extends AbstractEntityBean {
	public static final String ID_KEY = "oid";
	public static final String MASTER_SLAVE_KEY = "oid";
	public long oid;
	public String code;
	public List<OrderLine> details;
}
