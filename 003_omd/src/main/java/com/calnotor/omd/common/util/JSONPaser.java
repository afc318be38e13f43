/*
 * Converts the values of a parsed JSON object to the numeric or date types that a given class
 * declares for fields with the same names. It searches the class and then its superclasses for
 * each field. parseObject parses the string with fastjson and walks every key. It resolves each
 * field through getDeclaredField and replaces the value with the matching typed getter's result.
 * Keys with no matching field are reported on standard output and keep their parsed value.
 */
package com.calnotor.omd.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * JSON 转换工具
 */
public class JSONPaser {
	/**
	 * 从类中获取字段
	 * 
	 * @param classDefine
	 *            类
	 * @param fieldName
	 *            字段名
	 * @return 在有的父类中找定义的字段
	 */
	public static Field getDeclaredField(Class<?> classDefine, String fieldName) {
		// Stays null when the name is not found anywhere up to the root class, whose superclass is
		// null, so callers must check for null instead of catching an exception.
		Field field = null;

		try {
			field = classDefine.getDeclaredField(fieldName);
			// Makes a private field readable by reflection before the Field is returned.
			field.setAccessible(true);
		} catch (NoSuchFieldException e) {
			if (classDefine.getSuperclass() != null) {
				// Recurses one level up; for example, a field declared only in the parent class is
				// found on the second call.
				return getDeclaredField(classDefine.getSuperclass(), fieldName);
			}
		}

		return field;
	}

	/**
	 * 将符合规则的JSON字串全部转换成相应的数据格式
	 * 
	 * @param params
	 *            JSON
	 * @param classDefine
	 *            类
	 * @return JSONObject
	 */
	public static JSONObject parseObject(String params, Class<?> classDefine) {
		JSONObject response = JSON.parseObject(params);
		Iterator<String> iterator = response.keySet().iterator();
		while (iterator.hasNext()) {
			String fieldname = iterator.next();
			Field field = null;
			try {
				field = JSONPaser.getDeclaredField(classDefine, fieldname);
				// A null lookup is turned into the missing-field exception so both cases print the
				// same message below.
				if (field == null) {
					throw new NoSuchFieldException();
				}
				// Only the simple type name is compared, so boxed Long, Double, Float and Integer
				// fields match, as does any class named Date. Primitive fields such as long have a
				// lowercase name and keep their parsed value. Putting a new value under an
				// existing key does not change the key set, so the iterator stays valid.
				if ("Long".equals(field.getType().getSimpleName())) {
					// For example, a string value "12" for a Long field becomes the number 12.
					response.put(fieldname, response.getLongValue(fieldname));
				} else if ("Double".equals(field.getType().getSimpleName())) {
					response.put(fieldname, response.getDoubleValue(fieldname));
				} else if ("Float".equals(field.getType().getSimpleName())) {
					response.put(fieldname, response.getFloatValue(fieldname));
				} else if ("Date".equals(field.getType().getSimpleName())) {
					response.put(fieldname, response.getDate(fieldname));
				} else if ("Integer".equals(field.getType().getSimpleName())) {
					response.put(fieldname, response.getIntValue(fieldname));
				}
			} catch (NoSuchFieldException e) {
				System.out.println(String.format("字段 [%1$s] 不存在类 [%2$s] 中!", fieldname, classDefine.getSimpleName()));
			} catch (SecurityException e) {
				System.out.println(String.format("字段 [%1$s] 从类 [%2$s] 中获取报安全错误!", fieldname, classDefine.getSimpleName()));
			}
		}

		return response;
	}
}
