package com.calnotor.omd.test;

import com.calnotor.omd.common.component.AbstractAnnotationHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A plugin as a service author writes one: upper-cases @Upper fields and records the calls. */
public class UpperPlugin extends AbstractAnnotationHandler<Upper> {
	public final List<String> calls = new ArrayList<String>();

	public UpperPlugin() {
		super(Upper.class);
	}

	@Override
	public void onRowAction(Object targetObject, Field field, Upper annotation) throws Exception {
		calls.add(field.getName());
		Object value = field.get(targetObject);
		if (value != null) {
			field.set(targetObject, value.toString().toUpperCase());
		}
	}
}
