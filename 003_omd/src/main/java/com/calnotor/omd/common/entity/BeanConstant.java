/*
 * Shared string constants: the request parameter names used for field selection, sorting and
 * paging, and the record status codes, which are stored as strings.
 */
package com.calnotor.omd.common.entity;

public interface BeanConstant {
	/**
	 * 查询参数
	 */
	public interface QueryField {
		// 属性
		public final static String PARAMKEY_FIELDS = "fields";
		public final static String PARAMKEY_ORDERFLD = "order_field";
		public final static String PARAMKEY_ORDERDIR = "order_direction";
		public final static String PARAMKEY_PAGENO = "page_no";
		public final static String PARAMKEY_PAGESIZE = "page_size";
	}

	/**
	 * 状态
	 */
	public interface Status {
		public final static String INVALID = "0";
		public final static String NORMAL = "1";
		public final static String PUBLISH = "2";
	}
}
