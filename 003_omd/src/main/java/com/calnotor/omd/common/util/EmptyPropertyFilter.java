/*
 * Keeps every property the field-list filter keeps, except a String value that is empty; null and
 * non-String values pass through unchanged.
 */
package com.calnotor.omd.common.util;

import org.springframework.util.StringUtils;

public class EmptyPropertyFilter extends SimplePropertyFilter {

	public EmptyPropertyFilter(String... fields) {
		super(fields);
	}

	@Override
	public boolean apply(Object object, String name, Object value) {
		boolean state = super.apply(object, name, value);
		if (state && value instanceof String && StringUtils.isEmpty(value.toString())) {
			// 空字符串属性不输出
			state = false;
		}
		return state;
	}
}
